package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.PTTPacketHandler;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.packets.PTTStartCallResponse;

import java.io.IOException;

class StartCallResponseHandler implements PTTPacketHandler {

    final GroupCallTask task;

    StartCallResponseHandler(GroupCallTask task) {
        this.task = task;
    }

    @Override
    public void processPacket(PTTPacket packet) throws IOException {
        // The cast relies on this handler being registered only for type 13; any other packet type
        // would throw ClassCastException.
        PTTStartCallResponse pr = (PTTStartCallResponse) packet;
                                    
        if (pr.isOK()) {
            task.doneCount++;
        } else {
            task.rejectedCount++;
        }

    }
}
