/*
 * Tracks one session's state for the local client and for each member, starting from a session
 * request. The constructor rejects the session, auto-accepts it or sets it ringing. setState
 * checks each transition, sends a PTTSessionResponse where needed, and on a closing code removes
 * the session and tells listeners once. Incoming notifications update targets and memberStates and
 * queue changes in changedStates. A 250 ms timer task drains that queue and calls
 * onMembersChanged.
 */
package de.zaldevex.telco.voip.api.calls;

import com.elvirix.obfuscated.Constants;
import com.elvirix.obfuscated.LocaleManager;

import de.zaldevex.telco.voip.api.PTTConnection;
import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.clients.ClientListListener;
import de.zaldevex.telco.voip.api.groups.UpdateGroupCallback;
import de.zaldevex.telco.voip.protocol.PTTGroupTypeConstants;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionModify;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionResponse;

import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SessionController implements ClientListListener {

	public static final int STATE_INITIALIZING = 0;
	public static final int STATE_RINGING = 1;
	public static final int STATE_ACCEPTED = 2;
	public static final int STATE_SOS_TRANSMIT = 3;
	public static final int STATE_UPDATE = 9;
	public static final int STATE_CLOSED = 10;

	static final Log log = LogFactory.getLog(SessionController.class);
	private CallController callController;
	private Vector<SessionControllerListener> listeners = new Vector<SessionControllerListener>();
	private Hashtable<Integer /* userId */, ClientDescriptor> targets = new Hashtable<Integer, ClientDescriptor>();

	private PTTConnection connection;
	private Hashtable<Integer /* userId */, Integer /* state */> memberStates = new Hashtable<Integer, Integer>();
	private boolean callStarted = false;
	int sessionId;
	int currentState = STATE_INITIALIZING;
	private boolean accepted;
	private boolean responded = false;
	final HashMap<Integer, Integer> changedStates = new HashMap<Integer, Integer>();
	private PlaybackController playbackController;
	private PTTSessionRequest sessionRequest;
	private int type;
	private ClientData originator;
	private int lastNotification;
	private boolean completionNotified = false;

	/**
	 * Throws IllegalArgumentException for a negative session id. Either the originator argument or
	 * the request's originator must be non-null, because the originator's descriptor is read right
	 * after they are resolved.
	 */
	public SessionController(CallController controller,
			PTTSessionRequest sessionRequest, ClientData originator)
			throws IOException {
		this.callController = controller;
		this.sessionRequest = sessionRequest;
		sessionId = sessionRequest.getSessionId();
		type = sessionRequest.getType();

		log.debug("SessionController created");

		if (sessionId < 0) {
			throw new IllegalArgumentException();
		}

		playbackController = new PlaybackController(callController, 3);

		this.originator = originator;
		this.connection = callController.getConnector().getConnection();

		if (originator == null && sessionRequest.getOriginator() != null) {
			this.originator = new ClientData(sessionRequest.getOriginator());
		}

		// Only a remote originator is added here; the local client enters targets through
		// acceptSession.
		if (!this.originator.getDescriptor().equals(
				controller.getConnector().getClientDescriptor())) {
			targets.put(this.originator.getUserId(), sessionRequest
					.getOriginator());
		}

		// Rejects with response code 11 when the controller cannot take a session; otherwise it
		// either auto-accepts or rings.
		if (callController != null && !callController.isAvailableForSession())
			rejectSession(11);
		else if (!tryAutoAccept())
			setRinging();

		// The poll task first runs 250 ms after construction and then every 250 ms, until it
		// cancels itself once the state reaches STATE_CLOSED or beyond.
		callController.callControlTimer.schedule(createPollTask(), 250, 250);

	}

	/**
	 * Accepts and returns true for a session this client started. A foreign session is accepted
	 * only if the request asks for auto-accept, no other session is active, and any outgoing
	 * call's recorder is off.
	 */
	private boolean tryAutoAccept() throws IOException {
		if (originator != null && originator.getDescriptor().equals(callController.getConnector().getClientDescriptor())) {
			acceptSession(); // session originated by this client
			return true;
		} else if (!sessionRequest.isAutoAccept()) {
			return false;
		} else if (callController.hasActiveSession()) { // don't accept autoaccept
															// session if another
															// session is running
			return false;
		} else if (callController.getOutgoingCall() != null
				&& callController.getOutgoingCall().isRecorderActive()) {
			return false;
		} else {
			acceptSession();
			return true;
		}
	}

	/**
	 * Changes the local session state and reports it to the server where required.
	 */
	protected synchronized void setState(int newState)
			throws IllegalStateException {

		final boolean update;

		// Allowed moves: RINGING only from INITIALIZING; ACCEPTED from INITIALIZING or RINGING;
		// SOS_TRANSMIT only from ACCEPTED; 4 only from SOS_TRANSMIT. Codes 10 to 16 close from any
		// state. 17 keeps the current state. Any other value throws.
		switch (newState) {
		case STATE_INITIALIZING:
			throw new IllegalStateException(
					"cannot set STATE_INITIALIZING manually!");
		case STATE_RINGING:
			if (currentState != STATE_INITIALIZING)
				throw new IllegalStateException("cannot change call state from: " + currentState + " to " + newState);
			// Failures while registering the ringing session are ignored, so the state change
			// still happens.
			try {
				playbackController.getController().addRingingSession(this);
			} catch (Exception e) {
			}
			update = true;
			break;
		case STATE_ACCEPTED:
			if (currentState > STATE_RINGING)
				throw new IllegalStateException("cannot change call state from: " + currentState + " to " + newState);
			accepted = true;
			update = true;
			break;
		case STATE_SOS_TRANSMIT:
			if (currentState != STATE_ACCEPTED)
				throw new IllegalStateException("cannot change call state from: " + currentState + " to " + newState);
			if (!isSosSession()) {
				throw new IllegalStateException("remote start call only allowed for sos session");
			}
			// Starting the SOS call is local only, so nothing is sent to the server.
			startCall();
			update = false;
			break;
		// Stops the SOS transmission and stores the state as ACCEPTED rather than 4, so a later 3
		// can start it again.
		case 4:
			if (currentState != STATE_SOS_TRANSMIT)
				throw new IllegalStateException("cannot change call state from: " + currentState + " to " + newState);
			if (!isSosSession()) {
				throw new IllegalStateException("remote stop call only allowed for sos session");
			}
			stopCall();
			newState = STATE_ACCEPTED;
			update = false;
			break;
		case STATE_CLOSED:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
			// The response is sent only on the first close. A second closing code just overwrites
			// currentState without sending anything.
			update = currentState < STATE_CLOSED;

			break;
		// Nothing is sent, but the tail below still runs: the own memberStates entry is refreshed
		// and ringing stops if the state is past RINGING.
		case 17:
			newState = currentState;
			update = false;
			break;
		default:
			throw new IllegalStateException(
					"Trying to set unknown session state newState " + newState);
		}

		if (update) {
			PTTSessionResponse response = new PTTSessionResponse(sessionId,
					newState);

			try {
				connection.sendPacket(response);
			} catch (IOException e) {
				// we are not connected anymore
				newState = 14;
			}

			if (newState >= STATE_CLOSED) {
				callController.removeSession(this);
				notifyCompleted();
			}

		}

		currentState = newState;

		// Runs after every change, so ringing stops for accepted, SOS and closed states alike.
		if (currentState > STATE_RINGING) {
			// stop ringing
			try {
				playbackController.getController().removeRingingSession(this);
			} catch (Exception e) {
			}
		}

		// Keeps the local user's memberStates entry equal to currentState, so isReady and
		// hasRingingClient see it.
		memberStates
				.put(callController.getConnector().getUserId(), currentState);

	}

	public void onSessionNotification(PTTSessionNotification notification) {
				
		log.debug("Session notification: " + notification.getUserId() + ": "
				+ notification.getNotification());
		
		// Records only notifications about this connection's client id; isMissed reads the value.
		if(notification.getUserId() == connection.getClientId()){
			this.lastNotification = notification.getNotification();
		}
		

		ClientDescriptor clientDescriptor = null;
		// With flag 1 the descriptor comes in the packet. Otherwise it comes from targets, then
		// from the client list, and if neither has it, a minimal descriptor is built from the user
		// id and customer id.
		if (notification.hasFlag(1))
			clientDescriptor = notification.getClientDescriptor();
		else {
			clientDescriptor = targets.get(notification.getUserId());
			if(clientDescriptor == null && callController != null){
				ClientData findClient = callController.findClient(notification.getUserId());
				if(findClient != null) clientDescriptor = (findClient).getDescriptor();
				else {
					clientDescriptor = new ClientDescriptor(notification.getUserId(), callController.getConnector().getCustomerId());
				}
				
			}
				
			
		}
		if (clientDescriptor != null)
			targets.put(notification.getUserId(), clientDescriptor);

		int newState = notification.getNotification();

		if (notification.getUserId() == callController.getConnector()
				.getUserId()) {
			// Notifications about the local user are checked by setState and may throw
			// IllegalStateException out of this method. The notification is then rewritten with
			// the resulting state, so 4 becomes 2 and 17 becomes the unchanged current state.
			setState(newState);
			notification.setNotification(currentState);
			
		} else {
			memberStates.put(notification.getUserId(), newState);
		}

		fireOnClientStateChanged(notification, clientDescriptor);
		

		if (isCompleted()) {

			// Stops the outgoing call only if this controller started it. For non-SOS sessions the
			// state is then set to 12; since currentState is already 10 or more, nothing is sent.
			stopCall(); 
			if (!isSosSession())
				setLeftState();
			
			// Completion listeners run only once, even when setState already notified them.
			notifyCompleted();

		}
	}

	/**
	 * Session is ready to send
	 */
	public boolean isReady() {

		// Counts members in states 2 to 9 and counts the local client separately when it is not in
		// targets. Example: local accepted (2) plus one remote accepted gives 2, which is more
		// than 1, so the session is ready.
		int active = 0;
		boolean user = false;
		for (ClientDescriptor member : getTargetList()) {

			if (callController.getConnector().getUserId() == member.userId)
				user = true;

			Integer statusObj = memberStates.get(member.userId);
			int status = statusObj == null ? 0 : statusObj;
			if (isActiveState(status)) {
				active++;
			}
		}

		if (!user && isActive()) {
			active++;
		}

		return active > 1;
	}

	private boolean isActiveState(int status) {
		// Covers ACCEPTED, SOS_TRANSMIT, 4, UPDATE and the other codes below 10.
		return status > STATE_RINGING && status < STATE_CLOSED;
	}

	public boolean isActive() {
		return isActiveState(currentState);
	}

	public int getSessionId() {
		return sessionId;
	}

	public int getOriginatorId() {
		return originator.getDescriptor().userId;
	}
	
	public ClientData getOriginator() {
		return originator;
	}

	public int getType() {
		return type;
	}

	public boolean isSosSession() {
		return this.type == PTTSessionRequest.TYPE_SOS_SESSION;
	}

	public boolean startCall() {
		return startCall(null);
	}

	public boolean startCall(String message) {
		// Setting responded here keeps isMissed false for auto-accept sessions once a call has
		// been started.
		this.callStarted = true;
		this.responded = true;
		return callController.startCall(3, -1,
				sessionId, message);
				
	}

	public void stopCall() {
		// Assumes an outgoing call exists whenever this controller started one.
		if (callStarted)
			callController.getOutgoingCall().stopCall();
	}

	public void leaveSession() {
		setLeftState();
		callController.removeUnhandledSession(sessionId);
	}

	/**
	 * Logs an illegal transition instead of throwing, so completion handling continues.
	 */
	private void setLeftState() {
		try {
			setState(12);
		} catch (IllegalStateException e) {
			log.error("can't set session state", e);
		}
	}

	public void rejectSession(int responseCode) {
		// The code goes through setState's switch: 10 to 16 close the session, and unknown values
		// throw IllegalStateException.
		setState(responseCode);
	}

	public void setRinging() {
		// The guard makes repeated ring requests harmless, but ringing after acceptance still
		// throws.
		if (currentState != STATE_RINGING)
			setState(STATE_RINGING);
	}

	public boolean isRinging() {
		return currentState == STATE_RINGING;
	}

	public void acceptSession() throws IOException {
		if (currentState != STATE_ACCEPTED)
			setState(STATE_ACCEPTED);
		// Runs even when the session was already accepted, putting the local descriptor into
		// targets again.
		targets.put(callController.getConnector().getClientDescriptor().userId,
				callController.getConnector().getClientDescriptor());
	}

	public boolean isCompleted() {
		return currentState >= STATE_CLOSED;
	}

	public void addListener(SessionControllerListener listener) {
		if (listener != null && !listeners.contains(listener))
			listeners.addElement(listener);
	}

	public void removeListener(SessionControllerListener listener) {
		listeners.remove(listener);
	}

	public boolean hasRingingClient() {
		// Scans every member state, including the local user's entry.
		for (Enumeration clientStates = memberStates.elements(); clientStates
				.hasMoreElements();) {
			int state = (Integer) clientStates.nextElement();
			if (state == STATE_RINGING) {
				return true;
			}
		}
		return false;
	}

	public boolean hasReadyClient() {
		for (Enumeration clientStates = memberStates.elements(); clientStates
				.hasMoreElements();) {
			int state = (Integer) clientStates.nextElement();
			if (isActiveState(state)) {
				return true;
			}
		}
		return false;
	}

	public void fireOnClientStateChanged(PTTSessionNotification notification,
			ClientDescriptor clientDescriptor) {
		// The latest notification per user overwrites earlier ones until the poll task drains the
		// map. A null descriptor fails here, and the failure is logged rather than thrown.
		try {
			synchronized (changedStates) {
				changedStates.put(clientDescriptor.userId, notification
						.getNotification());
			}
		} catch (Exception e) {
			log.error("could not fireOnClientStateChanged", e);
		}
	}

	private TimerTask createPollTask() {
		return new TimerTask() {
			public void run() {
				try {
					
					if(currentState >= STATE_CLOSED){
						// cancel only stops later runs, so this run still drains the final
						// changes.
						cancel();
					}

					final HashMap<Integer, Integer> copy;
					// Cloning and clearing under the lock lets listeners run without holding it
					// while new changes keep being queued.
					synchronized (changedStates) {
						copy = (HashMap<Integer, Integer>) changedStates
								.clone();
						changedStates.clear();
					}

					if (copy.size() < 1)
						return;

					log.debug(copy.size() + " changed session member(s) in session "+sessionId);

					for (SessionControllerListener listener : copyListeners())
						listener.onMembersChanged();

				} catch (Exception e) {
					log.warn("failed to onMembersChanged", e);
				}
			}

		};
	}

	/**
	 * A copy lets listeners add or remove themselves during a callback.
	 */
	final Vector<SessionControllerListener> copyListeners() {
		return new Vector<SessionControllerListener>(listeners);
	}

	private void notifyCompleted() {
		// Only the flag is set under the lock; listeners are called outside it, so the first
		// caller delivers the single notification.
		synchronized (this) {
			if (completionNotified)
				return;
			completionNotified = true;
		}
		for (SessionControllerListener listener : copyListeners()) {
			listener.onSessionCompleted();
		}
	}

	public Collection<ClientDescriptor> getTargetList() {
		// Returns a snapshot, so callers may iterate while notifications change targets.
		return new Vector<ClientDescriptor>(targets.values());
	}

	public String getTargets() {
		return getTargets(System.getProperty("line.separator"), true);
	}

	public String getTargets(String delim, boolean state) {

		StringBuilder result = new StringBuilder();
		// Iterates over a clone so that concurrent changes to targets do not disturb the
		// enumeration.
		final Hashtable<Integer, ClientDescriptor> clone = (Hashtable<Integer, ClientDescriptor>) targets
				.clone();
		Enumeration<ClientDescriptor> members = clone.elements();

		boolean first = true;
		while (members.hasMoreElements()) {
			ClientDescriptor member = members.nextElement();

			if (member == null)
				continue;

			if (first)
				first = false;
			else
				result.append(delim);
			result.append(member.alias);

			

			Integer statusObj = memberStates.get(member.userId);
			if (state && statusObj != null) {
				result.append(": ");
				
				/* the client status takes precedence when the client is on a call or online */
				ClientData findClient = callController.findClient(member.userId);
				// For client status 6 or 3 the client's status name, taken from index statusId+1,
				// is shown instead of the session state.
				if(findClient != null && (findClient.getStatusId() == 6 || findClient.getStatusId() == 3)){
					result.append(LocaleManager.getText(Constants.statusNames[findClient.getStatusId()+1]));
				}
				else {
					result.append(getStateString(statusObj));
				}

			}
		}

		// An empty targets table yields "Unknown".
		if (result.length() == 0)
			result.append("Unknown");

		return result.toString();
	}

	public static String getStateString(int id) {
		// Ids below 10 index sessionStates; other ids index sessionResponses from 10 on. For
		// example, 12 reads sessionResponses[2].
		if (id < 10) {
			return LocaleManager.getText(Constants.sessionStates[id]);
		}
		return LocaleManager
				.getText(Constants.sessionResponses[id - 10]);
	}

	public PlaybackController getPlaybackController() {
		return playbackController;
	}

	public boolean isAutoAccept() {
		return sessionRequest.isAutoAccept();
	}
	
	public boolean isEmptySession() {
		return sessionRequest.isEmptySession();
	}
	
	public String getTopic() {
		return sessionRequest.getTopic();
	}

	public int getLastNotification() {
		return this.lastNotification;
	}

	public void startSosCall() throws IOException {
		// Sends modify code 3, the value setState accepts as SOS_TRANSMIT, aimed at the
		// originator.
		PTTSessionModify packet = new PTTSessionModify(sessionId,
				3, getOriginatorId());
		connection.sendPacket(packet);
	}

	public void stopSosCall() throws IOException {
		// Sends modify code 4, the value setState turns back into ACCEPTED after stopping the SOS
		// call.
		PTTSessionModify packet = new PTTSessionModify(sessionId,
				4, getOriginatorId());
		connection.sendPacket(packet);
	}

	public boolean isSosCallActive() {
		// True only when the originator's recorded state is SOS_TRANSMIT and the request allows
		// remote calls.
		Integer state = memberStates.get(getOriginator().getUserId());
		return sessionRequest.isRemoteCallAllowed() && state != null && 
				state == STATE_SOS_TRANSMIT;
	}

	public void inviteUser(int userId) {
		PTTSessionModify packet = new PTTSessionModify(sessionId,
				0, userId);
		try {
			connection.sendPacket(packet);
		} catch (IOException e) {
			// A send failure closes the session with code 14. setState tries to send once more,
			// and that failure also ends in 14.
			setState(14);
		}
	}

	public void removeUser(int userId) {
		PTTSessionModify packet = new PTTSessionModify(sessionId,
				1, userId);
		try {
			connection.sendPacket(packet);
		} catch (IOException e) {
			// Same failure handling as inviteUser: the session closes with code 14.
			setState(14);
		}
	}

	@Override
	public void onClientAdded(Vector clients) {

	}

	@Override
	public void onClientRemoved(Vector clients) {
	}
	
	@Override
	public void onClientChanged(Vector clients) {
		if (clients != null) {
			for (Object object : clients) {
				if (object != null  && object instanceof ClientData) {
					ClientData client = (ClientData) object;
					// Queues STATE_UPDATE for each changed client, so the poll task fires
					// onMembersChanged; memberStates is not touched.
					fireOnClientStateChanged(new PTTSessionNotification(sessionId, client.getUserId(), SessionController.STATE_UPDATE), client.getDescriptor());
				}	
			}
		}
	}

	public void saveSession(String topic) {
		// The topic is stored on the request first because saveSession reads it through getTopic.
		sessionRequest.setTopic(topic);
		saveSession();
		
	}

	
	public void saveSession() {
		// Creates a local group named after the topic; the callback ignores both success and
		// failure.
		GroupDescriptor descriptor = new GroupDescriptor(0, 0, getTopic());
		descriptor.type = PTTGroupTypeConstants.GROUP_TYPE_LOCAL;
		callController.getConnector().getGroupListController().createNewGroup(descriptor, new UpdateGroupCallback() {
			
			@Override
			public void onUpdateGroupResponse(int responseStatus) {
			}
			
			@Override
			public void onRequestFailed(int requestId, int errorCode, String errorMessage) {
			}
		});
	}
	
	public boolean isMissed() {
		// Example: an auto-accept session with no call started whose last own notification is 12
		// is missed. Non-auto sessions are missed when they were never accepted.
		if (isAutoAccept()) {
			return !responded && lastNotification >= SessionController.STATE_CLOSED;
		} else {
			return !accepted && lastNotification >= SessionController.STATE_CLOSED;
		}
	}

	public boolean wasResponded() {
		return responded;
	}

	public boolean isRemoteCallAllowed() {
		return sessionRequest.isRemoteCallAllowed();
	}

	public boolean hasOutgoingCall(OutgoingCall call) {
		// A session id of -1 on the call never matches, even if this session's id were -1.
		return call != null && call.getSessionId() != -1 && call.getSessionId() == getSessionId();
	}

	public boolean isDuplexMode() {
		return sessionRequest.isDuplexMode();
	}

}
