/*
 * Keeps the local view of the user's groups, of pending membership requests and of the active
 * group in step with a server reached through a PTTConnector, and persists groups and requests in
 * an ObjectStore. Outgoing operations send protocol requests and adjust local state in their
 * response callbacks. Four packet handlers registered in the constructor apply server pushes for
 * group changes, group list notifications, request notifications and current-group updates.
 * Listener events go through fire, which either schedules a one-off timer task when a request
 * object is passed or records the data in changedObjects for a periodic task that delivers
 * coalesced events on the timer's thread. The constructor restores stored state before it
 * registers any handler, so pushed packets merge into the restored lists.
 */
package de.zaldevex.telco.voip.api.groups;

import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTConnector;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.PTTDataComparator;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.api.PTTPacketHandler;
import de.zaldevex.telco.voip.api.storage.ObjectStore;
import de.zaldevex.telco.voip.api.storage.StoredObject;
import de.zaldevex.telco.voip.protocol.PTTAddress;
import de.zaldevex.telco.voip.protocol.PTTErrorCodes;
import de.zaldevex.telco.voip.protocol.PTTGroupTypeConstants;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.PTTResponseCallback;
import de.zaldevex.telco.voip.protocol.PTTUserGroupStatusConstants;
import de.zaldevex.telco.voip.protocol.PTTVersion;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupMemberDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupRightsDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupSettingsDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.SearchGroupResultDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupChanged;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupListRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupMembersRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupMembersResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupRequestNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupSwitchRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTMyGroupNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchGroupRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchGroupResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateCurrentGroup;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateGroupMemberRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateGroupRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateGroupResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateMyGroupRequest;
import de.zaldevex.telco.voip.protocol.packets.SimpleResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GroupListControllerImpl implements GroupListController,
		PTTErrorCodes, PTTUserGroupStatusConstants {

	static final Log log = LogFactory.getLog(GroupListControllerImpl.class);
	private static final boolean D = false;
	/**
	 * Known groups keyed by group id. The map is cleared on account change and on full group
	 * notifications, and several public getters read it without taking the controller's monitor.
	 */
	volatile Hashtable<Integer, MyGroup> myGroups;
	/**
	 * Ids of recently used groups, oldest first. The set is static, so every controller instance
	 * in the process shares it; it is restored from a connector property and written back to it.
	 */
	private static final LinkedHashSet<Integer> recentActivityGroups = new LinkedHashSet<Integer>();
	/**
	 * Pending membership requests keyed by MyRequest.getId(), restored from the store and replaced
	 * or amended by request notifications.
	 */
	Hashtable myRequests;
	/**
	 * Results of the last searchGroups call keyed by group id; cleared when a new search starts
	 * and updated in place by onGroupChanged.
	 */
	Hashtable mySearchedGroups;
	/**
	 * Alias of this for the anonymous listener and callback classes, whose own this is the inner
	 * object; synchronized (instance) takes the same monitor as the synchronized methods.
	 */
	GroupListControllerImpl instance = this;
	/**
	 * Name of the store opened in initStore; the keys below mark whether a stored object holds
	 * groups or requests and how many parts it has.
	 */
	private static final String STORE_NAME = "user.mygroups";
	private static final String STORE_KEY_MYGROUPS = "mygroups";
	private static final String STORE_KEY_MYREQUESTS = "myrequests";
	private static final String STORE_KEY_COUNT = "count";
	private ObjectStore store = null;
	/**
	 * Current stored object for groups; saveMyGroups deletes and recreates it on every save, and
	 * null means nothing is stored yet or the last save failed.
	 */
	private StoredObject myStoredGroups = null;
	private StoredObject myStoredRequests = null;
	/**
	 * Source of requests, packets, properties, the client list controller and the store; all
	 * server traffic of this class goes through it.
	 */
	PTTConnector connector;
	/**
	 * Pending coalesced events, mapping the event data to the last event type fired for it, in the
	 * order first fired.
	 */
	HashMap<Object,Integer> changedObjects = new LinkedHashMap<Object,Integer>();

	/**
	 * GroupListListener instances in registration order; Vector synchronizes each access, and the
	 * fire tasks iterate it by index on the timer thread.
	 */
	Vector listeners = new Vector();
	/**
	 * Group the server last reported as current, set only in onUpdateCurrentGroup; null means no
	 * group. When set, it is the very object stored in myGroups at that moment, so edits to that
	 * entry show here too until a group notification replaces it.
	 */
	private volatile MyGroup currentMyGroup = null;
	/**
	 * Single timer for all event delivery, both the periodic coalescing task and the one-off
	 * request tasks; Timer(String) starts a named non-daemon thread.
	 */
	private Timer asyncFireEvent = new Timer("AsyncFireGroupListEventTimer");

	/**
	 * Builds the maps, restores stored groups, requests and recent group ids, registers the
	 * account listener and packet handlers, and starts the periodic event task. initStore must run
	 * before readFromStore because it chooses the stored objects that readFromStore parses.
	 */
	public GroupListControllerImpl(final PTTConnector connector) {
		this.myGroups = new Hashtable<Integer,MyGroup>();
		this.myRequests = new Hashtable();
		this.mySearchedGroups = new Hashtable();
		this.connector = connector;

		this.connector.setSubscription(16);
		initStore();
		readFromStore();
		loadLastActiveGroups();
		// On an account change every cached group and request belongs to the old account, so both
		// maps are emptied and the empty state is saved under the controller's monitor before a
		// list event is queued.
		connector.addConnectorListener(new PTTConnectorListener() {
			@Override
			public void onAccountDataChanged(PTTConnectData oldConnectData,
					PTTLoginData oldLoginData) {
				synchronized (instance) {
					myGroups.clear();
					myRequests.clear();
					saveMyGroups();
					saveMyRequests();
					connector.onStoreReset();
					fire(FIRE_GROUP_LIST, null, null);
				}
			}
		});

		// Each handler casts to the packet class matching its protocol constant and hands it to
		// the matching on... method, running on whatever thread the connector delivers packets on.
		connector.addPacketHandler(PTTProtocol.PTT_GROUP_CHANGED,
				new PTTPacketHandler() {
					public void processPacket(PTTPacket p) throws IOException {
						onGroupChanged((PTTGroupChanged)p);
					}
				});

		connector.addPacketHandler(PTTProtocol.PTT_MY_GROUP_NOTIFICATION,
				new PTTPacketHandler() {
					public void processPacket(PTTPacket p) throws IOException {
						onMyGroupNotification((PTTMyGroupNotification)p);
					}
				});

		connector.addPacketHandler(PTTProtocol.PTT_GROUP_REQUEST_NOTIFICATION,
		new PTTPacketHandler() {
			public void processPacket(PTTPacket p) throws IOException {
				onGroupRequestNotification((PTTGroupRequestNotification)p);
			}
		});

		connector.addPacketHandler(PTTProtocol.PTT_UPDATE_CURRENT_GROUP,
				new PTTPacketHandler() {
					public void processPacket(PTTPacket p) throws IOException {
						onUpdateCurrentGroup((PTTUpdateCurrentGroup)p);
					}
				});

		// First coalesced delivery after 500 ms, then every 250 ms, so events queued with
		// fire(type, data, null) are typically delivered within one period.
		asyncFireEvent.schedule(getAsyncFireTask(), 500, 250);
	}

	/**
	 * Null and already registered listeners are ignored, so each listener is called once per
	 * event.
	 */
	public synchronized void addListener(GroupListListener listener ) {
		if (listener==null) return;
		if (listeners.contains(listener)) return;
		listeners.addElement(listener);
	}

	/**
	 * Null or unregistered listeners are ignored.
	 */
	public synchronized void removeListner(GroupListListener listener ) {
		if (listener==null) return;
		if (!listeners.contains(listener)) return;
		listeners.removeElement(listener);
	}

	/**
	 * Descriptor of the group last set by onUpdateCurrentGroup, or null when there is none.
	 */
	public GroupDescriptor getActiveGroup(){
		return currentMyGroup != null ? currentMyGroup.group : null;
	}
	
	@Override
	public MyGroup getActiveMyGroup() {
		return currentMyGroup;
	}

	/**
	 * Asks the server to move to newGroupId and, on success, adjusts online counts locally for the
	 * group left and the group joined. The old id is read from the connector before sending, so
	 * the callback uses the id from before the switch whatever the connector reports later.
	 */
	public void switchGroup(final int newGroupId, final SwitchGroupCallback callback){
		final int oldgroupId = connector.getGroupId();
		connector.sendRequest(new PTTGroupSwitchRequest(newGroupId), new PTTResponseCallback() {

			@Override
			public void onResponseReceived(PTTPacket p) {
				SimpleResponse resp = (SimpleResponse) p;
				// Only a successful switch touches local counts; the callback is informed either
				// way.
				boolean success = resp.isOk();
				if(success) {
					//update memberCount
					MyGroup myGroup = getMyGroup(oldgroupId);
					// Synthesizes a count-only change for the old group, skipping ad hoc groups:
					// with 5 online the packet carries 4 with flag 1 set. onGroupChanged uses that
					// number only when the group is neither subscribed nor the connector's current
					// group; otherwise it reads the count from the client list controller.
					if(myGroup != null && myGroup.group != null) {
						if(myGroup.group.getType() != PTTGroupTypeConstants.GROUP_TYPE_ADHOC) {
							PTTGroupChanged changed = new PTTGroupChanged();
							changed.setGroupId(oldgroupId);
							changed.setNoUsersOnline(myGroup.group.onlineMemberCount-1);
							changed.setFlag(1);
							onGroupChanged(changed);
						}
					}
					
					//we joined the new group
					MyGroup myNewGroup = getMyGroup(newGroupId);
					// Same for the joined group with one more than the stored count, so 2 becomes
					// 3.
					if(myNewGroup != null && myNewGroup.group != null) {
						if(myNewGroup.group.getType() != PTTGroupTypeConstants.GROUP_TYPE_ADHOC) {
							PTTGroupChanged changed2 = new PTTGroupChanged();
							changed2.setGroupId(newGroupId);
							changed2.setNoUsersOnline(myNewGroup.group.onlineMemberCount+1);
							changed2.setFlag(1);
							onGroupChanged(changed2);
						}
					}	
				}
				
				
				// Reports whether the result equals RESULT_OK; a failed request reaches
				// onRequestFailed instead.
				if(callback != null) {
					callback.onGroupSwitchResponse(resp.getResult() == RESULT_OK);
				}
			}

			@Override
			public void onRequestFailed(int requestId, int errorCode,
					String errorMessage) {
				if(callback != null) {
					callback.onRequestFailed(requestId, errorCode, errorMessage);
				}
			}
		});
	}
	
	/**
	 * Group id 0 is the no-group id, as onUpdateCurrentGroup also treats it.
	 */
	public void switchToNullGroup(final SwitchGroupCallback callback) {
		switchGroup(0, callback);
	}

	/**
	 * Dispatches on the descriptor's type: local groups go through createNewLocalGroup, while
	 * public, private, locked and ad hoc groups are created on the server. Any other type is
	 * logged and the callback is not called.
	 */
	public void createNewGroup(GroupDescriptor gd, UpdateGroupCallback callback) {
		switch(gd.getType()) {
			case PTTGroupTypeConstants.GROUP_TYPE_LOCAL:
				createNewLocalGroup(gd, callback);
			break;
			case PTTGroupTypeConstants.GROUP_TYPE_PUBLIC:
			case PTTGroupTypeConstants.GROUP_TYPE_PRIVATE:
			case PTTGroupTypeConstants.GROUP_TYPE_LOCKED:
			case PTTGroupTypeConstants.GROUP_TYPE_ADHOC:
				createNewServerGroup(gd, callback);
			break;
			default:
				log.warn("tried to create a group with invalid group type");
			break;
		}

	}

	/**
	 * Checks run in order and only the first failure reaches the callback, with request id 0 since
	 * no request exists. A descriptor passing every check yields RESPONSE_OKAY.
	 */
	private void createNewLocalGroup(GroupDescriptor gd,
			UpdateGroupCallback callback) {
		//check parameter
		if(gd == null) {
			if(callback != null) {
				callback.onRequestFailed(0, ERROR_BAD_REQUEST, "no group specified");
			}
			return;
		}
		
		// A local group must carry the connector's own customer id.
		if(gd.getCustomerId() != connector.getCustomerId()) {
			if(callback != null) {
				callback.onRequestFailed(0, 20, "customer id for group must match the own customer id");
			}
			return;
		}
		
		if(gd.getGroupName() == null || gd.getGroupName().isEmpty()) {
			if(callback != null) {
				callback.onRequestFailed(0, ERROR_BAD_REQUEST, "no group name specified");
			}
			return;
		}
		if(!PTTAddress.isValidGroupname(gd.getGroupName())) {
			if(callback != null) {
				callback.onRequestFailed(0, ERROR_BAD_REQUEST, "invalid group name specified");
			}
			return;
		}
		
		//trigger event
		if(callback != null) {
			callback.onUpdateGroupResponse(UpdateGroupCallback.RESPONSE_OKAY);
		}
	}

	/**
	 * Sends an ACTION_NEW update request. Only RESULT_OK with a returned descriptor adds the group
	 * to myGroups, owned by this client with participant rights and default settings;
	 * RESULT_AWAITING_CONFIRMATION is reported as pending without a local entry.
	 */
	private void createNewServerGroup(GroupDescriptor gd,
			final UpdateGroupCallback caller) {

		connector.sendRequest(new PTTUpdateGroupRequest(PTTUpdateGroupRequest.ACTION_NEW, gd), new PTTResponseCallback(){

			public void onResponseReceived(PTTPacket p) {
				synchronized(this) {
					PTTUpdateGroupResponse resp = (PTTUpdateGroupResponse) p;
					if (resp.getResult() == PTTUpdateGroupResponse.RESULT_OK && resp.getGroup() != null) {
						MyGroup mg = new MyGroup();
						mg.group = resp.getGroup();
						mg.owner = connector.getClientDescriptor();
						mg.settings = new GroupSettingsDescriptor();
						mg.rights = new GroupRightsDescriptor(GROUP_STATUS_PARTICIPANT);
						synchronized (instance) {
							myGroups.put(new Integer(resp.getGroup().getGroupId()), mg);
						}
					}
					// The result maps to OKAY or PENDING, and every other result code counts as
					// rejected.
					if (caller != null) {
						switch (resp.getResult()) {
							case PTTUpdateGroupResponse.RESULT_OK:
								caller.onUpdateGroupResponse(UpdateGroupCallback.RESPONSE_OKAY);
								break;
							case PTTUpdateGroupResponse.RESULT_AWAITING_CONFIRMATION:
								caller.onUpdateGroupResponse(UpdateGroupCallback.RESPONSE_PENDING);
								break;
							default:
								caller.onUpdateGroupResponse(UpdateGroupCallback.RESPONSE_REJECTED);
								break;
						}
					}
				}
			}

			public void onRequestFailed(int requestId, int errorCode,	String errorMessage) {
				if(caller != null) {
					caller.onRequestFailed(requestId, errorCode, errorMessage);
				}
			}
			
		});	
	}

	/**
	 * Sends an ACTION_UPDATE request. On OK or pending with a descriptor, the matching myGroups
	 * entry gets the new descriptor, this client as owner and fresh participant rights; groups
	 * missing from myGroups are left alone.
	 */
	public void updateGroup(GroupDescriptor gd, final UpdateGroupCallback callback){
		connector.sendRequest(new PTTUpdateGroupRequest(PTTUpdateGroupRequest.ACTION_UPDATE, gd), new PTTResponseCallback(){

			public void onResponseReceived(PTTPacket p) {
				synchronized(this) {
					PTTUpdateGroupResponse resp = (PTTUpdateGroupResponse) p;
					if ((resp.getResult() == PTTUpdateGroupResponse.RESULT_OK || resp.getResult() == PTTUpdateGroupResponse.RESULT_AWAITING_CONFIRMATION)
							&& resp.getGroup() != null) {
						MyGroup mg = myGroups.get(resp.getGroup().getGroupId());
						if (mg != null) {
							mg.group = resp.getGroup();
							mg.owner = connector.getClientDescriptor();
							mg.rights = new GroupRightsDescriptor(GROUP_STATUS_PARTICIPANT);
						}
					}
					if (callback != null) {
						switch (resp.getResult()) {
							case PTTUpdateGroupResponse.RESULT_OK:
								callback.onUpdateGroupResponse(UpdateGroupCallback.RESPONSE_OKAY);
								break;
							case PTTUpdateGroupResponse.RESULT_AWAITING_CONFIRMATION:
								callback.onUpdateGroupResponse(UpdateGroupCallback.RESPONSE_PENDING);
								break;
							default:
								callback.onUpdateGroupResponse(UpdateGroupCallback.RESPONSE_REJECTED);
								break;
						}
					}
					// Both stores are rewritten and a list event queued for every response,
					// rejections included.
					instance.saveMyRequests();
					instance.saveMyGroups();
					fire(FIRE_GROUP_LIST,null,null);	
				}
			}

			public void onRequestFailed(int requestId, int errorCode,	String errorMessage) {
				if(callback != null) {
					callback.onRequestFailed(requestId, errorCode, errorMessage);
				}
			}
		});
	}

	/**
	 * Sends ACTION_DELETE with a descriptor carrying only the id, the own customer id and an empty
	 * name.
	 */
	public void deleteGroup(final int groupId, final UpdateGroupCallback callback) {
		connector.sendRequest(new PTTUpdateGroupRequest(PTTUpdateGroupRequest.ACTION_DELETE, new GroupDescriptor(groupId,
				connector.getCustomerId(), "")), new PTTResponseCallback() {

			public void onResponseReceived(PTTPacket p) {
				synchronized(this) {
					PTTUpdateGroupResponse resp = (PTTUpdateGroupResponse) p;
					// The local entry is removed, saved and a list event queued before the result
					// is examined, so the group leaves myGroups whatever the response says.
					myGroups.remove(groupId);
					saveMyGroups();
					fire(FIRE_GROUP_LIST, null, null);	
					
					if (callback != null) {
						switch (resp.getResult()) {
							case PTTUpdateGroupResponse.RESULT_OK:
								callback.onUpdateGroupResponse(UpdateGroupCallback.RESPONSE_OKAY);
								break;
							case PTTUpdateGroupResponse.RESULT_AWAITING_CONFIRMATION:
								callback.onUpdateGroupResponse(UpdateGroupCallback.RESPONSE_PENDING);
								break;
							default:
								callback.onUpdateGroupResponse(UpdateGroupCallback.RESPONSE_REJECTED);
								break;
						}
					}
					
				}
			}
			
			public void onRequestFailed(int requestId, int errorCode,
					String errorMessage) {
				if(callback != null) {
					callback.onRequestFailed(requestId, errorCode, errorMessage);
				}
			}

		});

	}

	/**
	 * Previous results are cleared before sending, so getMySearchResult is empty while a search is
	 * pending. Each result becomes a MyGroup that borrows rights, settings and owner from myGroups
	 * when the group is already known, and gets null for them otherwise.
	 */
	public void searchGroups(String pattern, boolean exactmatch,  final SearchGroupCallback caller) {
		PTTSearchGroupRequest req = new PTTSearchGroupRequest(pattern, exactmatch);
		synchronized (instance) {
			mySearchedGroups.clear();
		}
		connector.sendRequest(req, new PTTResponseCallback () {
			public void onResponseReceived(PTTPacket p) {
				SearchGroupResultDescriptor[] grps = ((PTTSearchGroupResponse) p).getResultsArray();
				Vector ret = new Vector();
				for (int i = 0; i < grps.length; i++) {
					SearchGroupResultDescriptor group = grps[i];
					GroupRightsDescriptor rights = null;
					GroupSettingsDescriptor settings = null;
					ClientDescriptor owner = null;
					if (myGroups.containsKey(group.group.getGroupId())) {
						MyGroup mg = myGroups.get(group.group.getGroupId());
						rights = mg.rights;
						settings = mg.settings;
						owner = mg.owner;
					}
					MyGroup mg = new MyGroup(group.group, rights, settings, owner);
					ret.add(mg);
					synchronized (instance) {
						mySearchedGroups.put(mg.group.getGroupId(), mg);
					}
				}
				// The caller gets results in server order; getMySearchResult returns sorted copies
				// of the same entries.
				if(caller != null) {
					caller.onResult(ret);
				}
			}

			public void onRequestFailed(int requestId, int errorCode,String errorMessage) {
				if(caller != null) {
					caller.onRequestFailed(requestId, errorCode, errorMessage);
				}
			}
			
		});
	}

	/**
	 * Fetches one group's descriptor and passes it straight to the caller without touching local
	 * state.
	 */
	public void groupRequest(int groupId, final GroupRequestCallback caller){
		connector.sendRequest(new PTTGroupRequest(groupId), new PTTResponseCallback(){

			public void onResponseReceived(PTTPacket p) {
				if(caller != null) {
					caller.onGroupResponse(((PTTGroupResponse) p).getGroup());
				}
			}

			public void onRequestFailed(int requestId, int errorCode, String errorMessage) {
				if(caller != null) {
					caller.onRequestFailed(requestId, errorCode, errorMessage);
				}				
			}
			
		});
	}

	/**
	 * Sends the new status and settings for the own membership in groupId. Local state changes
	 * only on RESULT_OK: status GROUP_STATUS_NONE drops the group, and any other status, including
	 * -1 from updateMyGroupSettings, is merged into the existing entry.
	 */
	public void updateMyGroup(int groupId, int newRights, GroupSettingsDescriptor settings, final UpdateMyGroupCallback caller){
		final int status = newRights;
		final int gid = groupId;
		final GroupSettingsDescriptor gs = settings;

		PTTUpdateMyGroupRequest req2 = new PTTUpdateMyGroupRequest(groupId, newRights, settings);

		connector.sendRequest(req2, new PTTResponseCallback() {
			public void onResponseReceived(PTTPacket p) {
				SimpleResponse resp = (SimpleResponse) p;
				if (resp.getResult() == RESULT_OK) {
					synchronized (this) {
						if (status != GROUP_STATUS_NONE) {
							MyGroup oldGroup = myGroups.get(gid);

							//drop the members of a formerly subscribed group that is no longer subscribed
							if(oldGroup != null && oldGroup.rights != null) {
								if(oldGroup.rights.hasSubscribed()) {
									if (status != GROUP_STATUS_SUBSCRIBED) {
										if (oldGroup != getActiveMyGroup()) {
											connector.getClientListController().clearMembers(gid);
										}	
									}
								}
							}
							
							// The merge object copies the old rights with the new status and takes
							// a copy of the given settings. A change event is queued only when
							// update reports a change, and ids missing from myGroups are ignored.
							if(oldGroup != null) {
								MyGroup mg = new MyGroup();
								mg.settings = new GroupSettingsDescriptor(gs);
								mg.rights = new GroupRightsDescriptor(oldGroup.rights);
								mg.rights.setStatus(status);
								mg.owner = oldGroup.owner;
								if(oldGroup.update(mg)) {
									log.debug("Updated MyGroup: "+ oldGroup);
									fire(FIRE_GROUP_CHANGED, oldGroup.group, null);
								}
							}
						} else {
							// A removal is saved and announced with a list event.
							myGroups.remove(Integer.valueOf(gid));
							saveMyGroups();
							fire(FIRE_GROUP_LIST, null, null);
						}
					}
				}

				// Result codes other than these three produce no callback.
				if (caller != null) {
					switch (resp.getResult()) {
						case RESULT_AWAITING_CONFIRMATION:
							caller.onUpdateMyGroupResponse(UpdateMyGroupCallback.RESPONSE_PENDING);
							break;
						case RESULT_REJECT:
							caller.onUpdateMyGroupResponse(UpdateMyGroupCallback.RESPONSE_REJECTED);
							break;
						case RESULT_OK:
							caller.onUpdateMyGroupResponse(UpdateMyGroupCallback.RESPONSE_OKAY);
							break;
					}
				}
			}

			public void onRequestFailed(int requestId, int errorCode, String errorMessage) {
				if(caller != null) {
					caller.onRequestFailed(requestId, errorCode, errorMessage);
				}				
			}
		});
		
	}

	/**
	 * Asks to join groupId with status REQUESTED and default settings.
	 */
	public void requestGroup(int groupId, UpdateMyGroupCallback caller){
		updateMyGroup(groupId, GROUP_STATUS_REQUESTED, new GroupSettingsDescriptor(), caller);
	}

	/**
	 * The myRequests entry keyed by groupId is removed and saved right away, without waiting for
	 * the server's reply.
	 */
	public void acceptGroupInvite(int groupId, UpdateMyGroupCallback caller){
		updateMyGroup(groupId, GROUP_STATUS_PARTICIPANT, new GroupSettingsDescriptor(), caller);
		myRequests.remove(new Long(groupId));
		saveMyRequests();
	}

	/**
	 * Declines with status NONE, which on success removes the group from myGroups; the request
	 * entry is dropped at once as in acceptGroupInvite.
	 */
	public void rejectGroupInvite(int groupId, UpdateMyGroupCallback caller){
		updateMyGroup(groupId, GROUP_STATUS_NONE, new GroupSettingsDescriptor(), caller);
		myRequests.remove(new Long(groupId));
		saveMyRequests();
	}

	/**
	 * Same status NONE as a rejected invite, but myRequests is left untouched.
	 */
	public void leaveGroup(int groupId, UpdateMyGroupCallback caller) {
		updateMyGroup(groupId, GROUP_STATUS_NONE, new GroupSettingsDescriptor(), caller);
	}

	/**
	 * Passes -1 as status; it is not GROUP_STATUS_NONE, so on success the entry is kept and goes
	 * through the merge in updateMyGroup with the new settings.
	 */
	public void updateMyGroupSettings(int groupId, GroupSettingsDescriptor settings, UpdateMyGroupCallback caller){
		updateMyGroup(groupId, -1, settings, caller);
	}

	/**
	 * Sends one member's rights for a group. The caller learns OKAY for RESULT_OK and ERROR for
	 * anything else; no local state changes here.
	 */
	public void updateGroupMember(GroupMemberDescriptor user, final UpdateGroupMemberCallback caller){
		PTTUpdateGroupMemberRequest req = new PTTUpdateGroupMemberRequest(user);

		connector.sendRequest(req, new PTTResponseCallback() {
			public void onResponseReceived(PTTPacket p) {
				SimpleResponse resp = (SimpleResponse) p;
				if (caller != null) {
					if (resp.getResult() != RESULT_OK) {
						caller.onUpdateGroupMemberResponse(UpdateGroupMemberCallback.RESPONSE_ERROR);
					} else {
						caller.onUpdateGroupMemberResponse(UpdateGroupMemberCallback.RESPONSE_OKAY);
					}
				}
			}

			public void onRequestFailed(int requestId, int errorCode, String errorMessage) {
				if(caller != null) {
					caller.onRequestFailed(requestId, errorCode, errorMessage);
				}				
			}

		});
	}

	/**
	 * Invite, ban and unban differ only in the status set on fresh rights: INVITED here, BANNED
	 * and NONE below.
	 */
	public void inviteGroupMember(int groupId, int userId, UpdateGroupMemberCallback caller){
		GroupRightsDescriptor rights = new GroupRightsDescriptor();
		rights.setStatus(GROUP_STATUS_INVITED);
		GroupMemberDescriptor member = new GroupMemberDescriptor(groupId, userId, rights);
		updateGroupMember(member, caller);
	}

	public void banGroupMember(int groupId, int userId, UpdateGroupMemberCallback caller){
		GroupRightsDescriptor rights = new GroupRightsDescriptor();
		rights.setStatus(GROUP_STATUS_BANNED);
		GroupMemberDescriptor member = new GroupMemberDescriptor(groupId, userId, rights);
		updateGroupMember(member, caller);
	}

	/**
	 * Status NONE lifts a ban.
	 */
	public void unbanGroupMember(int groupId, int userId, UpdateGroupMemberCallback caller){
		GroupRightsDescriptor rights = new GroupRightsDescriptor();
		rights.setStatus(GROUP_STATUS_NONE);
		GroupMemberDescriptor member = new GroupMemberDescriptor(groupId, userId, rights);
		updateGroupMember(member, caller);
	}

	/**
	 * Passes the server's member list through unchanged.
	 */
	public void requestGroupMembers(int groupId, final GroupMembersCallback caller){
		PTTGroupMembersRequest req = new PTTGroupMembersRequest(groupId);
		connector.sendRequest(req, new PTTResponseCallback() {
			public void onResponseReceived(PTTPacket p) {
				if(caller != null) {
					caller.onResult(((PTTGroupMembersResponse) p).getMembers());
				}
			}

			public void onRequestFailed(int requestId, int errorCode, String errorMessage) {
				if(caller != null) {
					caller.onRequestFailed(requestId, errorCode, errorMessage);
				}				
			}
		});
	}

	/**
	 * Returns the live entry, not a copy, so edits to it change the cache without saving it.
	 */
	public MyGroup getMyGroup(int groupId){
		return myGroups.get(Integer.valueOf(groupId));
	}
	
	/**
	 * Case-insensitive name match returning a copy of the first hit in hashtable order, or null
	 * when none matches.
	 */
	public synchronized MyGroup getMyGroup(String groupName) {
		for(Enumeration<MyGroup> e = myGroups.elements(); e.hasMoreElements();) {
			MyGroup group = e.nextElement();
			
			if(group == null) {
				continue;
			}
			
			if(groupName.toLowerCase().equals(group.group.getGroupName().toLowerCase())) {
				return new MyGroup(group);
			}
		}
		
		return null;
	}

	/**
	 * Uses the connector's group id rather than currentMyGroup.
	 */
	public synchronized MyGroup getCurrentMyGroup() {
		return getMyGroup(connector.getGroupId());
	}

	/**
	 * Sorted with PTTDataComparator; the vector is new but holds the live entries.
	 */
	public Vector<MyGroup> getMyGroups() {
		Vector<MyGroup> ret = new Vector<MyGroup>(myGroups.values());
		sortGroupsByLocalCriteria(ret);
		return ret;
	}

	/**
	 * Sorted copies of the last search results.
	 */
	public synchronized Vector getMySearchResult() {
		Vector ret = new Vector();
		for (Enumeration e = mySearchedGroups.elements(); e.hasMoreElements();) {
			MyGroup mg = (MyGroup) e.nextElement();
			if (mg != null) {
				ret.addElement(new MyGroup(mg));
			}
		}
		sortGroupsByLocalCriteria(ret);
		return ret;
	}
	
	/**
	 * Case-insensitive substring match on known group names, so "ops" matches "DevOps"; returns
	 * sorted copies.
	 */
	public synchronized Vector localSearch(String pattern) {
		Vector ret = new Vector();
		for(Enumeration<MyGroup> e = myGroups.elements(); e.hasMoreElements();) {
			MyGroup mg = e.nextElement();
			if(mg != null) {
				if(mg.group.getGroupName().toLowerCase().contains(pattern.toLowerCase())) {
					ret.addElement(new MyGroup(mg));
				}
			}
		}
		sortGroupsByLocalCriteria(ret);
		return ret;
	}

	/**
	 * Looks the request up by id, so only stored requests can be accepted; the requester becomes a
	 * participant and the request is removed locally before the server replies. A missing request
	 * is reported as RESPONSE_ERROR without contacting the server.
	 */
	public void acceptRequest(MyRequest req, UpdateGroupMemberCallback caller) {
		MyRequest mr = (MyRequest) myRequests.get(new Long(req.getId()));
		if (mr == null) {
			caller.onUpdateGroupMemberResponse(UpdateGroupMemberCallback.RESPONSE_ERROR);
			return;
		}
		GroupRightsDescriptor rights = new GroupRightsDescriptor(GROUP_STATUS_PARTICIPANT);
		GroupMemberDescriptor my = new GroupMemberDescriptor(mr.getGroupId(), mr.getUserId(), rights);
		updateGroupMember(my, caller);
		myRequests.remove(new Long(mr.getId()));
		saveMyRequests();
	}

	/**
	 * The flag is saved with the request; flagged requests queue no further request events, and a
	 * full request notification carries the flag over.
	 */
	public void ignoreRequest(MyRequest req) {
		MyRequest mr = (MyRequest) myRequests.get(new Long(req.getId()));
		if (mr == null) {
			return;
		}
		mr.ignoredByUser = true;
		saveMyRequests();
	}

	/**
	 * Like acceptRequest, but the requester is banned instead of admitted.
	 */
	public void rejectRequest(MyRequest req, UpdateGroupMemberCallback caller) {
		MyRequest mr = (MyRequest) myRequests.get(new Long(req.getId()));
		if (mr == null) {
			caller.onUpdateGroupMemberResponse(UpdateGroupMemberCallback.RESPONSE_ERROR);
			return;
		}
		GroupRightsDescriptor rights = new GroupRightsDescriptor(GROUP_STATUS_BANNED);
		GroupMemberDescriptor my = new GroupMemberDescriptor(mr.getGroupId(), mr.getUserId(), rights);
		updateGroupMember(my, caller);
		myRequests.remove(new Long(mr.getId()));
		saveMyRequests();
	}

	/**
	 * Copy of the stored request, or null.
	 */
	public synchronized MyRequest getMyRequest(Long id) {
		MyRequest mr = (MyRequest) myRequests.get(new Long(id.longValue()));
		if (mr != null) {
			return new MyRequest(mr);
		}
		return null;
	}

	/**
	 * Copies of every request whose group id matches.
	 */
	public synchronized Vector getRequestsForGroup(int groupId) {
		Vector ret = new Vector();
		for (Enumeration e = myRequests.elements(); e.hasMoreElements();) {
			MyRequest req = (MyRequest) e.nextElement();
			if (req.getGroupId() == groupId) {
				ret.addElement(new MyRequest(req));
			}
		}
		return ret;
	}

	/**
	 * First request in the active group whose client alias matches ignoring case; the result is a
	 * copy.
	 */
	public MyRequest getRequestForAliasInCurrentGroup(String alias) {
		Vector tmp = getRequestForCurrentGroup();
		for (int i = 0; i < tmp.size(); ++i) {
			MyRequest req = (MyRequest) tmp.elementAt(i);
			if (req.client.alias.equalsIgnoreCase(alias)) {
				return req;
			}
		}
		return null;
	}

	/**
	 * Empty when no group is active.
	 */
	public Vector getRequestForCurrentGroup() {
		GroupDescriptor active = getActiveGroup();
		if (active == null) {
			return new Vector();
		}
		return getRequestsForGroup(active.getGroupId());
	}

	/**
	 * Copies of all stored requests in hashtable order.
	 */
	public synchronized Vector getRequests() {
		Vector ret = new Vector();
		for (Enumeration e = myRequests.elements(); e.hasMoreElements();) {
			MyRequest req = (MyRequest) e.nextElement();
			ret.addElement(new MyRequest(req));
		}
		return ret;
	}

	/**
	 * Applies the server's notice of the current group. A known id reuses the myGroups entry and
	 * refreshes its descriptor, and an unknown id gets a placeholder entry. Afterwards the members
	 * of a left, unsubscribed group are cleared, and a switched event is queued with the new
	 * descriptor.
	 */
	final void onUpdateCurrentGroup(PTTUpdateCurrentGroup pgu) {		
		MyGroup oldMyGroup = currentMyGroup;
		GroupDescriptor descriptor = pgu.getDescriptor();
		
		// group id 0 is no group, as is a missing descriptor
		if (descriptor == null || descriptor.getGroupId() == 0) {
			currentMyGroup = null;
		} else {
			currentMyGroup = myGroups.get(descriptor.getGroupId());
			
			if (currentMyGroup == null) {
				//unknown group... 
				currentMyGroup = new MyGroup();
				// The placeholder has participant rights, default settings and no owner, and it is
				// saved at once.
				currentMyGroup.group = descriptor;
				currentMyGroup.rights = new GroupRightsDescriptor(GROUP_STATUS_PARTICIPANT);
				currentMyGroup.settings = new GroupSettingsDescriptor();
				currentMyGroup.owner = null;
				myGroups.put(currentMyGroup.group.getGroupId(), currentMyGroup);
				saveMyGroups();
				//ask for an updated grouplist to get the correct rights and owner for the new group
				try {
					// No response callback is attached; a failure to send is only logged.
					connector.sendPacket(new PTTGroupListRequest());
				} catch (IOException e) {
					log.warn("Joined an unknown group, but could not request a group list update from server");
				}
			} else if(currentMyGroup.group == null) {
				currentMyGroup.group = descriptor;
			} else {
				currentMyGroup.group.update(descriptor);
			}
		}
		
		saveMyGroups();
		
		// Runs only when there was a previous group and the new descriptor is missing or names
		// another id.
		if(oldMyGroup != null && oldMyGroup.group != null) {
			if(descriptor == null || oldMyGroup.group.getGroupId() != descriptor.getGroupId()) {
				//reset the callist when clientlist is unknown if not subscribed to that group
				//no need in updating the clientlist when switching from current group to current group, too
				if(!oldMyGroup.rights.hasSubscribed() && oldMyGroup != getActiveMyGroup()) {
					// After the old group's members are cleared, the own client descriptor is
					// passed to updateUser.
					connector.getClientListController().clearMembers(oldMyGroup.group.getGroupId());
					connector.getClientListController().updateUser(connector.getClientDescriptor());
				}
			} else {
				log.debug("switched to the current group again, members left unchanged");
			}	
		}
		
		// Queued with the descriptor as key, so a null descriptor shares the coalescing slot used
		// by list events.
		fire(FIRE_GROUP_SWITCHED, descriptor, null);
	}

	/**
	 * Applies a group change push to both the known group and the search result with the same id.
	 * With flag 2 the packet's descriptor replaces the stored one; otherwise the stored descriptor
	 * is edited in place. A group found in neither map without flag 2 is dropped with a warning.
	 */
	final synchronized void onGroupChanged(PTTGroupChanged pgc) {
		MyGroup mg = myGroups.get(pgc.getGroupId());
		MyGroup ng = (MyGroup) mySearchedGroups.get(pgc.getGroupId());
		GroupDescriptor gd; 
		
		if(pgc.hasFlag(2)) {
			gd = pgc.getGroupDescriptor();
		} else if(mg != null) {
			gd = mg.group;
		} else if(ng != null){
			gd = ng.group;
		} else {
			gd = null;
		}
		
		if(gd == null) {
			log.warn("PTTGroupChanged received for unknown group");
			return;
		}
		
		// For a subscribed or current group the count comes from the client list; otherwise flag 1
		// supplies the packet's count, and without it the count stays.
		if((mg != null && mg.rights.hasSubscribed()) || connector.getGroupId() == pgc.getGroupId()) {
			//onlineUsers are correct when group is subscribed 
			if(connector.getClientListController() != null) {
				gd.onlineMemberCount = connector.getClientListController().getNumberOfActiveClients(pgc.getGroupId());
			}
		} else if(pgc.hasFlag(1)) {
			gd.onlineMemberCount = pgc.getNoUsersOnline();
		}
		
		// Both maps then hold the same descriptor object.
		if(mg != null) {
			mg.group = gd;
		}
		
		if(ng != null) {
			ng.group = gd;
		}
		
		saveMyGroups();
		
		// Flag 2 queues a change event, otherwise flag 1 queues an online-users event; with
		// neither flag nothing is queued, though the store is still rewritten.
		if(pgc.hasFlag(2)) {
			fire(FIRE_GROUP_CHANGED, gd, null);
		} else if(pgc.hasFlag(1)) {
			fire(FIRE_GROUP_USERS_CHANGED, gd, null);
		}
	}

	/**
	 * Merges a server group list into myGroups. A full update starts from an empty map and a
	 * partial one amends it, while the clone taken first keeps the previous entries for carrying
	 * over rights and local settings. Entries with status NONE are removed, and invitations are
	 * announced after the list event.
	 */
	final synchronized void onMyGroupNotification(PTTMyGroupNotification pmgn) {
		Hashtable old = (Hashtable)myGroups.clone();
				
		if (!pmgn.isPartialUpdate()) {
			this.myGroups.clear();
		}
		Vector invites = new Vector();
		for (int i = 0; i < pmgn.getCount(); i++) {
			MyGroup mg = new MyGroup(pmgn.getGroupDescriptor(i), pmgn.getRightsDescriptor(i), pmgn.getSettingsDescriptor(i));
			// Entries without a descriptor are skipped.
			if (mg.group == null) {
				log.error("myGroup is invalid in GroupListController.onMyGroupNotification");
				continue;
			}
			
			MyGroup oldGroup = (MyGroup) old.get(mg.group.getGroupId());
			
			// Missing rights are taken from the cached entry; with none cached the entry is
			// skipped, so a full update drops such a group.
			if (mg.rights == null) {
				log.error("myGroup has invalid rights in GroupListController.onMyGroupNotification");
				if(oldGroup != null && oldGroup.rights != null) {
					log.info("rights from local cache are reused");
					mg.rights = oldGroup.rights;
				}
				if (mg.rights == null) {
					continue;
				}
			} else {
				//do cleanup members of group when not subscribed anymore and not cleaned up by leave or switch
				if(oldGroup != null && oldGroup.rights != null) {
					if(oldGroup.rights.hasSubscribed() && !mg.rights.hasSubscribed()) {
						if(oldGroup != getActiveMyGroup() && connector.getClientListController() != null) {
							connector.getClientListController().clearMembers(oldGroup.group.getGroupId());
						}
					}	
				}
			}
			
			// Expanded and favourite flags are taken from the cached entry, and missing settings
			// are replaced by the cached ones outright.
			if(oldGroup != null) {					
				if (mg.settings == null) {
					mg.settings = oldGroup.settings;
				} else {
					mg.settings.setExpanded(oldGroup.settings.isExpanded());
					mg.settings.setFavourite(oldGroup.settings.isFavourite());
				}
			}
			
			// Invited groups go into myGroups like any other status and are also collected for
			// invite events.
			int status = mg.rights.getStatus();
			if (status != GROUP_STATUS_NONE) {
				if (status == GROUP_STATUS_INVITED) {
					invites.addElement(mg);
				}
				this.myGroups.put(mg.group.getGroupId(), mg);
			} else {
				this.myGroups.remove(Integer.valueOf(mg.group.getGroupId()));
			}
			
		}
		saveMyGroups();
		fire(FIRE_GROUP_LIST, null, null);
		// Each invitation is queued keyed by its own MyGroup object, after the single list event.
		for (int i = 0; i < invites.size(); i++) {
			fire(FIRE_GROUP_INVITE, invites.elementAt(i), null);
		}
	}
	
	/*
	 * fire events asynchron, possibly also sort the event internally,
	 * so that the same events are handled as one, incase more than one 
	 * event is scheduled in a short timespan  
	 */
	
	public void fire(int eventType, Object data, MyRequest myReq) {
		// With a request object the event goes to a one-off getFireTask run 100 ms later;
		// otherwise data is mapped to eventType in changedObjects. Recording equal data twice
		// keeps its first position and the later type, so a change followed by an online-users
		// event for one descriptor delivers only the online-users event. Exceptions, such as
		// scheduling on a cancelled timer, are logged.
		try {
			if (myReq != null) {
				 asyncFireEvent.schedule(getFireTask(eventType, data, myReq), 100);
			} else {
				synchronized(changedObjects) {
					changedObjects.put(data, eventType);
				}
			}
		} catch (Exception e) {
			log.error("could not fire event", e);
		}
	}
	
	/**
	 * Periodic task that drains changedObjects. Keys are copied under the lock, then each is
	 * removed under the lock just before delivery, so events recorded during delivery wait for the
	 * next run and an entry already taken is skipped. A listener's exception is logged and does
	 * not stop the others.
	 */
	public TimerTask getAsyncFireTask() {
		return new TimerTask() {
			public void run() {
				try {					
					long start = System.currentTimeMillis();
				
					Set<Object> objects;
					synchronized(changedObjects) {
						objects = new LinkedHashSet<Object>(changedObjects.keySet());
					}
					
					for(Object o:objects) {
						Integer eventType;
						synchronized(changedObjects) {
							eventType = changedObjects.remove(o);
						}
						
						if(eventType == null) {
							continue;
						}
						
						for (int i = 0; i < listeners.size(); i++) {
							try {
								GroupListListener l = (GroupListListener) listeners.elementAt(i);
			
								switch(eventType) {
									case FIRE_GROUP_INVITE:
										l.onGroupInvite(new MyGroup((MyGroup) o));
										break;
									case FIRE_GROUP_CHANGED:
										l.onGroupChanged((GroupDescriptor) o);
										break;
									case FIRE_GROUP_USERS_CHANGED:
										l.onGroupOnlineUsersChanged((GroupDescriptor) o);
										break;
									case FIRE_GROUP_SWITCHED:
										l.onActiveGroupSwitched((GroupDescriptor)o);
										break;
									case FIRE_GROUP_LIST:
										// List events carry no data; each listener receives a
										// fresh sorted vector from getMyGroups.
										l.onMyGroupsChanged(getMyGroups());
									break;
									default:
										break;
								}
							} catch (Exception e) {
								log.warn("unhandled exception in GroupListListener", e);
							}
						}
						
					}
				} catch(Exception e) {
					log.warn("failed to fire on event ", e);
				}
			}
		};
	}
	
	/**
	 * One-off task delivering a single event to each listener in turn. Request and
	 * request-cancelled events reach listeners only here, since fire schedules this task whenever
	 * a request object is given and the periodic task has no case for them.
	 */
	public TimerTask getFireTask(final int eventType, final Object data, final MyRequest myReq) {
		return new TimerTask() {
			public void run() {
				try {
					long start = System.currentTimeMillis();
									
					for (int i = 0; i < listeners.size(); i++) {
						try {
							GroupListListener l = (GroupListListener) listeners.elementAt(i);
	
							switch(eventType) {
								case FIRE_GROUP_INVITE:
									l.onGroupInvite(new MyGroup((MyGroup) data));
									break;
								case FIRE_GROUP_CHANGED:
									l.onGroupChanged((GroupDescriptor) data);
									break;
								case FIRE_GROUP_USERS_CHANGED:
									l.onGroupOnlineUsersChanged((GroupDescriptor) data);
									break;
								case FIRE_GROUP_SWITCHED:
									l.onActiveGroupSwitched((GroupDescriptor)data);
									break;
								case FIRE_GROUP_LIST:
									l.onMyGroupsChanged(getMyGroups());
								break;
								case FIRE_GROUP_REQUEST:
									l.onRequestNotification(myReq, new MyGroup((MyGroup) data));
								break;
								case FIRE_GROUP_REQUEST_CANCELLED:
									l.onRequestNotificationCancelled(myReq, new MyGroup((MyGroup) data));
								break;
								default:
									break;
							}
						} catch (Exception e) {
							log.warn("unhandled exception in GroupListListener", e);
						}
					}
					log.debug("fire event took "+(System.currentTimeMillis()-start)+"ms");
				} catch(Exception e) {
					log.warn("failed to fire on event ", e);
				}
			}
		};
	}

	/**
	 * Merges a server request list into myRequests. A full update replaces the map and carries the
	 * ignore flag over from the previous copy; a partial update replaces only the listed requests.
	 * New requests are then announced, cancelled ones announced and removed, and the result saved
	 * again.
	 */
	final synchronized void onGroupRequestNotification(PTTGroupRequestNotification prqn) {
		// Snapshot keyed by request id, taken before clearing so earlier ignore flags stay
		// readable.
		Hashtable oldRequests = new Hashtable();
		for (Enumeration e = myRequests.elements(); e.hasMoreElements();) {
			MyRequest myRequest = (MyRequest) e.nextElement();
			oldRequests.put(myRequest.getId(), myRequest);
		}

		if (!prqn.isPartialUpdate()) {
			// full update: drop all known requests
			myRequests.clear();
		}

		int count = prqn.getCount();
		for (int i = 0; i < count; i++) {
			ClientDescriptor cd = prqn.getClientDescriptor(i);
			GroupMemberDescriptor gmd = prqn.getMemberDescriptor(i);
			MyRequest r = new MyRequest(cd, gmd);
			// A repeated id replaces the stored request.
			if (myRequests.containsKey(r.getId())) {
				myRequests.remove(new Long(r.getId()));
			}
			// On a partial update the fresh entry keeps its own ignore flag rather than the stored
			// one.
			MyRequest oldR = (MyRequest) oldRequests.get(r.getId());
			if (oldR != null && !prqn.isPartialUpdate()) {
				r.ignoredByUser = oldR.ignoredByUser;
			}
			myRequests.put(r.getId(), r);
		}
		oldRequests.clear();
		saveMyRequests();
		for (Enumeration e2 = myRequests.elements(); e2.hasMoreElements();) {
			MyRequest myRequest = (MyRequest) e2.nextElement();
			// Ignored requests and requests that are neither new nor cancelled are skipped. New
			// requests reach listeners as type 6 and cancelled ones as type 7.
			if (myRequest.isIgnoredByUser() || (!myRequest.isNewRequest() && !myRequest.isCancelled())) {
				continue;
			}

			// Requests for groups missing from myGroups are logged and skipped, and a cancelled
			// one among them stays stored.
			MyGroup myGroup = getMyGroup(myRequest.member.getGroupId());
			
			if(myGroup == null) {
				log.error("Got GroupRequestNotification for unknown group.");
				continue;				
			}
			
			if (myRequest.isNewRequest()) {
				fire(FIRE_GROUP_REQUEST, myGroup, myRequest);
			} else {
				if (myRequest.isCancelled()) {
					fire(FIRE_GROUP_REQUEST_CANCELLED, myGroup, myRequest);
					// Removed while the enumeration runs; Hashtable's element enumeration is not
					// fail-fast, so the loop continues.
					myRequests.remove(new Long(myRequest.getId()));
				}
			}
		}
		// The second save records the removal of cancelled requests.
		saveMyRequests();
	}

	private void sortGroupsByLocalCriteria(Vector groups) {
		Collections.sort(groups, new PTTDataComparator());
	}

	/**
	 * Opens the store and scans every stored object once. A groups object is kept when its version
	 * passes the check and a requests object only when its version text is exactly "2.4.0"; a
	 * failed check wipes the whole store and resets the connector. Objects not kept are deleted,
	 * and when no object of a kind was kept an empty one is saved.
	 */
	private synchronized void initStore() {
		store = connector.getStore(STORE_NAME);
		Enumeration e = store.listAll().elements();
		while (e.hasMoreElements()) {
			StoredObject tmp = (StoredObject) e.nextElement();
			if (tmp.hasParam(STORE_KEY_MYGROUPS)) {
				//lists stored before version 2.4.0 are wiped
				boolean wipeList = false;
				
				// The kept branch needs oldofficial.lowerEqualsThan(version); an object without a
				// version parameter is compared as 1.0.0.
				PTTVersion oldofficial = PTTVersion.buildVersion("2.4.0");
				PTTVersion version = new PTTVersion(1,0,0);
				
				if(tmp.hasParam("version")) {
					version = PTTVersion.buildVersion(tmp.getTextValue("version"));
				}
				
				
				// When several groups objects qualify, the last one scanned is kept.
				if(oldofficial.lowerEqualsThan(version)) {
					log.debug("loaded MyGroup object from store: "
							+ tmp.getParamNames().toString());
					myStoredGroups = tmp;
					continue;
				} else {
					wipeList = true;
				}
		
				if(wipeList) {	
					store.deleteAll();
					connector.onStoreReset();
				}
			}
			if (tmp.hasParam(STORE_KEY_MYREQUESTS)) {
				boolean wipeList = false;

				// Unlike the group check this is an exact string comparison, so any other version
				// text or a missing version wipes the store.
				if(tmp.hasParam("version") && tmp.getTextValue("version").equals("2.4.0")) { 
					log.debug("loaded MyRequest object from store: "
							+ tmp.getParamNames().toString());
					myStoredRequests = tmp;
					continue;
				} else {
					wipeList = true;
				}
				
				if(wipeList) {	
					store.deleteAll();
					connector.onStoreReset();
				}
			}
			
			// Reached by every object that was not kept, including unrelated objects and those in
			// a wiped store.
			try {
				log.debug("remove object from store: " + tmp.getParamNames().toString());
				tmp.deleteObject();
			} catch (IOException e1) {
				log.warn("can't delete");
			}
		}

		if (myStoredGroups == null) {
			saveMyGroups();
		}
		if (myStoredRequests == null) {
			saveMyRequests();
		}
	}

	/**
	 * Parses the stored objects chosen by initStore. Each holds a count and that many parts
	 * numbered from 0; a missing or unreadable part is treated as inconsistent data, so the cache
	 * is cleared, the connector's store reset and an empty list saved.
	 */
	private synchronized void readFromStore() {
		if (myStoredGroups != null) {
			try {
				int count = Integer.parseInt(myStoredGroups.getTextValue(STORE_KEY_COUNT));
				for (int i = 0; i < count; i++) {
					InputStream in;
					try {
						in = myStoredGroups.getPart(i);
					} catch (Exception ex) {
						in = null;
					}
					if (in == null) {
						log.warn("Inconsitent MyGroup data read from store. resetting.");
						connector.onStoreReset();
						myGroups.clear();
						myStoredGroups = null;
						saveMyGroups();
						break;
					}
					
					MyGroup mg = new MyGroup(in);
					if(mg.group != null) {
						// Restored groups start with an online count of 0 until a change push or
						// the client list supplies one.
						mg.group.onlineMemberCount = 0;
						myGroups.put(mg.group.getGroupId(), mg);
					}
					
					in.close();
					
				}
			} catch (IOException e) {
				log.warn("cant read GroupListController storage.");
				myStoredGroups = null;
				saveMyGroups();
			}
		}
		if (myStoredRequests != null) {
			try {
				int count = Integer.parseInt(myStoredRequests.getTextValue(STORE_KEY_COUNT));
				for (int i = 0; i < count; i++) {
					InputStream in;
					try {
						in = myStoredRequests.getPart(i);
					} catch (Exception ex) {
						in = null;
					}
					if (in == null) {
						log.warn("Inconsitent MyRequest data read from store. resetting.");
						myRequests.clear();
						myStoredRequests = null;
						saveMyRequests();
						connector.onStoreReset();
						break;
					}
					MyRequest mr = new MyRequest(in);					
					myRequests.put(mr.getId(), mr);
					
					in.close();
				}
			} catch (IOException e) {
				// Unlike the groups branch, a read error here only drops the handle; the next
				// saveMyRequests creates a fresh object.
				log.warn("cant read GroupListController storage.");
				myStoredRequests = null;
			}
		}
	}

	/**
	 * Rewrites the whole group list: the old stored object is deleted, and a new one gets the
	 * marker, version "2.4.0", one part per non-null group and the part count. Parts are numbered
	 * contiguously from 0, which readFromStore relies on. If any step throws, the handle is
	 * dropped so the next save starts fresh.
	 */
	@Override
	public synchronized void saveMyGroups() {
		log.debug("saving " + myGroups.size() + " groups");
		//delete the old stuff
		if (myStoredGroups != null) {
			try {
				myStoredGroups.deleteObject();
				myStoredGroups = null;
			} catch (IOException e) {
				log.warn("can't delete MyGroups stored object. IOException");
				myStoredGroups = null;
			}
		}
		//create a new stored object
		myStoredGroups = store.newObject();
		myStoredGroups.setTextValue(STORE_KEY_MYGROUPS, "true");
		myStoredGroups.setTextValue("version", "2.4.0");
		
		try {
			int i = 0;
			for (Enumeration e = myGroups.elements(); e.hasMoreElements();) {
				MyGroup mg = (MyGroup) e.nextElement();
				if (mg == null) {
					continue;
				}
				OutputStream out = myStoredGroups.addPart(i++);
				try {
					// A group whose serialization fails still occupies its part number and counts
					// toward the total.
					mg.serializeTo(out);
				} catch (Exception ex) {
					log.warn("write group failed for " + mg.toString());
				}
				out.close();
			}
			myStoredGroups.setTextValue(STORE_KEY_COUNT, "" + i);
			myStoredGroups.saveObject();
		} catch (Throwable e1) {
			log.warn("save groups", e1);
			myStoredGroups = null;
		}
	}
	
	/**
	 * Reads the comma-separated id list property; an unparsable entry is logged and skipped, so
	 * "4,x,9" restores 4 and 9, and an empty property restores nothing.
	 */
	private synchronized void loadLastActiveGroups() {
		String groupIds = connector.getProperty("ptt.grouplist.last.active", "");
		String[] groupIdsSplit = StringUtils.split(groupIds, ",");
		for(int i = 0; i < groupIdsSplit.length; i++) {
			try {
				recentActivityGroups.add(Integer.parseInt(groupIdsSplit[i]));
			} catch (Exception e) {
				log.warn("could not load (all) recently active groups", e);
			} 
		}
	}
	
	/**
	 * Joins positive ids with commas in set order, so {12, 7} gives "12,7", and stores the text as
	 * a connector property.
	 */
	private synchronized void saveLastActiveGroups() {
		String final_ = "";
		Iterator<Integer> iter = recentActivityGroups.iterator();
		while(iter.hasNext()) {
			int i = iter.next().intValue();
			if(i > 0) {
				if(final_.length() > 0) {
					final_ += ",";
				}
				final_ += i;
			} 
		}
		connector.setProperty("ptt.grouplist.last.active", final_);
	}
	
	/**
	 * Ids of 0 or less are ignored. Removing first moves an existing id to the end: [3, 5, 9] with
	 * 5 becomes [3, 9, 5].
	 */
	public void setLastUsageGroup(int groupId) {
		if(groupId <= 0) {
			return;
		}
		//remove and (re)add to the end of the list
		recentActivityGroups.remove(groupId);
		recentActivityGroups.add(groupId);
		saveLastActiveGroups();
	}
	
	/**
	 * Returns size slots holding the most recent ids first, padded with zeros. With history [a, b,
	 * c, d, e] and size 3 it skips a and b, then fills positions 2, 1, 0 with c, d, e, giving [e,
	 * d, c]; with history [a, b] and size 4 it gives [b, a, 0, 0].
	 */
	public int[] getLastUsageGroups(int size) {
		int[] list = new int[size];
		java.util.Iterator<Integer> iter = recentActivityGroups.iterator();

		//move temporarily to the interesting position
		if(recentActivityGroups.size() > size) {
			for(int i = 0; i < recentActivityGroups.size() - size; i++ ) {
				iter.next();
			}
		}

		for(int i = Math.min(size, recentActivityGroups.size()); i > 0; i--) {
			if(iter.hasNext()) {
				list[i-1] = iter.next().intValue();  // gets them in the right order again
			}
		}

		return list;
	}
	
	/**
	 * Same delete-and-rewrite scheme as saveMyGroups, applied to myRequests.
	 */
	synchronized void saveMyRequests() {
		log.debug("saving " + myRequests.size() + " requests");
		//delete the old stuff
		if (myStoredRequests != null) {
			try {
				myStoredRequests.deleteObject();
				myStoredRequests = null;
			} catch (IOException e) {
				log.warn("can't delete MyRequests stored object. IOException");
				myStoredRequests = null;
			}
		}
		//create a new stored object
		myStoredRequests = store.newObject();
		myStoredRequests.setTextValue(STORE_KEY_MYREQUESTS, "true");
		myStoredRequests.setTextValue("version", "2.4.0");
		
		try {
			int i = 0;
			for (Enumeration e = myRequests.elements(); e.hasMoreElements();) {
				MyRequest mr = (MyRequest) e.nextElement();
				if (mr == null) {
					continue;
				}

				OutputStream out = myStoredRequests.addPart(i++);
				try {
					mr.serializeTo(out);
				} catch (Exception ex) {
					log.warn("write group failed for " + mr.toString());
				}
				out.close();
			}
			myStoredRequests.setTextValue(STORE_KEY_COUNT, "" + i);
			myStoredRequests.saveObject();
		} catch (Throwable e1) {
			log.warn("save requests", e1);
			myStoredRequests = null;
		}
	}
	
	/**
	 * Switches to the next or previous group in myGroups, wrapping at both ends and skipping ad
	 * hoc groups. The order is the hashtable's value order, not the sorted order of getMyGroups.
	 * Returns true once a switch request is sent, and false for an empty map or when every group
	 * is ad hoc.
	 */
	public boolean rotateChannel(boolean next, int index, SwitchGroupCallback cb) {
		if(myGroups == null || myGroups.isEmpty()) {
			return false;
		}
		
		//turn it into the list
		ArrayList<MyGroup> groups = new ArrayList<MyGroup>(myGroups.values());
		
		// Index -1 starts from the current group; when it is missing, indexOf gives -1, so next
		// starts at 0 and previous wraps to the last group.
		if(index == -1) {
			//find current group in the list
			index = groups.indexOf(currentMyGroup);
		}
	
		//proceed to the next/previous one 
		int nextIndex = next ? index + 1 : index - 1;
		
		//wrap around
		if(nextIndex < 0) {
			nextIndex = groups.size() - 1;
		} 
		if(nextIndex >= groups.size()) {
			nextIndex = 0;
		}
		
		MyGroup nextGroup = groups.get(nextIndex);
		if(nextGroup != null) {
			// An ad hoc target recurses from its own index in the same direction, but only when
			// some non-ad hoc group exists, so the walk reaches it within one lap.
			if(nextGroup.group.getType() == PTTGroupTypeConstants.GROUP_TYPE_ADHOC) {
				for(MyGroup g : groups) {
					if(g != null && g.group.getType() != PTTGroupTypeConstants.GROUP_TYPE_ADHOC) {
						return rotateChannel(next, nextIndex, cb);
					}
				}
				return false;
			}  else {			
				switchGroup(nextGroup.group.getGroupId(), cb);
				return true;
			}
		} else {
			return false;
		}
		
	}
	
	/**
	 * Sets status SUBSCRIBED or plain PARTICIPANT, keeping the group's current settings or using
	 * defaults for unknown groups. No callback is passed, so the outcome shows only through local
	 * state and queued events.
	 */
	public void setGroupSubscription(int groupId, boolean subscription) {
		final int newRights = subscription ? GROUP_STATUS_SUBSCRIBED : GROUP_STATUS_PARTICIPANT;
		GroupSettingsDescriptor defaultSettings = new GroupSettingsDescriptor();
		final GroupSettingsDescriptor settings;
		MyGroup myGroup = getMyGroup(groupId);
		
		if(myGroup != null && myGroup.settings != null) {
			settings = myGroup.settings;
		} else {
			settings = defaultSettings;
		}

		updateMyGroup(groupId, newRights, settings, null);
	}

	/**
	 * True for the connector's current group and for any known group whose rights report a
	 * subscription.
	 */
	public boolean isActiveGroup(int id) {
		if (id == connector.getGroupId()) {
			return true;
		}
		MyGroup tmp = getMyGroup(id);
		return tmp != null && tmp.rights.hasSubscribed();
	}
}
