package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.clients.ClientListController;
import de.zaldevex.telco.voip.api.clients.ClientListListener;
import de.zaldevex.telco.voip.api.groups.SwitchGroupCallback;
import de.zaldevex.telco.voip.j2seapi.J2SEClient;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.stresstest.StressTest;

import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * Switches the client to a random group at settings.groupSwitchRate and, on every client-list
 * change, checks the API's member list against StressTest's own mapping.
 */
public class CheckedGroupSwitchTask extends TimedAction implements ClientListListener,
        SwitchGroupCallback {

    private LoadTestConfig settings;
    private J2SEClient client;

    public CheckedGroupSwitchTask(LoadTestConfig settings, J2SEClient client) {
        this.settings = settings;
        this.client = client;
        // Listens to both the client list and the group list. Callbacks can arrive on other
        // threads, so shared counters are updated under this object's lock.
        client.getClientListController().addListener(this);
        client.getGroupListController().addListener(this);
    }

    @Override
    protected long computeNextTime(long scheduled) {
        if (settings.groupSwitchRate != 0) {
            // The period scales with the active clients in the current group: rate 2 and 10
            // clients give 1000 / 2 * 10 = 5000 ms before jitter.
            long nextSwitchPeriod = (long) (1000 / settings.groupSwitchRate * client.getClientListController().getNumberOfActiveClients(client.getGroupId()));
            
            // Unlike the other tasks, this one is timed from the current time, not from
            // lastStartTime.
            return System.currentTimeMillis() + LoadTestConfig.jitter(nextSwitchPeriod, 0.2);
        } else {
            // A rate of 0 turns switching off, because Long.MAX_VALUE is never reached.
            return Long.MAX_VALUE;
        }
    }

    @Override
    protected void terminate() {
    }

    @Override
    protected void doExecute() {
        client.stopGroupCall();
        // The index lies in [0, size), so StressTest.groupIds must not be empty.
        int idx = (int) (Math.random() * StressTest.groupIds.size());
        int gid = StressTest.groupIds.get(idx);

        // Uses the same lock as verifyGroupMembers and the switch callbacks.
        synchronized (this) {
            startedCount++;
            client.getGroupListController().switchGroup(gid, this);
            log.warn("[" + client.getUserId() + "] user " + client.getUserId() + " switched to group " + gid);
        }
    }

    /**
     * Every API member must be an expected member. Each match removes one expected entry, so
     * duplicates are caught. Expected members left over are errors, except this client itself.
     * Each check adds one to checkCount and adds to wrongCount when it finds any mismatch.
     */
    private synchronized void verifyGroupMembers(int groupId) {
        ClientListController cl = client.getClientListController();
        boolean haserror = false;
        Vector<ClientData> cds = cl.getAllClients(groupId, false);
        Vector<Integer> clientIds = new Vector<Integer>();
        Vector<Integer> utGroupMembers = StressTest.getKeysWithValue(groupId);
        log.warn("[" + client.getUserId() + "] group "
                + groupId + " members according to unit test: ["
                + StringUtils.join(utGroupMembers, ", ") + "]");
        for (ClientData cd : cds) {
            if (cd == null) {
                log.error("[" + client.getUserId() + "] Stresstest failed: api list of group members contains null value");
                haserror = true;
                continue;
            }
            clientIds.add(cd.getUserId());
            if (!utGroupMembers.contains(cd.getUserId())) {
                log.error("[" + client.getUserId() + "] Stresstest failed: api list of group members has additional userId " + cd.getUserId());
                haserror = true;
            } else {
                // Removes by the position from indexOf, because passing the int id to remove would
                // treat it as a position.
                utGroupMembers.remove(utGroupMembers.indexOf(cd.getUserId()));
            }
        }
        log.warn("[" + client.getUserId() + "] group "
                + groupId + " members according to api: ["
                + StringUtils.join(clientIds, ", ") + "]");
        if (!utGroupMembers.isEmpty()) {
            for (Integer i : utGroupMembers) {
                if (i == null) {
                    log.error("[" + client.getUserId() + "] Stresstest failed: unit list of group members contains null value");
                    haserror = true;
                    continue;
                }
                // Compares by value, because the Integer is unboxed against the int id.
                if (i != client.getUserId()) {
                    log.error("[" + client.getUserId() + "] Stresstest failed: api list of group members is missing userId " + i);
                    haserror = true;
                }
            }
        }
        checkCount++;
        if (haserror) {
            wrongCount++;
        }
    }

    @Override
    public void onGroupSwitchResponse(boolean success) {
        synchronized (this) {
            // Wakes any thread waiting on this task for the switch result.
            notifyAll();
            if (success) {
                // Records group 0 for this user. onActiveGroupSwitched stores the real group id
                // when it arrives.
                StressTest.addMapping(client.getUserId(), 0);
                doneCount++;
            } else {
                rejectedCount++;
            }
        }
    }

    @Override
    public void onRequestFailed(int reqId, int errCode, String errInfo) {
        failedCount++;
        log.error("[" + client.getUserId() + "] group switch request failed, requestId=" + reqId + ", errorCode=" + errCode + ", errorDetails=" + errInfo);
        synchronized (this) {
            notifyAll();
        }
    }

    @Override
    public void onClientAdded(Vector clientsAdded) {
        log.warn("[" + client.getUserId() + "] onClientAdded");
        verifyGroupMembers(client.getGroupId());
    }

    @Override
    public void onClientRemoved(Vector clientsRemoved) {
        log.warn("[" + client.getUserId() + "] onClientRemoved");
        verifyGroupMembers(client.getGroupId());
    }

    @Override
    public void onClientChanged(Vector clientsChanged) {
        log.warn("[" + client.getUserId() + "] onClientChanged");
        verifyGroupMembers(client.getGroupId());
    }

    @Override
    public void onActiveGroupSwitched(GroupDescriptor gd) {
        log.warn("[" + client.getUserId() + "] onActiveGroupSwitched to " + gd.getGroupId());
        StressTest.addMapping(client.getUserId(), gd.getGroupId());
    }

    @Override
    public void onGroupChanged(GroupDescriptor gd) {
        log.warn("[" + client.getUserId() + "] onGroupChanged");
    }

    @Override
    public void onGroupOnlineUsersChanged(GroupDescriptor gd) {
        log.warn("[" + client.getUserId() + "] onGroupOnlineUsersChanged");
        int groupId = gd.getGroupId();
        int myGroupId = client.getGroupId();
    }
}
