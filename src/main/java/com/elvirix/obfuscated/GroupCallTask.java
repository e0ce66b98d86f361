package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.j2seapi.J2SEClient;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.stresstest.StressTest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class GroupCallTask extends TimedAction {

    private long playbackDelay = 0;
    private LoadTestConfig settings;
    private J2SEClient client;
    private ClientRunner runner;

    public GroupCallTask(LoadTestConfig settings, J2SEClient client, ClientRunner runner) {
        this.settings = settings;
        this.client = client;
        this.runner = runner;
        // Packets of type 13 go to StartCallResponseHandler, which updates this task's counters.
        client.addPacketHandler(PTTProtocol.PTT_STARTCALL_RESPONSE, new StartCallResponseHandler(this));
    }

    @Override
    protected long computeNextTime(long scheduled) {
        // The wait grows with call length and client count and shrinks with activity: a delay of
        // 1250, activity 0.5 and 10 clients give about 2500 * 10 = 25000 ms before jitter, added
        // after the playback time.
        long wf1 = (long) (LoadTestConfig.jitter(playbackDelay, 0.2) / settings.activity) * client.getClientListController().getNoClients();

        return scheduled + playbackDelay + wf1;
    }

    @Override
    protected void terminate() {
        client.stopGroupCall();
    }

    @Override
    protected void doExecute() {
        int idx = (int) (StressTest.waveFiles.length * Math.random());
        File wf = StressTest.waveFiles[idx];
        // Call length in ms comes from file size at 16 bytes per ms plus 250 ms; for example,
        // 160000 bytes gives 10250 ms.
        playbackDelay = wf.length() / 16 + 250;
        try {
            // The runner exposes this stream through getAudioStream().
            runner.audioStream = new FileInputStream(wf);
        } catch (FileNotFoundException ex) {
            failedCount++;
            System.out.println("[" + client.getUserId() + "]  ### ERROR: soundfile not found ### ");
            return;
        }

        startedCount++;
        client.startGroupCall();
    }
}
