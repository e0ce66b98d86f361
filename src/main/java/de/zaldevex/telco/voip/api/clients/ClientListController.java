package de.zaldevex.telco.voip.api.clients;

import de.zaldevex.telco.voip.api.PTTClientSocket;
import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTConnector;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.PTTDataComparator;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.api.PTTPacketHandler;
import de.zaldevex.telco.voip.api.calls.SessionController;
import de.zaldevex.telco.voip.api.groups.GroupListController;
import de.zaldevex.telco.voip.api.groups.GroupListControllerImpl;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.api.storage.ObjectStore;
import de.zaldevex.telco.voip.api.storage.StoredObject;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.PTTResponseCallback;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupRightsDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.SearchUserResultDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTClientLeft;
import de.zaldevex.telco.voip.protocol.packets.PTTClientListResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchUserRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchUserResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTUserChanged;
import de.zaldevex.telco.voip.protocol.packets.PTTUserRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUserResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClientListController {

	static final Log log = LogFactory.getLog(ClientListController.class);
	
	/**
	 * Static, so one timer thread is shared by every instance. At most one is alive at a time
	 * because startDisconnectTimer only creates a new one when the previous one has finished.
	 */
	static volatile Thread disconnectTimer = null;
	
	private ObjectStore store;
	private PTTConnector connector;

	// maps any user the connector is aware of
	final Hashtable<Integer, ClientData> clientsById = new Hashtable<Integer, ClientData>();

	// maps group and list of contained clients
	private final Hashtable<Integer, Set<Integer>> groupMembers = new Hashtable<Integer, Set<Integer>>();

	// list of clients set up as "contacts" by application
	private Set<Integer> buddyIds = new HashSet<Integer>();
	
	// ids of clients in a calling session
	private Set<Integer> sessionMemberIds = new HashSet<Integer>();

	// initialized with the buddy ids; also used as lock for search results
	Set<Integer> knownUserIds = new HashSet<Integer>();

	// currently selected client ids for new calls
	private ArrayList<Integer> selectedContactIds = new ArrayList<Integer>();

	// client comparator for sorting
	Comparator<Object> clientComparator = new PTTDataComparator();
	
	/**
	 * Pending event queues, filled by the handlers and drained by the event timer task. The
	 * check-then-add is done under each vector's own monitor so no client is queued twice.
	 */
	final Vector<ClientData> newClients = new Vector<ClientData>();
	final Vector<ClientData> changedClients = new Vector<ClientData>();
	final Vector<ClientData> removedClients = new Vector<ClientData>();
	
	/**
	 * Statuses backup for clients
	 */
	Hashtable<Integer, Integer> savedStatuses = new Hashtable<Integer, Integer>();

	private StoredObject buddyStoreObject = null;

	ClientData selfData = null;

	private Timer asyncFireEvent = new Timer("AsyncFireClientListEventTimer");
	
	/**
	 * @param connector the connector
	 */
	public ClientListController(PTTConnector connector) {
		// initStore must run first because loadBuddyList reads the buddyStoreObject it sets.
		// knownUserIds is seeded only after the buddies are loaded.
		this.connector = connector;
		initStore();
		loadBuddyList();
		knownUserIds.addAll(buddyIds);
		this.connector.addConnectorListener(new PTTConnectorListener() {
			@Override
			public void onPTTDisconnected(boolean wasConnected, int reason, String message, int otherClientId) {
				// for these reasons clients are marked unknown only after a delay
				if (reason == PTTProtocol.PTT_DISCONNECT_REASON_CANT_CONNECT
						|| reason == PTTProtocol.PTT_DISCONNECT_REASON_NETWORK_ERROR 
						|| reason == PTTProtocol.PTT_DISCONNECT_REASON_UNKNOWN 
						|| reason == PTTProtocol.PTT_DISCONNECT_REASON_HOST_UNKNOWN) {
					// The delay constant is in seconds; the timer sleeps in milliseconds.
					startDisconnectTimer(PTTProtocol.DEFAULT_CONNECTION_LOST_DELAY * 1000);
				} else {
					// Other reasons mark clients unknown at once. Saved statuses are dropped so a
					// later setSpeaking(false) cannot restore a stale status.
					savedStatuses.clear();
					markAllUnknown();
				}
			}

			// Interrupting makes the sleeping thread throw InterruptedException, so markAllUnknown
			// is skipped. Returns true only when a live timer was stopped.
			private boolean cancelDisconnectTimer()
			{
				if (disconnectTimer != null && disconnectTimer.isAlive())
				{
					disconnectTimer.interrupt();
					disconnectTimer = null;
					return true;
				}
				else {
					disconnectTimer = null;
					return false;
				}
			}
			
			private void startDisconnectTimer(final long delay)
			{
				// A second disconnect while a timer is pending does not restart it; the first
				// deadline stands.
				if (disconnectTimer == null || !disconnectTimer.isAlive())
				{
					disconnectTimer = new Thread("DisconnectInformationTimer") {
						@Override
						public void run() {
							try {
								Thread.sleep(delay);
								markAllUnknown();
							} catch (InterruptedException e) { }
						}
					};
					disconnectTimer.start();
				}
			}
			
			// selfData is set to 2 and the others to STATUS_UNKNOWN. Values are copied out of
			// clientsById so that iterating is independent of the table.
			void markAllUnknown() {
				synchronized (clientsById) {
					if (selfData != null) {
						selfData.getDescriptor().currentStatusId = 2;
						synchronized (changedClients) {
							if (!changedClients.contains(selfData)) {
								changedClients.add(selfData);
							}							
						}
					}
					final Set<ClientData> tmp = new HashSet<ClientData>(clientsById.values());
					for (ClientData cd : tmp) {
						if (cd == null) continue;
						cd.getDescriptor().currentStatusId = StatusDescriptor.STATUS_UNKNOWN.statusId;
						synchronized (changedClients) {
							if (!changedClients.contains(cd)) {
								changedClients.add(cd);
							}							
						}
					}
				}
				onUpdateDone();
			}

			@Override
			public void onPTTConnected(PTTClientSocket clientSocket, ClientDescriptor myself) {
				// A reconnect within the delay cancels the pending timer, so clients are never
				// flagged unknown for a short outage.
				cancelDisconnectTimer();
				if (myself != null) {
					updateSelf();
				}
				requestBuddyUpdates();
				onUpdateDone();
			}

			@Override
			public void onAccountDataChanged(PTTConnectData connectData, PTTLoginData loginData) {
				// ignored
			}

			@Override
			public void onPTTStatusChanged(int newStatus) {
				updateSelf();
			}
		});

		// Each non-response packet is handled on its own new Timer after 25 ms, not on the
		// caller's thread. Since every packet gets a separate thread, handling order between
		// packets is not guaranteed, and the handlers rely on the groupMembers lock.
		this.connector.addPacketHandler(PTTProtocol.PTT_USER_CHANGED, new PTTPacketHandler() {
			@Override
			public void processPacket(final PTTPacket packet) throws IOException {
				if (!packet.isResponsePacket()) {
					// run on delay
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							handleUserChanged((PTTUserChanged) packet);
							onUpdateDone();
							timer.cancel();
						}
					}, 25);
				} // else ignore
			}
		});
		this.connector.addPacketHandler(PTTProtocol.PTT_USER_LEFT, new PTTPacketHandler() {
			@Override
			public void processPacket(final PTTPacket packet) throws IOException {
				if (!packet.isResponsePacket()) {
					// run on delay
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							handleClientLeft((PTTClientLeft) packet);
							onUpdateDone();
							timer.cancel();
						}
					}, 25);
				} // else ignore
			}
		});
		this.connector.addPacketHandler(PTTProtocol.PTT_CLIENT_LIST_RESPONSE, new PTTPacketHandler() {
			@Override
			public void processPacket(final PTTPacket packet) throws IOException {
				if (!packet.isResponsePacket()) {
					// run on delay
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							handleClientListResponse((PTTClientListResponse) packet);
							onUpdateDone();
							timer.cancel();
						}
					}, 5);
				} // else ignore
			}
		});
		
		// Init event firing task
		asyncFireEvent.schedule(createEventTask(), 7500, 500);
	}

	private TimerTask createEventTask()
	{
		return new TimerTask() {
			@Override
			public void run()
			{
				System.currentTimeMillis();
				try {
				    // Within one tick, removals are delivered before changes and changes before
				    // additions.
				    if (!removedClients.isEmpty()) {
				        fireClientRemoved();
				    }
				    if (!changedClients.isEmpty()) {
				        fireClientChanged();
				    }
				    if (!newClients.isEmpty()) {
				        fireClientAdded();
				    }
				} catch (Exception x)
				{
				    log.warn("failed to fire events", x);
				}
			}
		};
	}
	
	/**
	 * Method called when update done
	 */
	void onUpdateDone() {
	}
	
	/**
	 * Updates own status and group infos
	 */
	final void updateSelf() {
		if (connector.getClientDescriptor() == null) {
			log.debug("can't update myself: connector.getClientDescriptor() is null");
			return;
		}
		// The same selfData instance is kept and updated in place, so references already handed
		// out stay current.
		if (selfData == null) {
			selfData = new ClientData(connector.getClientDescriptor());
		} else {
			selfData.updateDescriptor(connector.getClientDescriptor());
		}

		synchronized (groupMembers) {
			// Own known groups are reset to just the connector's current group.
			selfData.getKnownGroups().clear();
			selfData.getKnownGroups().add(connector.getGroupId());
		}
		// Self is reported through onClientAdded on every update, not through onClientChanged.
		synchronized (newClients) {
			if (!newClients.contains(selfData)) {
				newClients.add(selfData);
			}
		}
	}

	/**
	 * Processes list of group members response.
	 * 
	 * @param p
	 *            the response packet
	 */
	private void handleClientListResponse(PTTClientListResponse p) {
		// The response replaces the group's member set entirely. Former members missing from it
		// are queued as removed and lose this group; with no group left their status becomes -1.
		// They stay in clientsById.
		final Set<Integer> ids = new HashSet<Integer>();
		
		for (int i = 0; i < p.getCount(); i++) {
			ids.add(Integer.valueOf(p.getClient(i).userId));
		}
		
		// For a group not seen before, the empty set means every listed client is simply added.
		Set<Integer> knownClients = groupMembers.get(p.getGroupId());
		if (knownClients == null) {
			knownClients = new HashSet<Integer>();
		}

		synchronized (groupMembers) {
			for (Iterator<Integer> loop = knownClients.iterator(); loop.hasNext();) {
				try {
					Integer id = loop.next();
					ClientData cd = clientsById.get(id);
					if (!ids.contains(id)) {
						synchronized (removedClients) {
							if (!removedClients.contains(cd)) {
								removedClients.add(cd);
							}
						}					
						cd.getKnownGroups().remove(p.getGroupId());
						if (cd.getKnownGroups().isEmpty()) {
							cd.getDescriptor().currentStatusId = -1;
						}
					}
				} catch (ConcurrentModificationException cme) {
					log.error("Iterator has next, but hits " + cme);
				}
			}

			groupMembers.put(p.getGroupId(), ids);
		}

		// Known clients are queued as changed and unknown ones are created and queued as new.
		// Listeners run later on the timer, so they see the descriptor applied below.
		for (int i = 0; i < p.getCount(); i++) {
			ClientDescriptor clientDescriptor = p.getClient(i);
			GroupRightsDescriptor rights = p.getRights(i);
			ClientData cd = clientsById.get(clientDescriptor.userId);
			if (cd != null) {
				synchronized (changedClients) {
					if (!changedClients.contains(cd)) {
						changedClients.add(cd);
					}					
				}
			} else {
				cd = new ClientData(clientDescriptor);
				clientsById.put(clientDescriptor.userId, cd);
				synchronized (newClients) {
					if (!newClients.contains(cd)) {
						newClients.add(cd);
					}
				}
			}
			cd.updateDescriptor(clientDescriptor);
			if (rights != null) cd.setRights(rights);
			synchronized (groupMembers) {
				cd.getKnownGroups().add(p.getGroupId());
			}
		}
	}
	
    /**
     * Calls onClientAdded at all registered listeners.
     */
    final void fireClientAdded() {
        try {
            Vector<ClientData> pros;
            synchronized (newClients) {
                // Copy and clear happen under the queue's lock, so entries queued during delivery
                // go to the next tick rather than being lost or sent twice. Listeners are called
                // outside the lock.
                pros = (Vector<ClientData>) newClients.clone();
                newClients.removeAllElements();
            }
            if (pros.size() < 1) return;

            log.debug(pros.size() + " new member(s)");
            // Iterates a copy so a listener may add or remove listeners during its callback.
            for (Object l : getListenersCopy()) {
                try {
                    ((ClientListListener) l).onClientAdded(pros);
                } catch (Exception x) {
                    log.warn("unhandled exception in ClientListListener", x);
                }
            }
        } catch (Exception x) {
            log.warn("failed to fireOnClientAdded", x);
        }
    }
    
    /**
     * Calls onClientRemoved at all registered listeners.
     */
    final void fireClientRemoved() {
        try {
            Vector<ClientData> pros;
            synchronized (removedClients) {
                pros = (Vector<ClientData>) removedClients.clone();
                removedClients.clear();
            }
            if (pros.size() < 1) return;

            log.debug(pros.size() + " removed member(s)");
            for (Object l : getListenersCopy()) {
                try {
                    ((ClientListListener) l).onClientRemoved(pros);
                } catch (Exception x) {
                    log.warn("unhandled exception in ClientListListener",
                            x);
                }
            }
        } catch (Exception x) {
            log.warn("failed to fireOnClientRemoved", x);
        }
    }
    
    

    /**
     * Calls onClientChanged at all registered listeners.
     */
    final void fireClientChanged() {
        try {
            Vector<ClientData> pros;
            synchronized (changedClients) {
                pros = (Vector<ClientData>) changedClients.clone();
                changedClients.clear();
            }
            if (pros.size() < 1) return;

            log.debug(pros.size() + " changed member(s)");
            for (Object l : getListenersCopy()) {
                try {
                    ((ClientListListener) l).onClientChanged(pros);
                } catch (Exception x) {
                    log.warn("unhandled exception in ClientListListener", x);
                }
            }
        } catch (Exception x) {
            log.warn("failed to fireOnClientChanged", x);
        }
    }

	/**
	 * Processes the client-left message by removing clients from current group
	 * group member list.
	 * 
	 * @param p
	 */
	private void handleClientLeft(PTTClientLeft p) {
		final ClientData cd;
		synchronized (groupMembers) {
			// Looked up before removeGroupMember, which may drop the client from clientsById. The
			// removal event still carries this object.
			cd = clientsById.get(p.getUserId());
			int customerId = connector.getCustomerId();
			int gid = connector.getGroupId();
			// With flag 32, the packet's own customer and group ids are used; otherwise those of
			// the connector.
			if (p.hasFlag(32)) {
				customerId = p.getCustomerId();
				gid = p.getGroupId();
			}
			removeGroupMember(customerId, gid, p.getUserId());
		}

		if (cd != null) {
		    if (p.hasFlag(1)) {
                cd.getDescriptor().currentStatusId = resolveStatus(p.getUserId(), p.getStatus());
            }
			synchronized (removedClients) {
				if (!removedClients.contains(cd)) {
					removedClients.add(cd);
				}
			}
		}
	}
	
    /**
     * While a backup exists, the client is shown as speaking (see setSpeaking). The incoming
     * status becomes the new backup and the speaking status is returned unchanged. Example: a
     * backup of 5 exists and 7 arrives, so 7 is saved and the current status stays;
     * setSpeaking(false) later restores 7. Status 0 discards the backup, leaves all groups and
     * returns 0.
     */
    private int resolveStatus(final int userId, final int newStatus) {
        Integer backupStatus = savedStatuses.remove(userId);
        final ClientData cd = clientsById.get(userId);
        final int newResolvedStatus;
        if (newStatus == 0) {
            newResolvedStatus = newStatus;
            backupStatus = null;
            leaveAllGroups(cd);
        } else {
            newResolvedStatus = newStatus;
        }
        if (backupStatus != null) {
            // if backup status exists new status should be saved for later
            savedStatuses.put(userId, newResolvedStatus);
            return cd.getDescriptor().currentStatusId;
        } else {
            return newResolvedStatus;
        }
    }

    /**
     * Removes client from all currently known groups.
     * 
     * @param cd
     *            the client to remove
     */
    private void leaveAllGroups(ClientData cd) {
        if (cd == null) return;
        
        final int customerId = connector.getCustomerId();
        synchronized (groupMembers) {
            // Iterates a copy because removeGroupMember removes entries from the same known-groups
            // set.
            for (Iterator<Integer> loop = new HashSet<Integer>(cd.getKnownGroups()).iterator(); loop.hasNext();) {
                removeGroupMember(customerId, loop.next(), cd.getUserId());
            }
            cd.getKnownGroups().clear();
        }
    }

    /**
     * Removes a client from a group's member list and drops it from the client
     * list when it is no longer known in any group and neither a buddy nor a
     * session member.
     * 
     * @param gid
     *            group id to remove from
     */
    private void removeGroupMember(int customerId, int gid, int userId) {
        // onlineMemberCount is recalculated only when the user was actually in the set and the
        // group is active. The client is dropped from clientsById once it has no known group and
        // is neither a buddy nor a session member. Its saved status is discarded in that case, or
        // whenever it is unknown.
        final Set<Integer> members = groupMembers.get(gid);
        if (members != null) {
            if (members.remove(userId) && connector.getGroupListController().isActiveGroup(gid)) {
                MyGroup mg = connector.getGroupListController().getMyGroup(gid);
                if ((mg != null) && (mg.group != null)) {
                    mg.group.onlineMemberCount = getNumberOfActiveClients(gid);
                }
                getClientData(userId);
            }
            synchronized (groupMembers) {
                // Empty member sets are removed so getAllClients(-1) does not visit them.
                if (members.isEmpty()) {
                    groupMembers.remove(gid);
                }
            }
        }
        final ClientData cd = clientsById.get(userId);
        if (cd != null) {
            final Set<Integer> knownGroups = cd.getKnownGroups();
            if (knownGroups != null) {
                synchronized (clientsById) {
                    knownGroups.remove(gid);
                }
            }
            if (isNullOrEmpty(knownGroups)
                    && (isBuddy(userId) == false) && (isSessionMember(userId) == false)) {
                synchronized (clientsById) {
                    clientsById.remove(userId);
                }                
                savedStatuses.remove(userId);
            }
        } else {
            savedStatuses.remove(userId);
        }
    }

    private boolean isNullOrEmpty(Set<Integer> knownGroups) {
        return knownGroups == null || knownGroups.isEmpty();
    }

    /**
     * Clears the group members list for a specific group.
     * 
     * @param gid
     *            the group ID
     */
    public void clearMembers(int gid) {
        if (groupMembers == null) return;
        
        Set<Integer> members = groupMembers.get(gid);
        if (members == null) return;
        
        // ...clear group member table: ids are removed from client data.
        final Set<Integer> safeSet = new HashSet<Integer>(members);
        try {
            synchronized (groupMembers) {
                for (Integer id : safeSet) {
                    if ((id != null)
                            && ((buddyIds == null) || (buddyIds.contains(id) == false))) {
                        removeGroupMember(connector.getCustomerId(), gid, id.intValue());
                    }
                }
            }
        } catch (Exception x) {
            log.warn("cancelled updating known buddies in group " + gid, x);
        }
    }

	/**
	 * Processes user-changed packet.
	 * 
	 * @param p
	 */
	private void handleUserChanged(final PTTUserChanged p) {
	    ClientData temp;
		synchronized (groupMembers) {
			temp = clientsById.get(p.getUserId());
			
			// Flag 2 carries a full descriptor, which creates or updates the client. Without it,
			// an unknown client cannot be built and the packet is ignored.
			if (p.hasFlag(2)) {
				if (temp == null) {
					temp = new ClientData(p.getClientDescriptor());
					clientsById.put(p.getUserId(), temp);
					synchronized (newClients) {
						if (!newClients.contains(temp)) newClients.add(temp);
					}
					log.debug("new client " + temp.getUsername() + 
							" joined group " + p.getGroupId());
				} else {
					temp.updateDescriptor(p.getClientDescriptor());
					log.debug("updated client " + temp.getUsername() + 
							", active group " + temp.getDescriptor().currentGroupId);
				}
				// Without flag 32, the referenced group defaults to the client's current group
				// under the connector's customer id.
				if (p.hasFlag(32) == false) {
					p.setReferencedGroup(connector.getCustomerId(), 
							temp.getDescriptor().currentGroupId);
				}
			} else if (temp == null) {
				log.warn("update for unknown client without descriptor, user id: " + p.getUserId());
				return;
			}
			
    		if (p.hasFlag(1)) {
    		    temp.getDescriptor().currentStatusId = resolveStatus(p.getUserId(), p.getStatus());
            }
    		
    		// A position method of 0 clears the stored position.
    		if (p.hasFlag(8)) {
    		    if (p.getPositionDescriptor().getMethod() == 0) {
    		        temp.updatePosition(null);
    		    } else {
    		        temp.updatePosition(p.getPositionDescriptor());
    		    }
    		}
            
            if (p.getRightsDescriptor() != null) {
                temp.setRights(p.getRightsDescriptor()); // if this is null, no rights have been changed!
            }
			
			if (p.hasFlag(32)) {
			    updateGroupMembership(p);
			}
		}
		
		// A client already queued as new in this tick is not also reported as changed.
		if (newClients.contains(temp) == false) {
	        synchronized (changedClients) {
		        if (changedClients.contains(temp) == false) changedClients.add(temp);
            }
		}
	}
    
	/**
	 * Updates own group membership data depending on a user-changed packet
	 * referring another client.
	 * 
	 * @param p
	 *            the data packet
	 */
	private void updateGroupMembership(final PTTUserChanged p) {
		// The client is always tracked under its current group if that group is active, otherwise
		// under group 0. It is then also tracked under the group named in the packet.
		ClientData temp = getClientData(p.getUserId());
		if (temp == null) {
		    log.error("user is null when trying to updateGroupMembership");
			return;
		}

		if (connector == null) {
            log.error("connector is null when trying to updateGroupMembership");
			return;
		}
		
		if (connector.getGroupListController() == null) {
            log.error("user is null when trying to updateGroupMembership");
			return;
		}
		
		// check active group status
		if (connector.getGroupListController().isActiveGroup(temp.getDescriptor().currentGroupId)) {
			// keep tracking group membership
			addGroupMember(temp.getDescriptor().customerId, temp.getDescriptor().currentGroupId, temp.getUserId());
		} else {
			// current group is not active: track client under group 0
			addGroupMember(temp.getDescriptor().customerId, 0, temp.getUserId());
		}
		
		// A group id below 1 means no group, so the cleanup and count update are skipped.
		if (p.getGroupId() < 1) {
		    // if user is not a member of any group, we are done
		    return;
		} else {
		    // if user is a member of a group, add to group's member list
		    addGroupMember(p.getCustomerId(), p.getGroupId(), temp.getUserId());
        }
		
        // do a cleanup
        try {
            for (Integer oldGid : new HashSet<Integer>(temp.getKnownGroups())) {
                if (oldGid != null && oldGid.intValue() != temp.getDescriptor().currentGroupId) {
                    if (!connector.getGroupListController().isActiveGroup(oldGid)) {
                        if (oldGid.equals(temp.getDescriptor().currentGroupId) == false
                                && oldGid.equals(0) == false 
                                || isBuddy(temp.getUserId()) == false 
                                && isSessionMember(temp.getUserId()) == false
                                ) {
                            // remove group only if its not the user's current group
                            removeGroupMember(temp.getUserId(), oldGid, temp.getUserId());
                        }
                    }
                }
            }
        } catch (Exception x) {
            log.warn("cleaning up known groups for client " + temp.getUserId() + " failed", x);
        }

        
        // Count and group event 3 are updated only for active groups. The cast requires the group
        // list controller to be a GroupListControllerImpl; any other type throws
        // ClassCastException.
        if (connector.getGroupListController().isActiveGroup(p.getGroupId())) {
			MyGroup grp = connector.getGroupListController().getMyGroup(p.getGroupId());
			if (grp != null) {
		        // update status change event
			    grp.group.onlineMemberCount = getNumberOfActiveClients(p.getGroupId());
		        ((GroupListControllerImpl)connector.getGroupListController())
		            .fire(GroupListController.FIRE_GROUP_USERS_CHANGED, grp.group, null);
			}
		}
	}

	/**
	 * Updates buddy list for current group.
	 * 
	 * @param gid
	 *            group id to add to
	 */
	private void addGroupMember(int customerId, int gid, int userId) {
	    // Member sets are kept only for buddies, session members and active groups. The client's
	    // own known groups get gid in every case. A newly recorded member is queued as new, with
	    // no duplicate check.
	    boolean notify = false;
		Set<Integer> members = groupMembers.get(gid);
		
		// group membership is only tracked for buddies, session members and active groups
		if (isBuddy(userId) || isSessionMember(userId) || 
				connector.getGroupListController().isActiveGroup(gid)) {
			if (members == null) {
				members = new HashSet<Integer>();
				groupMembers.put(gid, members);
			}

			synchronized (groupMembers) {
				if (members.contains(userId) == false) {
					members.add(userId);
					notify = true;
				}
			} 
		}
		
		final ClientData user = clientsById.get(userId);
		if (user != null)  {
			user.getKnownGroups().add(gid);
            if (notify) newClients.add(user);
		} else {
			log.warn("updating group membership of unknown client");
		}
	}

	/**
	 * @return all clients of current group, incl. self
	 * @deprecated
	 * @see #getNumberOfActiveClients(int)
	 */
	@Deprecated
	public int getNoClients()
	{
		return getNumberOfActiveClients(connector.getGroupId());
	}

	/**
	 * @param groupId the group id
	 * @return all clients of group indicated by {@code groupId}, incl. self
	 */
	public int getNumberOfActiveClients(int groupId)
	{

		// Counts members other than self with status above 0, plus one for self if this is the
		// connector's current group. Example: members {7, 9}, 7 with status 3 and 9 with -1,
		// current group, gives 2. An unknown group or missing client data throws and yields 0.
		try
		{
			final Set<Integer> keys = groupMembers.get(groupId); 
            int noClients = 0;
	        synchronized (groupMembers) {
	            final Iterator<Integer> loop = keys.iterator();
	        
    			while (loop.hasNext())
    			{
                    Integer id = loop.next();
                    if (id != null) {
                        ClientData cd = getClientData(id.intValue());
        				if (id.intValue() != connector.getUserId() 
        						&& cd.getStatusId() > 0)
        				{
                            noClients++;
                        }
                    }
    			}
	        }
            if (connector.getGroupId() == groupId)
			{
			    noClients++;
            }
			return noClients;
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * Gets a client's descriptor.
	 * 
	 * @param userId
	 *            the user id
	 * @return descriptor of the client, null if unknown
	 * @see ClientDescriptor
	 * @deprecated to be removed
	 */
	@Deprecated
	public ClientDescriptor getClient(int userId)
	{
		// selfData is kept outside clientsById, so the own id is served from it.
		if (userId == connector.getUserId())
			return selfData.getDescriptor();
		try
		{
			return clientsById.get(userId).getDescriptor();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Gets a client's data by id.
	 * @param cid
	 * @return the ClientData
	 * @see ClientData
	 */
	public ClientData getClientData(int cid)
	{
		if ((connector.getUserId()) == cid)
		{
			return selfData;
		}
		return clientsById.get(cid);
	}
	
	
	/**
	 * Gets a client's data by id.
	 * 
	 * @param cid
	 *            the user id
	 * @return the ClientData
	 * @see ClientData
	 */
	public ClientData getClientDataFromSearch(int cid)
	{
		if ((connector.getUserId()) == cid)
		{
			return selfData;
		}
		// Search results live in their own table, rebuilt on every search, separate from
		// clientsById.
		return  searchResults.get(cid);
	}
	

	final Hashtable<Integer, ClientData> searchResults = new Hashtable<Integer, ClientData>();

	/**
	 * Listener list
	 */
	private Vector<ClientListListener> listeners = new Vector<ClientListListener>();

	public void addListener(ClientListListener listener)
	{
		if (listener != null && !listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	public void removeListener(ClientListListener listener)
	{
		if (listener != null && listeners.contains(listener))
		{
			listeners.remove(listener);
		}
	}

	private Vector<ClientListListener> getListenersCopy()
	{
		return (Vector<ClientListListener>) listeners.clone();
	}

	/**
	 * @return list of descriptors for all clients within current group
	 * @deprecated to be removed
	 */
	@Deprecated
	public Vector<ClientData> getAllClients() {
        return getAllClients(connector.getGroupId(), false);
    }
	
	/**
	 * @param withBuddies
	 *            include all buddy IDs even though the current group does not
	 *            contain them.
	 * @return list of descriptors for all clients within current group
	 * @deprecated to be removed
	 */
	@Deprecated
	public Vector<ClientData> getAllClients(final boolean withBuddies) {
		return getAllClients(connector.getGroupId(), withBuddies);
	}
	
	/**
	 * @param groupId
	 *            the group id, -1 for all groups
	 * @param withBuddies
	 *            include all buddy IDs even though the required group does not
	 *            contain them.
	 * @return list of descriptors for all clients within given group, or all
	 *         groups for -1
	 */
	public Vector<ClientData> getAllClients(int groupId, final boolean withBuddies) {
		final Vector<ClientData> allClients = new Vector<ClientData>();
		// For -1, the lists of all groups are concatenated and session members appended. A client
		// in several groups appears once per group.
		if (groupId < 0) {
			for (Integer id : new HashSet<Integer>(groupMembers.keySet())) {
				allClients.addAll(getAllClients(id.intValue(), withBuddies));
			}
			for (Integer id : new HashSet<Integer>(sessionMemberIds)) {
				allClients.add(getClientData(id));
			}
		} else {
			final Set<Integer> members = groupMembers.get(groupId);
			if (members != null) {
	            final Set<Integer> safeSet;
	            synchronized (groupMembers) {
	                safeSet = new HashSet<Integer>(members);
	            }
				for (Iterator<Integer> loop = safeSet.iterator(); loop.hasNext();) {
				    ClientData cd = clientsById.get(loop.next());
				    if (cd != null)
				        allClients.add(cd);
				}
				// Logged when a member id has no client data; the size is re-read from the live
				// set.
				if (groupMembers.get(groupId).size() != allClients.size())
				    {
				    log.warn("inconsistent group member list detected for group " + groupId);
				    }
			}
			// A buddy is added only if not already listed and it belongs to the group by known
			// groups or by its current group.
			if (withBuddies) {
                if (buddyIds != null) {
                    final Set<Integer> safeSet;
                    synchronized (groupMembers) {
                        safeSet = new HashSet<Integer>(buddyIds);
                    }
                    for (Iterator<Integer> loop = safeSet.iterator(); loop.hasNext();) {
                        ClientData cd = this.clientsById.get(loop.next());
                        if ((cd != null)
                                && (allClients.contains(cd) == false)
                                && (cd.getKnownGroups().contains(Integer.valueOf(groupId)) 
                                || (cd.getDescriptor().currentGroupId == groupId))) {
                            allClients.add(cd);
                        }
                    }
                }
            }
		}
		try {
		    // On failure, the list is returned unsorted.
		    Collections.sort(allClients, clientComparator );
		} catch (Exception x) {
		    log.warn("Could not sort result list", x);
		}
		return allClients;
	}

	/**
	 * Sets the data object to indicate it's current session assignment.
	 * 
	 * @param cd
	 *            the client data
	 * @param sc
	 *            the session controller
	 */
	public void setCalling(ClientData cd, SessionController sc) {
	    cd.setCalling(sc);
		synchronized (changedClients) {
			if (!changedClients.contains(cd)) changedClients.add(cd);			
		}
	}
	
    /**
     * Sets the data object to indicate it's current session assignment.
     * 
     * @param userId
     *            the ID of the client involved
     * @param sc
     *            the session controller
     */
    public void setCalling(int userId, SessionController sc) {
        ClientData cd = getClientData(userId);
        if (cd == null) return;
        setCalling(cd, sc);
    }

	/** 
	 * Sets the data object to indicate it's current session status.
	 * 
	 * @param userId
	 * @param speaking
	 */
	
	public void setSpeaking(int userId, boolean speaking) {
        ClientData cd = getClientData(userId);
        if (cd == null) return;
	    ClientDescriptor cdesc = cd.getDescriptor();
	    if (cdesc != null) {
            // Entering speaking saves the previous status; leaving restores it if one was saved.
            if (speaking && cdesc.currentStatusId != StatusDescriptor.STATUS_SPEAKING.statusId) {
                savedStatuses.put(userId, cdesc.currentStatusId);
                cdesc.currentStatusId = StatusDescriptor.STATUS_SPEAKING.statusId;
            } else {
                Integer backupStatus = savedStatuses.remove(userId);
                if (backupStatus != null) {
                    cdesc.currentStatusId = backupStatus.intValue();
                }
            }
        }
		synchronized (changedClients) {
			if (!changedClients.contains(cd)) changedClients.add(cd);
		}
	}
	

	public void searchUsers(String query, boolean exactEmailOrPhone,
			final SearchUserCallback callback) {

		PTTSearchUserRequest req = new PTTSearchUserRequest(query,
				exactEmailOrPhone);

		connector.sendRequest(req, new PTTResponseCallback()
		{
			@Override
			public void onResponseReceived(PTTPacket tmp)
			{
				PTTSearchUserResponse response = (PTTSearchUserResponse) tmp;
				
				// knownUserIds serializes search responses. The table is cleared and rebuilt, and
				// the callback runs while the lock is held.
				synchronized (knownUserIds)
				{
					searchResults.clear();
					for (SearchUserResultDescriptor res : response.getResultsArray())
					{
						searchResults.put(res.client.userId, new ClientData(res.client,
							res.getPosition()));
					}
					
					Vector<ClientData> result = new Vector<ClientData>( searchResults.values() );
					
					Collections.sort(result, clientComparator);
				
					if (callback != null)
					{
						callback.onResult(result);
					}
				}
			}

			@Override
			public void onRequestFailed(int requestId, int errorCode, String errorMessage) {
				log.debug("search user failed: " + errorCode + " - " + errorMessage); 
				if (callback != null) {
					callback.onRequestFailed(requestId, errorCode, errorMessage);
				}
			}
		});
	}

	/**
	 * Searches in group by string.
	 * 
	 * @param groupId
	 *            the group id
	 * @param pattern
	 *            the search string
	 * @return list of clients matching the search string
	 */
	public Vector<ClientData> localSearch(String pattern, int groupId) {
		Vector<ClientData> all = getAllClients(groupId, true);
		Vector<ClientData> result = new Vector<ClientData>();

		if (pattern != null && !pattern.isEmpty() && all != null) {
			for (Iterator<ClientData> loop = all.iterator(); loop.hasNext();) {
				ClientData cd = loop.next();

				// Case-insensitive substring match on alias or username. A null or empty pattern
				// returns the full group list.
				if (cd.getAlias().toLowerCase().contains(pattern.toLowerCase())
						|| cd.getUsername().toLowerCase()
								.contains(pattern.toLowerCase())) {

					result.add(cd);
				}
			}
		} else {
		    result = all;
        }
		
        try {
            Collections.sort(result, clientComparator );
        } catch (Exception x) {
            log.warn("Could not sort result list", x);
        }
        return result;
	}

	/**
	 * Sends a user-request packet and updates contact data with information
	 * found in its user-response packet.
	 * 
	 * @param userId
	 *            user's id
	 */
	public void requestBuddyUpdate(final int userId) {
		PTTUserRequest packet = new PTTUserRequest();
		packet.setUserId(userId);

		connector.sendRequest(packet, new PTTResponseCallback() {
			@Override
			public void onResponseReceived(PTTPacket p) {
				handleUserResponse((PTTUserResponse) p);
			}

			@Override
			public void onRequestFailed(int requestId, int errorCode, String errorMessage) {
				log.debug("user request failed");
                // A failed request sets group 0 and status -1 but queues no change event.
                final ClientData cd = getClientData(userId);
                if (cd != null) {
                    cd.getDescriptor().currentGroupId = 0;
                    cd.getDescriptor().currentStatusId = -1;
                }
			}
		});
	}

	/**
	 * Sends a user-request packet for all of current group's contacts.
	 */
	public void requestBuddyUpdates() {
		final Iterator<Integer> loop = buddyIds.iterator();
		synchronized (groupMembers) {
			while (loop.hasNext()) {
				try {
                    Integer id = loop.next();
                    if (id != null) requestBuddyUpdate(id.intValue());
                } catch (Exception x) {
                    // just keep trying for others...
				}
			}
		}
	}

	/**
	 * Handles a user response packet by updating the user's data or removing
	 * the user from the contacts.
	 * 
	 * @param p
	 *            PTTUserResponse packet
	 */
	private void handleUserResponse(PTTUserResponse p) {
		// An empty username removes the user from the buddies and reports it removed. Customer id
		// 0 only sets status 0. Anything else is applied as a user-changed update.
		ClientDescriptor u = p.getUser();
		if (u != null) {
			final ClientData cd = getClientData(u.userId);
			if (cd != null) {
				if ((cd.getDescriptor() != null)) {
				    if ((u.username == null) || (u.username.isEmpty())) {
	                    removeBuddy(cd.getUserId());
	                    synchronized (removedClients) {
	                        if (!removedClients.contains(cd)) {
	                            removedClients.add(cd);
	                        }
	                    }
	                } else if (u.customerId == 0) {
						cd.getDescriptor().currentStatusId = 0;
					} else {
						updateUser(u);
					}
				}
			}
		}
	}
	/**
	 * Adds client data to current list and sends a user-request packet to the
	 * server.
	 * 
	 * @param cd
	 *            the client data.
	 */
	public void addBuddy(ClientData cd) {
		// Rejects null, own descriptor and existing buddies. The client is stored, refreshed from
		// the server and the list is persisted.
		if ((cd != null)
				&& (cd.getDescriptor().equals(connector.getClientDescriptor()) == false)
				&& (buddyIds.contains(Integer.valueOf(cd.getUserId())) == false)) {
			synchronized (groupMembers) {
				this.clientsById.put(cd.getUserId(), cd);
				buddyIds.add(Integer.valueOf(cd.getUserId()));
			}
			requestBuddyUpdate(cd.getUserId());
			saveBuddyList();
		}
	}

	/**
	 * @param cid
	 * @return true - if cid is member of contacts list
	 */
	public boolean isBuddy(int cid) {
		return buddyIds.contains(cid);
	}

	/**
	 * @param cid 
	 * @return a contact's descriptor, null if cid is not a contact
	 * @deprecated Use getClientData instead.
	 */
	@Deprecated
	public ClientData getBuddy(int cid) {
		return this.isBuddy(cid) ? clientsById.get(cid) : null;
	}

    /**
     * @param cid
     *            the client id
     * @return descriptor for client with id cid
     */
    @Deprecated
    public ClientData getContactData(int cid) {
        return getClientData(cid);
    }

	/**
	 * Removes clients from contact list and writes result back to storage.
	 * 
	 * @param data
	 *            client data to remove.
	 */
	public void removeBuddy(ClientData data) {
		if (data!=null) {
			removeBuddy(data.getUserId());
		}
	}

	/**
	 * Removes clients from contact list and writes result back to storage.
	 * 
	 * @param userId
	 *            id of the client to remove.
	 */
	public void removeBuddy(int userId) {
        synchronized (groupMembers) {
            // The client stays in clientsById; only its buddy mark is removed.
            buddyIds.remove(userId);
        }
		saveBuddyList();
	}

	/**
	 * Checks store for newer version and clears older ones
	 */
	private synchronized void initStore() {
		// Only "2.4.0" objects flagged favorite or buddy are kept. If several buddy objects exist,
		// the last one enumerated is used. Any object with another version wipes the whole store
		// and calls onStoreReset.
		store = connector.getStore("user.contacts");
		StoredObject temp;
		final Enumeration<StoredObject> storedObjects = store.listAll().elements();
		while (storedObjects.hasMoreElements()) {
			temp = storedObjects.nextElement();
			if (temp.hasParam("version") && temp.getTextValue("version").equals("2.4.0")) {
				log.debug("loaded contact object from store: " + temp.getParamNames().toString());
				if (temp.hasParam("favorite") && temp.getTextValue("favorite").equals("true")) {
					continue;
				} else if (temp.hasParam("buddy") && temp.getTextValue("buddy").equals("true")) {
					buddyStoreObject = temp;
					continue;
				}
			} else {
				// all stored buddies are not recognized, delete them
				store.deleteAll();
				connector.onStoreReset();
			}
			// not our object at all
			try {
				log.debug("remove object from store: " + temp.getParamNames().toString());
				temp.deleteObject();
			} catch (Exception x) {
				log.warn("can't delete object " + temp + " Exception " + x);
			}
		}
	}

	/**
	 * @return list of all contacts belonging to the current user
	 */
	public Vector<ClientData> getBuddyList() {
		final Vector<ClientData> result = new Vector<ClientData>();
		Iterator<Integer> loop = buddyIds.iterator();

        try {
            synchronized (groupMembers) {
                while (loop.hasNext()) {
                    result.add(clientsById.get(loop.next()));
                }
            }
            Collections.sort(result, clientComparator );
        } catch (Exception x) {
            log.warn("Could not sort result list", x);
        }
        return result;
	}

	/**
	 * Loads known contacts from storage.
	 */
	private void loadBuddyList() {
		if (buddyStoreObject != null) {
			try {
				// "count" is the number of parts, one serialized client each, numbered from 0 as
				// saveBuddyList writes them. A missing part resets the list and rewrites the
				// store.
				int noBuds = Integer.parseInt(buddyStoreObject.getTextValue("count"));
				synchronized (groupMembers) {
					for (int i = 0; i < noBuds; i++) {
						InputStream is = buddyStoreObject.getPart(i);
						if (is == null) {
							log.warn("Inconsistent contact data read from store. resetting.");
							buddyIds.clear();
							buddyStoreObject = null;
							saveBuddyList();
							break;
						}
						final ClientData data = new ClientData(is);
						// An entry equal to own descriptor ends loading; later entries are not
						// read.
						if (data.getDescriptor().equals(connector.getClientDescriptor())) return;
						buddyIds.add(Integer.valueOf(data.getUserId()));
						// A buddy not yet known starts with unknown status in group 0, and after 1
						// s is applied as an update and refreshed from the server.
						if (clientsById.containsKey(data.getUserId()) == false) {
							data.updateStatus(StatusDescriptor.STATUS_UNKNOWN.statusId);
							data.getDescriptor().currentGroupId = 0;
							// update and request the contact's data after a short delay
							Timer timer = new Timer();
							timer.schedule(new TimerTask() {

								@Override
								public void run() {
									updateUser(data.getDescriptor());
									requestBuddyUpdate(data.getUserId());
								}

							}, 1000);
							
						}
						is.close();
					}
				}
			} catch (Exception e) {
				log.warn("cannot read contact storage", e);
				buddyStoreObject = null;
			}
		}
	}

	/**
	 * Writes contact list to storage.
	 */
	synchronized void saveBuddyList() {
		// The old object is deleted before the new one is written. The version must match the
		// check in initStore or the list is discarded at the next start. Any failure leaves
		// buddyStoreObject null.
		final Vector<ClientData> current = getBuddyList();
		log.debug("saving " + current.size() + " contact(s)");
		if (buddyStoreObject != null) {
			try {
				buddyStoreObject.deleteObject();
				buddyStoreObject = null;
			} catch (Exception e) {
				log.warn("can't delete buddy store, exception " + e);
				buddyStoreObject = null;
			}
		}
		buddyStoreObject = store.newObject();
		buddyStoreObject.setTextValue("count", current.size() + "");
		buddyStoreObject.setTextValue("favorite", "false");
		buddyStoreObject.setTextValue("buddy", "true");
		buddyStoreObject.setTextValue("version", "2.4.0");
		OutputStream os;
		try {
			int count = 0;
			for (final ClientData position : current) {
				os = buddyStoreObject.addPart(count);
				position.serializeTo(os);
				os.close();
				count++;
			}
			buddyStoreObject.saveObject();
		} catch (final Throwable x) {
			log.warn("save contacts", x);
			buddyStoreObject = null;
		}
	}

	/**
	 * @param cid
	 * @return whether a client is currently known
	 */
	public boolean contains(int cid) {
		return clientsById.containsKey(Integer.valueOf(cid));
	}

	/**
	 * @param cid
	 * @return whether cid is currently selected for a call
	 */
	public boolean containedInSelection(int cid) {
		return selectedContactIds.contains(Integer.valueOf(cid));
	}

	/**
	 * Adds client to list of selected contacts.
	 * 
	 * @param cid
	 */
	public void addContactToSelection(int cid) {
		if (selectedContactIds.contains(Integer.valueOf(cid))) {
			return;
		} else {
			selectedContactIds.add(Integer.valueOf(cid));
		}
	}

	/**
	 * @param addMe
	 *            whether current client should be included
	 * @return list of all selected contacts, optionally inluding self
	 */
	public int[] getSelectedContacts(boolean addMe) {
		final ArrayList<Integer> ids = new ArrayList<Integer>(selectedContactIds);
		if (selfData == null) {
			log.error("cannot add myself, myself is null");
		} else {
			// Self is appended only to the returned array, not to the kept selection.
			if (addMe) ids.add(selfData.getUserId());
		}

		Integer input[] = ids.toArray(new Integer[0]);
		int result[] = new int[input.length];
		for (int i = 0; i < input.length; i++)
			result[i] = input[i];
		return result;
	}

	/**
	 * Removes contact from selection.
	 * 
	 * @param cid
	 */
	public void removeContactFromSelection(int cid) {
		if (selectedContactIds.contains(Integer.valueOf(cid))) {
			selectedContactIds.remove(Integer.valueOf(cid));
		}
	}

	/**
	 * Clears user selection.
	 */
	public void clearContactSelection() {
		selectedContactIds.clear();
	}

	/**
	 * Applies a client's descriptor obtained out of band, either to own data
	 * or as a user-changed update for another client.
	 * 
	 * @param newData
	 *            the client's descriptor
	 * @see PTTUserChanged#setClientDescriptor(ClientDescriptor)
	 */
	public void updateUser(ClientDescriptor newData) {
		if (newData == null) return;
		
		// Own descriptor goes to updateSelf. Others are applied as a user-changed packet
		// referencing the descriptor's customer and current group.
		if (newData.equals(connector.getClientDescriptor())) {
			updateSelf();
		} else {
			final PTTUserChanged p = new PTTUserChanged();
			p.setClientDescriptor(newData);
			p.setReferencedGroup(newData.customerId, newData.currentGroupId);
			handleUserChanged(p);
		}
	}

	public boolean isSessionMember(int cid) {
		return sessionMemberIds.contains(cid);
	}

	/**
	 * Self is ignored, and the descriptor is applied on every call. A server refresh is requested
	 * only for a non-buddy known in exactly one group whose current group is not active.
	 */
	public void addSessionMember(ClientDescriptor member) {
		if (member != null
				&& !member.equals(connector.getClientDescriptor())) {
			updateUser(member);
			if (!isSessionMember(member.userId)) {

				ClientData userData = getClientData(member.userId);
				if (userData != null
						&& userData.getKnownGroups().size() == 1
						&& !connector.getGroupListController()
								.isActiveGroup(member.currentGroupId)) {

					if (!isBuddy(member.userId)
							&& !isSessionMember(member.userId)) {
						requestBuddyUpdate(member.userId);
					}
				}

				// Session membership keeps the client from being dropped by removeGroupMember.
				sessionMemberIds.add(member.userId);
			}
		}
	}
}
