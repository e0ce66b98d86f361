package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.j2seapi.J2SEClient;

public class ConnectionCutTask extends TimedAction {

    private double rateFactor = 0.8;
    private LoadTestConfig settings;
    private J2SEClient client;

    public ConnectionCutTask(LoadTestConfig settings, J2SEClient client) {
        this.settings = settings;
        this.client = client;
    }

    @Override
    protected long computeNextTime(long scheduled) {
        // The next cut comes about 0.8 * 60000 = 48000 ms after the last start, spread by jitter
        // with factor 0.8.
        return lastStartTime + LoadTestConfig.jitter((long) (rateFactor * 60000), 0.8);
    }

    @Override
    protected void terminate() {
    }

    @Override
    protected void doExecute() {
        startedCount++;

        log.warn("[" + client.getUserId() + "] cutting connection socket");
        // Closing the socket directly drops the link, and ClientRunner's loop then waits for the
        // client to reconnect.
        client.getSocket().close();

        doneCount++;
    }
}
