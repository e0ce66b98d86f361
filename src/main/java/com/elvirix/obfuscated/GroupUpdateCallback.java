package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.UpdateGroupCallback;

class GroupUpdateCallback implements UpdateGroupCallback{
	final AdminClient client;
	GroupUpdateCallback(AdminClient client){
		this.client = client;
	}
	
	@Override
	public void onRequestFailed(int requestId, int errorCode, String reason) {
		System.out.println("request failed: "+reason);
	}

	@Override
	public void onUpdateGroupResponse(int responseStatus) {
		// Only code 0 counts as a ready group and wakes createTemporaryGroups. Codes 1 and 2 are
		// printed and others are ignored.
		switch (responseStatus) {
		case RESPONSE_OKAY:
			synchronized (client.countLock) {
				client.readyGroupCount++;
				client.countLock.notifyAll();
			}
			break;
		case RESPONSE_PENDING:
			System.out.println("Cant join directly. Group Admin/Owner will be notified.");
			break;
		case RESPONSE_REJECTED:
			System.out.println("Joining group failed. Rejected");
			break;
		default:
			break;
		}
	}

}
