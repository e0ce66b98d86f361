package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.j2seapi.J2SEClient;
import de.zaldevex.telco.voip.protocol.packets.PTTPositionUpdate;
import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;

public class WalkerPositionUpdateTask extends TimedAction {

    private LoadTestConfig settings;
    private J2SEClient client;

    public WalkerPositionUpdateTask(LoadTestConfig settings, J2SEClient client) {
        this.settings = settings;
        this.client = client;
    }

    @Override
    protected long computeNextTime(long scheduled) {
        // Fixed interval of 60000 / positionUpdatesPerMinute ms after the last start, with no
        // jitter; for example, 4 per minute gives 15000 ms.
        return lastStartTime + (long) (60000.0 / settings.positionUpdatesPerMinute);
    }

    @Override
    protected void terminate() {
    }

    @Override
    protected void doExecute() {
        try {
            // The walker moves before the packet is built, so each update carries the new position.
            settings.positionWalker.walk();
            startedCount++;
            PTTPositionUpdate pu = new PTTPositionUpdate(false, 1,
                    settings.positionWalker.longitude,
                    settings.positionWalker.latitude);
            client.sendPacket(pu);
            doneCount++;
        } catch (PTTRemoteException ex) {
            System.out.println("[" + client.getUserId() + "]  ### ERROR: sending position update ### ");
            ex.printStackTrace();
            failedCount++;
        }
    }
}
