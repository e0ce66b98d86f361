/*
 * Handles group-update replies for a StressAdminClient: an okay result bumps its completed-group
 * count and wakes threads waiting on its lock, while pending, rejected or failed requests are only
 * printed.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.UpdateGroupCallback;

class StressGroupUpdateCallback implements UpdateGroupCallback {

	final StressAdminClient owner;

	StressGroupUpdateCallback(StressAdminClient owner) {
		this.owner = owner;
	}

	@Override
	public void onRequestFailed(int requestId, int errorCode, String description) {
		System.out.println("request failed: " + description);
	}

	@Override
	public void onUpdateGroupResponse(int result) {
		switch (result) {
			case RESPONSE_OKAY:
				// Incrementing and notifying under groupLock lets waiters recheck the count after
				// waking.
				synchronized (owner.groupLock) {
					owner.completedGroups++;
					owner.groupLock.notifyAll();
				}
				break;
			case RESPONSE_PENDING:
				System.out.println("Cant join directly. Group Admin/Owner will be notified.");
				break;
			case RESPONSE_REJECTED:
				System.out.println("Joining group failed. Rejected");
				break;
		}
	}
}
