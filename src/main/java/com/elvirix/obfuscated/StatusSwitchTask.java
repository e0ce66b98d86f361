package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.j2seapi.J2SEClient;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;

public class StatusSwitchTask extends TimedAction {

    private int confirmedStatusId = -1;
    private int inProgressStatusId = -1;
    private int onlineStatusId = -1;
    private long onlineDelay = 1;
    private long idleDelay = 1;
    private long currentDelay = onlineDelay;
    private LoadTestConfig settings;
    private J2SEClient client;

    /**
     * Status ids are found by exact name. A name missing from the list leaves its id at -1.
     */
    public StatusSwitchTask(LoadTestConfig settings, J2SEClient client) {
        this.settings = settings;
        this.client = client;
        for (StatusDescriptor sd : client.getStatusList()) {
            if (sd.name.compareTo("Bestaetigt") == 0) {
                confirmedStatusId = sd.statusId;
            }
            if (sd.name.compareTo("In Bearbeitung") == 0) {
                inProgressStatusId = sd.statusId;
            }
            if (sd.name.compareTo("Online") == 0) {
                onlineStatusId = sd.statusId;
            }

        }
    }

    @Override
    protected long computeNextTime(long scheduled) {
        // Both delays are 1 minute, so the next switch comes about 60000 ms after the last start,
        // spread by jitter with factor 0.5.
        return lastStartTime + LoadTestConfig.jitter(currentDelay * 60000, 0.5);
    }

    @Override
    protected void terminate() {
    }

    @Override
    protected void doExecute() {
        startedCount++;
        // Cycles Online to In Bearbeitung to Bestaetigt and back to Online. Any other status goes
        // to Online.
        if (client.getStatusId() == onlineStatusId) {
            currentDelay = onlineDelay;
            client.switchStatus(inProgressStatusId);
        } else if (client.getStatusId() == inProgressStatusId) {
            currentDelay = idleDelay;
            client.switchStatus(confirmedStatusId);
        } else {
            currentDelay = idleDelay;
            client.switchStatus(onlineStatusId);
        }
    }
}
