package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.UpdateGroupCallback;
import de.zaldevex.telco.voip.stresstest.StressTest;

final public class StressTestCreateGroupCallback implements UpdateGroupCallback {

    @Override
    public void onRequestFailed(int requestId, int errorCode, String errorDetails) {
        System.out.println("request failed: " + errorDetails);
    }

    @Override
    public void onUpdateGroupResponse(int ret) {
        // Only 0 counts as created: it increments groupsCreated and wakes threads waiting on
        // groupsLock. Codes 1 and 2 only print, and other values are ignored.
        switch (ret) {
            case RESPONSE_PENDING:
                System.out.println("Cant join directly. " +
                        "Group Admin/Owner will be notified.");
                break;

            case RESPONSE_REJECTED:
                System.out.println("Joining group failed. Rejected");
                break;

            case RESPONSE_OKAY:
                synchronized (StressTest.groupsLock) {
                    StressTest.groupsCreated++;
                    StressTest.groupsLock.notifyAll();
                }
                break;
        }
    }

} // class StressTestCreateGroupCallback
