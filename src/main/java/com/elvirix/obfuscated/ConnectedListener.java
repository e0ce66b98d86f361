package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.PTTClientSocket;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.stresstest.StressTest;

public final class ConnectedListener extends PTTConnectorListener {

    @Override
    public void onPTTConnected(PTTClientSocket connector, ClientDescriptor cd) {
        // Writes one static field, so with several clients the last connection wins.
        StressTest.clientDescriptor = cd;
    }
}
