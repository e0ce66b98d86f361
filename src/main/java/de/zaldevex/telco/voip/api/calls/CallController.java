/*
 * Routes push-to-talk call traffic for one connector: start-call, voice, stop, session and
 * interruption packets arrive through handlers registered in the constructor and are passed to the
 * on-methods here. Each accepted incoming call becomes an IncomingCallData kept in incomingCalls
 * under its call id. Voice packets feed it, and it ends either by a stop packet or by a timer task
 * that finds it inactive. Sessions move between the active sessions table and the unhandled table
 * as requests, notifications, modifications and disconnects arrive, and the playback controller is
 * muted or unmuted as sessions come and go. Outgoing calls go to a single OutgoingCall, and call
 * records are written to the "user.calls" store only while recording is on.
 */
package de.zaldevex.telco.voip.api.calls;

import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTConnector;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.api.PTTPacketHandler;
import de.zaldevex.telco.voip.api.PTTPropertyConstants;
import de.zaldevex.telco.voip.api.audio.AudioExporter;
import de.zaldevex.telco.voip.api.audio.CommonAudioFactory;
import de.zaldevex.telco.voip.api.audio.PTTAudioFactory;
import de.zaldevex.telco.voip.api.audio.SpeexExporter;
import de.zaldevex.telco.voip.api.audio.ToneGenerator;
import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.clients.ClientListController;
import de.zaldevex.telco.voip.api.storage.InMemoryObject;
import de.zaldevex.telco.voip.api.storage.ObjectStore;
import de.zaldevex.telco.voip.api.storage.StoredObject;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTCallInterrupted;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionCreate;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionModify;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTStartCallRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTStartCallResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTStopCall;
import de.zaldevex.telco.voip.protocol.packets.PTTVoiceData;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.CallDataTO;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UserTO;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Controls the incoming and outgoing calls and the sessions of a connector.
 */
public class CallController implements PTTPropertyConstants {
    private static final Log log = LogFactory.getLog(CallController.class);
    /**
     * Only while true do startCall, startIncomingCall and onSessionRequest create records in
     * store; it starts false, so recordCalls(true) must run before anything is recorded.
     */
    private boolean recording;
    /**
     * Incoming calls keyed by the Integer from allocateCallId, which is either a server call id or
     * a negative local id; startIncomingCall and startExport add entries, onStopCall removes them
     * and onDisconnected clears the table.
     */
    Hashtable incomingCalls = new Hashtable();
    /**
     * Sessions the client takes part in, keyed by session id; onSessionRequest adds sessions that
     * are not completed, while removeSession, removeSessionEntry and onDisconnected take them out.
     */
    private Hashtable sessions = new Hashtable();
    /**
     * Keyed by session id. Completed requests, removed sessions and, after a disconnect, every
     * former session land here until removeUnhandledSession takes them out.
     */
    private Hashtable unhandledSessions = new Hashtable(); 
    /**
     * CallControllerListener instances without duplicates, notified in insertion order.
     */
    private Vector listeners = new Vector();
    private PTTConnector connector;
    private ClientListController clientList;
    private PlaybackController playbackController;
    private OutgoingCall outgoingCall;
    /**
     * Export requests keyed by client call id; addRequestedExport, onStartCallRequest and
     * startExport each touch it only while holding a lock on this map.
     */
    private volatile HashMap<Integer, CallDataTO> requestedExports = new HashMap<Integer, CallDataTO>();

    /**
     * A single background thread runs every call timeout task, so a slow task delays the others.
     */
    public Timer callControlTimer = new Timer("CallControlTimer");
    /**
     * Record store for calls; it is null after recordCalls(false), which is why record creation is
     * guarded by the recording flag.
     */
    ObjectStore store;
    /**
     * When true, isAvailableForSession reports availability even while our own recorder is active.
     */
    private boolean receiveSessionsWhileRecording = false;
    /**
     * Filled through addRingingSession; getRingingSessions only hands out a copy.
     */
    private HashSet<SessionController> ringingSessions = new HashSet<SessionController>();
    /**
     * Creates call controller for connector
     * @param connector
     * @param clientList
     * @param historySize size of the call history
     */
    public CallController(PTTConnector connector, ClientListController clientList, int historySize) {
        this.connector = connector;
        this.clientList = clientList;

        connector.getStore("user.calls");
        // The PlaybackController gets this controller and the history size, and OutgoingCall
        // shares that same playback controller.
        playbackController = new PlaybackController(this, historySize);
        outgoingCall = new OutgoingCall(this.connector, playbackController);
        store = connector.getStore("user.calls");

        // Runs after playbackController and store are set, since it reads every record from store
        // and adds it to the playback history; records are loaded here even though recording is
        // still false.
        loadStoredCalls();
        
        // Each handler casts the packet to the class matching its protocol constant and hands it
        // to the matching method, so these methods run on whatever thread the connector uses to
        // deliver packets.
        connector.addPacketHandler(PTTProtocol.PTT_STARTCALL_REQUEST, new PTTPacketHandler() {

            public void processPacket(PTTPacket packet) throws IOException {
                onStartCallRequest((PTTStartCallRequest) packet);
            }
            
        });
        connector.addPacketHandler(PTTProtocol.PTT_CALL_FINISHED, new PTTPacketHandler() {

            public void processPacket(PTTPacket packet) throws IOException {
                onStopCall((PTTStopCall) packet);
            }
            
        });
        connector.addPacketHandler(PTTProtocol.PTT_VOICEDATA, new PTTPacketHandler() {

            public void processPacket(PTTPacket packet) throws IOException {
                onVoiceData((PTTVoiceData) packet);
            }
            
        });
        connector.addPacketHandler(PTTProtocol.PTT_STARTCALL_RESPONSE, new PTTPacketHandler() {

            public void processPacket(PTTPacket packet) throws IOException {
                onStartCallResponse((PTTStartCallResponse) packet);
            }
            
        });
        connector.addPacketHandler(PTTProtocol.PTT_CALL_INTERRUPTED, new PTTPacketHandler() {

            public void processPacket(PTTPacket packet) throws IOException {
                onCallInterrupted((PTTCallInterrupted) packet);
            }
            
        });
        connector.addPacketHandler(PTTProtocol.PTT_SESSION_REQUEST, new PTTPacketHandler() {
            
            public void processPacket(PTTPacket packet) throws IOException {
                onSessionRequest((PTTSessionRequest) packet);
            }
            
        });
        connector.addPacketHandler(PTTProtocol.PTT_SESSION_NOTIFICATION, new PTTPacketHandler() {
           
            public void processPacket(PTTPacket packet) throws IOException {
                onSessionNotification((PTTSessionNotification) packet);
            }
            
        });
        // Session modify goes to the private handleSessionModify, which only acts on removal.
        connector.addPacketHandler(PTTProtocol.PTT_SESSION_MODIFY, new PTTPacketHandler() {
            
            public void processPacket(PTTPacket packet) throws IOException {
                handleSessionModify((PTTSessionModify) packet);
            }
            
        });
        // Any disconnect, whether or not a connection existed, finishes all incoming calls and
        // parks all sessions through onDisconnected.
        connector.addConnectorListener(new PTTConnectorListener() {

            public void onPTTDisconnected(boolean wasConnected, int reason, String message, int otherClientId) {
                onDisconnected();
            }

        });
        connector.addConnectorListener(new PTTConnectorListener() {

            public void onAccountDataChanged(PTTConnectData pConnectionData, PTTLoginData pAccountData) {
                // When account or connection data change, every stored call record is deleted;
                // this is skipped while recording is off and store is null.
                if(store != null) store.deleteAll();
            }

        });
    }
    
    /**
     * A repeated value does nothing; turning recording on fetches the store again and reloads
     * stored calls into the history, while turning it off drops the store so no new records are
     * made.
     */
    public void recordCalls(boolean b) {
    	if (b == recording) return;
    	
    	recording = b;
    	if (b) {
    		store = connector.getStore("user.calls");
    		loadStoredCalls();
    	} else {
    		store = null; 
    	}
    }

    private void loadStoredCalls () {
    	// Records come from store.sortedListAll(true), and each is wrapped in an IncomingCallData
    	// attached to the playback controller, so the history is rebuilt in that order.
    	for (Object o : store.sortedListAll(true)) { 
            IncomingCallData cd = new IncomingCallData(playbackController, (StoredObject) o);
            playbackController.addCall(cd);
        }

    }
    
    public PTTConnector getConnector() {
        return connector;
    }
    
    /**
     * Returns whatever the client list holds for the id; startIncomingCall and onSessionRequest
     * both handle a null result.
     */
    public ClientData findClient(int userId) {
        return clientList.getClientData(userId);
    }
    
    /**
     * Gets DirectCallHistory.
     * @return
     */
    public IncomingCallHistory getDirectCallHistory() {
        return playbackController.getCallHistory();
    }
    
    public PlaybackController getStandaloneCalls() {
        return playbackController;
    }
        
    /**
     * Starts session call
     * @param type call type
     * @param sessionId target sessionId
     * @return true, if success
     */
    public boolean startSessionCall(int type, int sessionId) {
        return startSessionCall(type, sessionId, null);
    }

    public boolean startSessionCall(int type, int sessionId, String msg) {
        // Session calls pass -1 as group id, and the direct-call overload below passes -1 as
        // session id, so each of these entry points gives startCall one real target.
        return startCall(type, -1, sessionId, msg);
    }

    /**
     * Starts direct call
     * @param type
     * @param groupId
     * @return
     */
    public boolean startDirectCall(int type, int groupId) {
        return startDirectCall(type, groupId, null);
    }

    public boolean startDirectCall(int type, int groupId, String msg) {
        return startCall(type, groupId, -1, msg);
    }

    /**
     * Calls the group of the connector
     * @return
     */
    public boolean startGroupCall(String msg) {
        PTTConnector c = connector;
        // Sends call type 0 to the connector's current group, or to group -1 when there is no
        // connector.
        return startDirectCall(0, (c != null ? c.getGroupId() : -1), msg);
    }
    
    /**
     * Starts outgoing call
     * @param type
     * @param groupId
     * @param sessionId
     * @return
     */
    public boolean startCall(int type, int groupId, int sessionId, String message) {
        StoredObject o = null;
        // A record is made only while recording and for types below 4; o stays null if
        // store.newObject throws IllegalStateException, and the call still starts.
        if (recording && type < 4) {
	        try {
	        	o = store.newObject();
	    		// For the two broadcast types, a positive group id is stored under "group" and
	    		// also marked as the last used group.
	    		if (type == PTTStartCallRequest.TYPE_GROUP_BROADCAST || type == PTTStartCallRequest.TYPE_SESSION_BROADCAST) { 
	    			if (groupId > 0) {
	    				o.setIntValue("group", groupId);
	    				connector.getGroupListController().setLastUsageGroup(groupId);
	    			} 
	    		}
    		} catch (IllegalStateException e) {
    			log.error("call should be recorded, but store not started"); 
    		}
    	}

        // Before transmitting, the audio factory is muted unless the call counts as duplex. Only
        // session broadcasts look at their own session; every other type uses the current group.
        // Example: a group broadcast with ptt.sound.play.duplex false and a group whose
        // isAwesome() is false gets muted.
        if (!isDuplexCall(type == PTTStartCallRequest.TYPE_SESSION_BROADCAST ? sessionId : -1)) {
        	getAudioFactory().setMuted(true);
        }
        return outgoingCall.startCall(type, groupId, sessionId, message, o);
    }

    /**
     * Session id -1 selects the current group's isAwesome() value, and any other id selects the
     * duplex mode of that session if it exists. The property ptt.sound.play.duplex can turn duplex
     * on but never off. Without a connector or group list controller the answer is false.
     */
    private boolean isDuplexCall(int sessionId) {
        boolean duplexModeEnabled = false;
        Boolean isDuplex = false;
        if (getConnector() != null && getConnector().getGroupListController() != null) {
            if (sessionId == -1) {
                if (getConnector().getGroupListController().getCurrentMyGroup() != null
                        && getConnector().getGroupListController().getCurrentMyGroup().group != null) {
                    isDuplex = getConnector().getGroupListController().getCurrentMyGroup().group.isAwesome();
                }

            } else if (getSession(sessionId) != null) {
                isDuplex = getSession(sessionId).isDuplexMode();
            }

            // the default is false (duplex mode is disabled)
            duplexModeEnabled = (isDuplex) || getConnector().getBoolProperty("ptt.sound.play.duplex", false);
            return duplexModeEnabled;
        }
        return false;
    }

    public boolean startGroupCall() {
        return startGroupCall(null);
    }
    
    /**
     * Stops current call
     */
    public void stopCall() {
        outgoingCall.stopCall();
    }

    /**
     * Activates an existing session with the user or creates a new one.
     * @param type
     * @param userId
     * @param acceptedSession
     * @return
     */
    public boolean createSession(int type, int userId, boolean acceptedSession, String message) {
		// search if my sessions already contain the requested destination
		Enumeration keys = sessions.keys();
		// Looks for a session originated by the user, or for one we originated that lists the user
		// among its targets; sessions without an originator are skipped.
		SessionController existingSession = null;
		while (keys.hasMoreElements()) {
			Integer key = (Integer) keys.nextElement();
			SessionController session = (SessionController) sessions.get(key);
			if (session == null || session.getOriginator() == null)
				continue;
			// maybe we have already session with this client?
			if (session.getOriginatorId() == userId) {
				existingSession = session;
				// This break leaves the outer loop at once.
				break;
			}
			// maybe we have already session with this client in the same session
			if (session.getOriginatorId() == connector.getUserId()) {
				for (ClientDescriptor session2 : session.getTargetList()) {
					if (session2 != null && session2.userId == userId) {
						existingSession = session;
						// This break leaves only the inner target loop, so scanning goes on and a
						// later matching session replaces this one.
						break;
					}
				}
			}
		}

		// if session with this user already existed then stop requesting user
		// and just set it active
        if(existingSession != null) {
            // Reusing a session clears the user's calling state and accepts it, without sending a
            // new session create packet.
            clientList.setCalling(userId, null);
            setActiveSession(existingSession);
            return true;
        }

        // With no match, a single-user create follows, and the array overload turns it into the
        // user plus ourselves.
        return createSession(type, new int[] { userId }, acceptedSession, message);
    }

    public boolean createSession(int type, Integer[] objects, boolean acceptedSession, String message) {
		// Grows the array by one for each element and keeps the order; e.g. {4, 9} becomes
		// int[]{4, 9}.
		int[] ids = new int[] {};
        for (Integer user : objects) {
            ids = Arrays.copyOf(ids, ids.length+1);
			ids[ids.length-1] = user;
        }
        return createSession(type, ids, acceptedSession, message);
    }
    
    /**
     * Creates a session to the specified clients.
     * @param type call type
     * @param userIds session members
     * @param acceptedSession if true then we automatically accept the session 
     */
    public boolean createSession(int type, int[] userIds, boolean acceptedSession, String message) {
        // Returns true once the PTTSessionCreate is sent; false means we are not initialized, the
        // session would be with ourselves, or sending threw an IOException.
        log.debug("CallController.createSession()");
        PTTSessionCreate session = new PTTSessionCreate(type);
        session.setAutoAccept(acceptedSession);
        if (message != null) {
            session.setTopic(message);
        }

        // Our own descriptor supplies our user id; a null descriptor means no id has been assigned
        // yet.
        ClientDescriptor me = connector.getClientDescriptor();

        // we are not initialized yet and have no id, we cannot create sessions
        if(me == null) return false;
        
        // no session with ourselves
        if (userIds.length == 1) {
            if (userIds[0] == me.userId) {
                return false;
            }
        }

        // A single id -1 yields only ourselves, and a single other id yields that id plus
        // ourselves (e.g. 42 gives {42, me}). Several ids are sent as given, without adding
        // ourselves.
        if (userIds.length == 1) {
            if (userIds[0] == -1) {
                session.setReceivers(new int[] {me.userId});
            } else {
                session.setReceivers(new int[] {userIds[0], me.userId});
            }
        } else {
            session.setReceivers(userIds);
        }

        try {
            connector.sendPacket(session);
            return true;
        } catch (IOException ioe) {
            return false;
        }
    }

    /**
     * Accepting a session mutes the standalone playback controller; an SOS session mutes it only
     * once ready. Any exception, including one thrown by a listener, is printed and swallowed.
     */
    public void setActiveSession(SessionController ses) {
        log.debug("CallController.setActiveSession()");
        try {
            ses.acceptSession();
            if(ses.isSosSession()) {
                if (ses.isReady()) playbackController.setMute(true);
            } else {
                playbackController.setMute(true);
            }
            notifySessionAccepted(ses);
        } catch (Exception e){
            e.printStackTrace();
        }       
    }
    
    /**
     * Handles the incoming start call request, creating incoming call playback
     * @param request
     * @throws IOException may be throws if there is no connection to send response
     */
    protected void onStartCallRequest(PTTStartCallRequest request) throws IOException {
        // Flag 8 must be set because the originator id is used below; the call id is allocated
        // before any other check, so a conflicting id throws before any response is sent.
        if(!request.hasFlag(8))
            throw new IllegalArgumentException("Start call request doesn't have originator id");
        boolean permit = false;
        // The id is not reserved here; it only enters incomingCalls when startIncomingCall or
        // startExport stores the call.
        int callId = allocateCallId(request);
        int type = request.getType();

        // A replay sleeps 100 ms before checking requestedExports for this call id; if the id is
        // found, startExport takes over and sends its own response. Otherwise the replay continues
        // with the checks below, and an interrupted sleep simply continues too.
        if (type == PTTStartCallRequest.TYPE_REPLAY) {
            // wait briefly, then check whether this call is a requested export
            try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}
            boolean requested;
            synchronized (requestedExports) {
                requested = requestedExports.containsKey(callId);
            }
            if(requested) {
                startExport(request, callId);
                return;
            }
        } else if (request.getType() == PTTStartCallRequest.TYPE_GROUP_BROADCAST || request.getType() == PTTStartCallRequest.TYPE_SESSION_BROADCAST) {
            // A broadcast updates the last used group: a single receiver id is taken as the group,
            // otherwise a group broadcast uses the originator's current group when the originator
            // is present.
            if (request.getNumReceiverIds() == 1) {
                connector.getGroupListController().setLastUsageGroup(request.getReceiverIds()[0]);
            } else if (request.getType() == PTTStartCallRequest.TYPE_GROUP_BROADCAST && request.getOriginator() != null) {
                connector.getGroupListController().setLastUsageGroup(request.getOriginator().currentGroupId);
            }
        }

        // With PTT inactive, permit stays false and the request is answered negatively.
        if(!connector.isPttActive()) {
            log.info("received call, but ptt isn't active");
        } else if(PTTStartCallRequest.isStandaloneCall(request.getType())) {
            // Because && binds tighter than ||, a standalone call is refused when busy is nonzero,
            // unless busy is 2 and the type is direct unicast or direct dispatcher broadcast.
            // Example: busy 2 with a group broadcast is refused, busy 2 with a direct unicast is
            // accepted, and busy 0 accepts any standalone type.
            if(connector.getBusy() != 0
                    && (connector.getBusy() != 2 
                        || request.getType() != PTTStartCallRequest.TYPE_DIRECT_UNICAST
                        && request.getType() != PTTStartCallRequest.TYPE_DIRECT_DISPATCHER_BROADCAST)
                    ) {
                log.warn("group call rejected: connector state " + connector.getBusy());
            } else {
		permit = startIncomingCall(callId, request, playbackController, null);
            }
        } else if(PTTStartCallRequest.isSessionCall(request.getType())) {
            // Session calls need busy 0 or 2; otherwise a negative response goes out at once.
            if(connector.getBusy() == 0
                    || connector.getBusy() == 2) {
                // session requests supposed to add call to playback of
                // session with this client    
                
            } else {
                log.warn("session call rejected: connector state " + connector.getBusy());
                sendStartCallResponse(request, permit);
                return;
            }
            
            // A missing session id flag throws before any response is sent, and so does an unknown
            // call type further down.
            if(!request.hasFlag(16)) {
                throw new RuntimeException("Session id is not set");
            }
            // The call plays in the session's own playback controller, and only when the session
            // is known and active; otherwise the response is negative.
            SessionController ses = (SessionController) sessions.get(request.getSessionId());
            if(ses == null) { 
                log.warn("Session " + request.getSessionId() + " not found");
            } else if(!ses.isActive()) {
                log.warn("Session " + request.getSessionId() + " not active");
            } else {
		permit = startIncomingCall(callId, request, ses.getPlaybackController(), ses);
            }

        } else {
            throw new RuntimeException("onStartCallRequest unknown type");
        }
        sendStartCallResponse(request, permit);
    }            

    /**
     * Sends the request's response with the permit value; an IOException propagates to the packet
     * handler.
     */
    private void sendStartCallResponse(PTTStartCallRequest request, boolean permit) throws IOException {
        if (permit) 
            connector.sendPacket(request.newReponse(true));
        else
            connector.sendPacket(request.newReponse(false));        
    }

    /**
     * Uses the server call id when flag 1 is set, else -1. A server id already in use throws. A
     * used -1 counts down to the next free negative id, so -1 through -19 are available and
     * reaching -20 throws. Example: with -1 and -2 taken, the call gets -3.
     */
    private int allocateCallId(PTTStartCallRequest request) {
        int callId = -1;
        if (request.hasFlag(1)) {
            callId = request.getServerCallId();
        }

        if(incomingCalls.containsKey(callId)) {
            if(callId == -1) {
                while(incomingCalls.containsKey(callId)) {
                    callId--;
                    if(callId == -20) {
                        // too many calls for service
                        throw new IllegalArgumentException("Call id conflict");
                    }
                }
            } else {
                throw new IllegalArgumentException("Call id conflict");
            }
        }

        return callId;
    }

    /**
     * Starts a new playback
     * @param callId
     * @param request
     * @param playbackController
     * @param ses
     */
    private boolean startIncomingCall(int callId, PTTStartCallRequest request, PlaybackController playbackController, SessionController ses) {
        // Calls from our own user id are refused unless they are replays, and returning false
        // makes the response negative.
        if(request.getOriginatorId() == connector.getUserId() && request.getType() != PTTStartCallRequest.TYPE_REPLAY) {
            log.warn("received call from myself, reject");
            return false;
        }

        ClientData cd = findClient(request.getOriginatorId());
        // The sender descriptor is the known client's descriptor, else the packet's originator
        // when flag 256 is set, else a descriptor built from the originator id alone.
        ClientDescriptor sender = (cd == null) ? request.hasFlag(256) ? request.getOriginator() : new ClientDescriptor(request.getOriginatorId()) : cd.getDescriptor();
        StoredObject store = new InMemoryObject();
        // A non-recordable call keeps an in-memory record. A recordable one gets a store object,
        // and a broadcast with flag 4 copies the first receiver id as "group"; if newObject throws
        // IllegalStateException, the in-memory record stays.
        if (isRecordableCall(request.getType())) {
            try {
	        	store = this.store.newObject();
	    		if ((request.getType() == PTTStartCallRequest.TYPE_GROUP_BROADCAST || request.getType() == PTTStartCallRequest.TYPE_SESSION_BROADCAST) 
	    				&& request.hasFlag(4)) { //copy group value
	    			store.setIntValue("group", request.getReceiverIds()[0]);
	    		}
            } catch (IllegalStateException e) {
    			log.error("call should be recorded, but store not started"); 
    		}
        }
        
        IncomingCallData cData = new IncomingCallData(playbackController, store, sender, request.getType(), ses, request.getCodec(), request.getSpeaker());
        // Registering under callId lets onVoiceData route packets here, and the timeout task then
        // checks the call every PTTProtocol.MAX_VOICE_DELAY.
        incomingCalls.put(callId, cData);
        scheduleCallTimeout(callId, true);
        // Only types below 4 mark the originator as speaking, while onStopCall clears the flag for
        // any finished call.
        if(request.getType() < 4) {
            clientList.setSpeaking(request.getOriginatorId(), true);
        }
        // The call always enters the history; it plays now only if we are not transmitting or our
        // outgoing call counts as duplex, judged the same way as in startCall.
        playbackController.addCall(cData);
        // If we have no recording call or if we have, but duplex mode is enabled, then play the call. If duplex mode is not enabled -> no play
        if (outgoingCall == null || !outgoingCall.isRecorderActive() || isDuplexCall(outgoingCall.getType() == PTTStartCallRequest.TYPE_SESSION_BROADCAST ? outgoingCall.getSessionId() : -1)) {
            playbackController.playCall(cData);
        }
        return true;
    }

    /**
     * A normal timeout waits MAX_VOICE_DELAY, otherwise 100 ms; a scheduling failure, such as on a
     * cancelled timer, is only logged and leaves the call without a timeout.
     */
    private void scheduleCallTimeout(int callId, boolean normal) {
        try {
            callControlTimer.schedule(createTimeoutTask(callId), 
                    normal ? PTTProtocol.MAX_VOICE_DELAY : 100L);
        } catch(Exception e) {
            log.warn("could not schedule timeout task");
        }
    }

    /**
     * The task looks the call up by id each time it runs, so a call already removed by onStopCall
     * ends the chain; an active call reschedules itself, and an inactive one is stopped through
     * fireStopCall.
     */
    private TimerTask createTimeoutTask(final int callId)  {
        return new TimerTask() {
            public void run() {
                IncomingCallData cData = (IncomingCallData) incomingCalls.get(callId);
                if(cData != null) {
                    if(cData.isActive()) {
                        // reschedule again
                        scheduleCallTimeout(callId, true);
                    } else {
                        fireStopCall(cData.getType(), callId);
                    }
                }
            }
        };
    }

    /**
     * Builds a local PTTStopCall and runs it through onStopCall as if it had arrived from the
     * network; any exception is logged at debug level only.
     */
    final void fireStopCall(int type, int callId) {
        PTTStopCall stopCall = new PTTStopCall(type, callId);
        try {
            log.warn("StopCall fired for call " + callId);
            onStopCall(stopCall);
        } catch(Exception e) {
            log.debug("exception when interrupting callId: " + callId + ", reason: ", e);
        }
    }
    
    public SessionController getSession(int id) {
		return (SessionController) this.sessions.get(id);
	}

    /**
     * Recording must be on and the type must be below 4.
     */
    private boolean isRecordableCall(int callType) {
        return recording && callType < 4;
    }    
    
    /**
     * Interrupts all active playbacks, closing audio from other client   
     */
    public void interruptIncomingCalls() {
        // Each call is interrupted separately, and an exception from one does not stop the rest.
        Enumeration callsEnumeration = incomingCalls.keys();
        while (callsEnumeration.hasMoreElements()) {
            try {
                Integer nextId = (Integer)callsEnumeration.nextElement();
                if (nextId != null) {
                    interruptIncomingCall(nextId);
                }
            } catch (Exception e) {}
        }
    }
    
    /**
     * Interrupts active playback, closing audio from particular client
     * @param callId playback call id
     */
    public void interruptIncomingCall(int callId) {
        // Stops playback but leaves the entry in incomingCalls; the 100 ms timeout then finishes
        // the call through onStopCall once it is no longer active.
        IncomingCallData call = (IncomingCallData) incomingCalls.get(callId);
        if (call != null) {
            try {
                call.stopPlayback();
            } catch (Exception e) {
                log.debug("exception when stopping playback of callId: " + callId +", reason: ", e);
            }
            scheduleCallTimeout(callId, false);
        }
    }
    
    /**
     * Stops incoming call, terminating all playback to audio
     * @param request stop call packet
     */
    protected void onStopCall(PTTStopCall request) {
        // Without flag 1 the id is -1, the same id allocateCallId gives a first call without a
        // server id.
        int callId = -1;
        if(request.hasFlag(1)) {
            callId = request.getCallId();
        }

        // The entry is removed first, so a second stop for the same id takes the fallback path.
        IncomingCallData call = (IncomingCallData) incomingCalls.remove(callId);
        if(call == null) {
            // unknown call id: finish the call only if it is the single call of the same type
            log.warn("StopCall received for unknown call: "+ callId);

            // The fallback finishes the one call whose type equals the stop packet's type.
            // Example: calls 5 and 7 are both group broadcasts and a stop for unknown id 9 has
            // that type, so it is ambiguous and nothing is finished; if only call 5 matched, it
            // would be removed and finished.
            Enumeration keys = incomingCalls.keys();
            Integer found = null;
            while (keys.hasMoreElements()) {
                try {
                    Integer nextId = (Integer)keys.nextElement();
                    if (nextId != null) {
                        IncomingCallData nextCall = (IncomingCallData) incomingCalls.get(nextId);
                        if(request.getType() == nextCall.getType()) {
                            if(found == null) {
                                found = nextId;
                            } else {
                                found = null;
                                log.warn("call type ambiguously, could not finish call by type");
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    log.warn("StopCall exception: ",e);
                }
            }

            // No matching call means there is nothing to finish.
            if (found == null) return;
            call = (IncomingCallData) incomingCalls.remove(found);
            if (call == null) return;
            log.info("only one call found with same type, finishing this call: " + call);            
        }
        // This runs after removal from the table, so voice packets for this id are dropped from
        // now on.
        call.callFinished();
        clientList.setSpeaking(call.getOriginator().userId, false);
    }
    
    /**
     * Handles incoming voice data packet.
     * @param packet
     */
    protected void onVoiceData(PTTVoiceData packet) {
        // Voice data for an unknown or already finished call id is dropped.
        IncomingCallData call = (IncomingCallData) incomingCalls.get(packet.getCallId());
        if(call != null) {
            call.addData(packet.getData());
        }
    }
    
    /**
     * Handles the start call response. Just delegates to outgoing call.
     * @param response
     * @throws IOException
     */
    protected void onStartCallResponse(PTTStartCallResponse response) throws IOException {
        outgoingCall.onStartCallResponse(response);
    }
    
    /**
     * Handles the call interruption message. Stops the outgoing call.
     * 
     * @param interrupted
     */
    protected void onCallInterrupted(PTTCallInterrupted interrupted) {
        // Stops our outgoing call and plays the error tone unless ptt.sound.outgoingcall.failed is
        // false.
        stopCall();
        if(connector.getBoolProperty("ptt.sound.outgoingcall.failed", true)) {
            connector.getAudioFactory().playTone(ToneGenerator.getErrorTone(), true);
        }
    }
    
    protected void onSessionRequest(PTTSessionRequest request) throws IOException {
        log.debug("Session request " + request.getSessionId() + " from "
                + (request.getOriginator() != null ? String.valueOf(request.getOriginator().userId) : null));
        // The request is ignored while we have no descriptor of our own.
        if(connector.getClientDescriptor() == null) {
            // we are not connected, ignore packet
            return;
        }
        
        if(request.getOriginator() == null) {
            log.warn("aborting received session without originator: " + request.toString());
            return;
        }
        
        // add request originator to known clients
        clientList.addSessionMember(request.getOriginator());
        
        // acquire the client reference
        ClientData client = findClient(request.getOriginator().userId);
        if (client == null) {
        	// fall back to client data built from the originator descriptor
        	log.warn("adding session member to known clients obviously went wrong, could not load valid originator data for " + request.getOriginator());
            client = new ClientData(request.getOriginator());            	
        }

        // create session controller
        SessionController ses = new SessionController(this, request, client);
        // A session that is already completed on arrival is parked in unhandledSessions and gets
        // no listener, calling state, notification or tone. Other sessions are registered as
        // client list listeners and stored as active.
        if (ses.isCompleted()) {
            unhandledSessions.put(request.getSessionId(), ses);
        } else {
            clientList.addListener(ses);
            sessions.put(request.getSessionId(), ses);
        }

        // write an incoming session call to record
        if (isRecordableCall(request.getType())){
            StoredObject store = null;
            try {
                store = this.store.newObject();
                store.setIntValue("group", request.getGroupId());
            } catch (IllegalStateException e){
                log.error("call should be recorded, but store not started");
                store = null;
            }
            PlaybackController playbackController = ses.getPlaybackController();
            playbackController.addCall(new IncomingCallData(playbackController, store, request.getOriginator(), 3, ses, null,
                    null));
        }
        
        if(!ses.isCompleted()) {
            // set client to calling state
            clientList.setCalling(client, ses);
    
            // notify listeners
            notifySessionRequested(ses);
            
            // Automatically accept an active session or a session we originated
            if (ses.isActive() || request.getOriginator().userId == connector.getUserId()) {
                setActiveSession(ses);
            }
    
            // The session tone plays only for non-SOS sessions from someone else, only while we
            // are not transmitting, and only if ptt.sound.session is not false.
            if (!ses.isSosSession() && !getConnector().getClientDescriptor().equals(client.getDescriptor()) && (getOutgoingCall() == null || !getOutgoingCall().isRecorderActive())) {
                if (connector.getBoolProperty("ptt.sound.session", true))
                    connector.getAudioFactory().playTone(ToneGenerator.getSessionTone(), false);
            }
        }
    }
    
    public Vector<SessionController> getRingingSessions() {
    	// Returns a copy, so callers can iterate while sessions start or stop ringing.
    	return new Vector<SessionController>(this.ringingSessions);
    }
    
    /**
     * Retrieves the first found IncomingCallData object corresponding
     * to a currently recording and playing call from the specified user.
     * 
     * @param userId corresponds to ClientData.userId
     * @return null if not yet created or not existing or call already dead
     */
    public IncomingCallData getActiveCall(int userId) {
    	// Returns the first active, live call from the user in the Hashtable's iteration order,
    	// which is unspecified; any exception during the scan is logged and null is returned.
    	try {
	    	if (!incomingCalls.isEmpty()) {
		    	for (Object o : incomingCalls.values()) {
		    		if (((IncomingCallData)o).isActive() && ((IncomingCallData)o).isLive() && ((IncomingCallData)o).getOriginator().userId == userId ) {
		    			return (IncomingCallData)o;
		    		}
		    	}
	    	}
    	} catch (Exception e) {
			log.warn("getActiveCall failed to iterate through calls");
		}
    	return null;
    }

    /**
     * Retrieves ClientData objects corresponding to currently recording and
     * playing incoming calls.
     * 
     * @return a set of ClientData corresponding to the currently recording and
     *         playing incoming calls. Never null, could be empty.
     */
    public Set<ClientData> getSpeakingClients() {
        // Collects findClient results for each active, live call; an exception stops collecting
        // and returns what was gathered so far.
        Set<ClientData> speakers = new HashSet<ClientData>();
        try {
            if (!incomingCalls.isEmpty()) {
                for (Object o : incomingCalls.values()) {
                    if (((IncomingCallData) o).isActive() && ((IncomingCallData) o).isLive()) {
                        speakers.add(findClient(((IncomingCallData) o).getOriginator().userId));
                    }
                }
            }
        } catch (Exception e) {
            log.warn("getSpeakingClients failed to add a client", e);
        }
        return speakers;
    }
    
    /**
     * Returns active sessions the client is in.
     * @return
     */
    public Vector<SessionController> getActiveSessions() {
        // A copy of the active sessions table.
        return new Vector<SessionController>(sessions.values());
    }
    
    /**
     * Gets SessionController for every unhandled session
     * 
     * @return
     */
    public Vector<SessionController> getUnhandledSessions() {
        // A copy of the unhandled sessions, in the table's enumeration order.
        Vector<SessionController> vec = new Vector<SessionController>();

        if(unhandledSessions.size() > 0) {
            for(Enumeration e = unhandledSessions.elements(); e.hasMoreElements();) {
                SessionController sessionData = (SessionController) e.nextElement();
                vec.add(sessionData);
            }
        }

        return vec;
    }
    
    /**
     * Stops incoming session
     * @param id
     */
    public boolean removeUnhandledSession(int id){
    	// Removes the session and delivers to it a locally built notification with code 17 from
    	// our own user id; returns false if there is no such unhandled session.
    	SessionController session = (SessionController) unhandledSessions.remove(id);
        if (session == null) return false;
        session.onSessionNotification(new PTTSessionNotification(session.getSessionId(), connector.getUserId(), 17));
        return true;
    }
    
    /**
     * For an unknown session, playback is unmuted when no session is left. For a known one, the
     * notification is passed on: codes 10 and above remove a completed non-SOS session or unmute
     * for a completed SOS session, and lower codes mute once an SOS session is ready.
     */
    protected void onSessionNotification(PTTSessionNotification notification) {
        SessionController ses = (SessionController) sessions.get(notification.getSessionId());
        if(ses == null) {
            log.warn("Session " + notification.getSessionId() + " not found. Maybe it has been refused already.");
            if (!hasActiveSession()) playbackController.setMute(false);
        } else {            
            ses.onSessionNotification(notification);
            if(notification.getNotification() >= 10) {
                if (ses.isCompleted()){
                    // completed SOS sessions are not removed here
                	if (!ses.isSosSession()) {
                        removeSession(ses);                        
                    } else {
                        playbackController.setMute(false);
                    } 
                }
            } else {
                if (ses.isSosSession() && ses.isReady()) {
                    playbackController.setMute(true);
                }
            }
        }
        
    }
    
    /**
     * An unknown session id unmutes playback when no session remains; for a known session, only
     * OPERATION_REMOVE has an effect.
     */
    private void handleSessionModify(PTTSessionModify packet) {
        SessionController ses = (SessionController) sessions.get(packet.getSessionId());
        if(ses == null) { 
            log.warn("Session " + packet.getSessionId() + " not found. Maybe it has been refused already.");
            if (!hasActiveSession()) playbackController.setMute(false);
        } else {
            if (packet.getOperation() == PTTSessionModify.OPERATION_REMOVE) {
                removeSession(ses);
            }
        }
    }
    
    /**
     * First the outgoing call is told, then busy 2 is reset to 0. Next every incoming call is
     * finished and the table cleared. Only then are sessions copied to unhandledSessions before
     * the active table is cleared, so each session object survives there with its calling state
     * and listener removed.
     */
    final void onDisconnected() {
        outgoingCall.onDisconnected();
        if(connector != null && connector.getBusy() == 2) {
            // restore ready state on session break
            connector.setBusy(0);
        }
        Enumeration e = incomingCalls.elements();
        while (e.hasMoreElements()) {
        	IncomingCallData call = (IncomingCallData) e.nextElement();
        	log.info("cF callFinished CallController in onDisconnected");
			call.callFinished();
		}
    	incomingCalls.clear();
    	
        
        // move sessions to unhandled 
        unhandledSessions.putAll(sessions);
        
        for(Enumeration se = sessions.elements(); se.hasMoreElements();) {
            SessionController ses = (SessionController) se.nextElement();
            clientList.setCalling(ses.getOriginator(), null);
            clientList.removeListener(ses);
        }
        sessions.clear();
    }

    /**
     * Stops the outgoing call of the session, if any,
     * and removes the session from the session list.
     * @param ses
     * @return
     */
    public boolean removeSession(SessionController ses) {
		// Stops our transmission if it belongs to the session, moves the session to
		// unhandledSessions, clears its originator's calling state and listener, and returns
		// whether it was active; null returns false.
		boolean wasPresent = false;
        if(ses == null) {
            return false;
        }
        if(ses.hasOutgoingCall(outgoingCall)) {
            // if we are currently sending data - stop sending 
            outgoingCall.stopCall();
        }
        synchronized (this) {
            unhandledSessions.put(ses.getSessionId(), ses);
			if (sessions.remove(ses.getSessionId()) != null) {
				wasPresent = true;
			}
            if(ses.getOriginator() != null) {        
                clientList.setCalling(ses.getOriginator(), null);
            }            
        }
        clientList.removeListener(ses);
        // The second removal finds nothing left, but it still unmutes playback when no sessions
        // remain.
        removeSessionEntry(ses);
        return wasPresent;
    }
    
    /**
     * Returns true, and unmutes playback, only when the sessions table ends up empty.
     */
    private boolean removeSessionEntry(SessionController ses) {
        this.sessions.remove(Integer.valueOf(ses.getSessionId()));
        if (this.sessions != null && sessions.isEmpty()) { //if no more sessions exist there is no reason to be still muted.
        	playbackController.setMute(false);
        	return true;
        }
        return false;
    }
    
    /**
     * Null and duplicate listeners are ignored.
     */
    public void addListener(CallControllerListener listener) {
        if((listener != null) && !listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }
    
    public void removeListener(CallControllerListener listener) {
        if((listener != null) && listeners.contains(listener)) {
            listeners.removeElement(listener);
        }
    }
    
    public void gotoPrevious(){
        playbackController.moveBy(-1);
    }
    
    public void gotoNext(){
        playbackController.moveBy(1);
    }
    
    public void gotoLast(){
        // Moves by the history's maximum size, a step at least as large as the history itself.
        playbackController.moveBy(playbackController.getCallHistory().getMaxSize());
    }
    
    public PTTAudioFactory getAudioFactory() {
        return connector.getAudioFactory();
    }
    
    OutgoingCall getOutgoingCall() {
        return outgoingCall;
    }
    
    /**
     * Listeners are called in order on the calling thread; an exception from one stops the rest
     * and reaches the caller.
     */
    void notifySessionRequested(SessionController ses) {
        log.info("session requested, id: " + ses.getSessionId());
        for(int i = 0; i < listeners.size(); i++) {
            ((CallControllerListener) listeners.elementAt(i)).onSessionRequest(ses);
        }
    }

    /**
     * The originator's calling state is cleared before listeners hear of the acceptance.
     */
    void notifySessionAccepted(SessionController ses) {
        log.info("session accepted, id: " + ses.getSessionId());
        if(ses.getOriginator() != null) {
            clientList.setCalling(ses.getOriginator(), null);
        }
        for(int i = 0; i < listeners.size(); i++) {
            ((CallControllerListener) listeners.elementAt(i)).onSessionAccepted(ses);
        }
        
    }
    
    void notifyPlaybackStarted(IncomingCallData call) {
        for(int i = 0; i < listeners.size(); i++) {
            ((CallControllerListener) listeners.elementAt(i)).onPlaybackStarted(call);
        }
    }
    
    void notifyPlaybackCompleted(IncomingCallData call) {
        for(int i = 0; i < listeners.size(); i++) {
            ((CallControllerListener) listeners.elementAt(i)).onPlaybackCompleted(call);
        }
    }

    
    /**
     * True while any active session exists.
     */
    public boolean hasActiveSession() {
    	return (this.sessions != null && !sessions.isEmpty());
    }

    
    /**
     * Sends PTTCallInterrupted(2) carrying requestId; a failed send is ignored.
     */
    public void haltCall(int requestId) {
        PTTCallInterrupted callInterrupted = new PTTCallInterrupted(2);
        callInterrupted.setRequestId(requestId);
        try {
            connector.sendPacket(callInterrupted);
        } catch (IOException e) {
        }
    }
    
    /**
     * Uses the originator's user id as the request id.
     */
    public void haltCall(IncomingCallData data) {
        haltCall(data.getOriginator().userId);
    }
    
    /**
     * Entries are keyed by client call id, which onStartCallRequest compares with the allocated
     * call id of each incoming replay.
     */
    public void addRequestedExport(CallDataTO callDataTO) {
        synchronized (requestedExports) {
            requestedExports.put(callDataTO.getClientCallId(), callDataTO);
        }
        
    }

    /**
     * True when sessions may arrive while recording, when there is no outgoing call, or when its
     * recorder is idle.
     */
    public boolean isAvailableForSession() {
        return receiveSessionsWhileRecording || getOutgoingCall() == null || !getOutgoingCall().isRecorderActive();
    }

    public void setReceiveSessionsWhileRecording(boolean receiveSessionsWhileRecording) {
        this.receiveSessionsWhileRecording = receiveSessionsWhileRecording;
    }

    public void addRingingSession(SessionController ses) {
        ringingSessions.add(ses);
    }

    public void removeRingingSession(SessionController ses) {
        ringingSessions.remove(ses);
    }
    
    /**
     * Takes the export entry out, then registers an IncomingCallData without playback controller
     * or session under callId, so onVoiceData feeds it. The call is played into a Speex exporter
     * that writes to a PTT_CALL_EXPORT folder in the user's home. The positive response is sent
     * only after every step succeeds; any exception is logged and no response is sent.
     */
    private void startExport(PTTStartCallRequest request, int callId) {
        CallDataTO callDataTO = null;
        try {
        	synchronized (requestedExports) {
        		callDataTO = requestedExports.remove(callId);
        	}
            UserTO client = callDataTO.getSender();
            // Builds the originator from the export's sender: user id, our customer id, the
            // sender's active group, -1, username and alias.
            ClientDescriptor originator = new ClientDescriptor(client.getUserId(), getConnector().getCustomerId(), client.getActiveGroupId(), -1, client.getUsername(), client.getAlias());

            StoredObject stored = new InMemoryObject();
            log.info("cF construct IncomingCallData in CallController startExport");
            IncomingCallData cd = new IncomingCallData(null, stored, originator, request.getType(), null, request.getCodec(), request.getSpeaker());

            incomingCalls.put(callId, cd);

            // Requires the audio factory to be a CommonAudioFactory and the exporter a
            // SpeexExporter; any other kind throws ClassCastException, which is caught below.
            SpeexExporter player = (SpeexExporter) ((CommonAudioFactory)getAudioFactory()).createExporter(cd.getCodec());
            AudioExporter fileWriter = (AudioExporter) player.getExportPlayer();

            fileWriter.setPath(System.getProperty("user.home") + IOUtils.DIR_SEPARATOR + "PTT_CALL_EXPORT");
            
            // The file name is the start time as yyyyMMdd_HHmmss, an underscore and the sender
            // alias, plus an underscore and the group name when that is not empty; e.g. alias
            // Alpha and group Ops give "<timestamp>_Alpha_Ops".
            SimpleDateFormat sdf =  new SimpleDateFormat("yyyyMMdd_HHmmss");
            String date = sdf.format(callDataTO.getStartTime());
            String name = date + "_" + callDataTO.getSenderAlias();
            if (callDataTO.getGroupName() != null  && !callDataTO.getGroupName().isEmpty()){
            	name += "_" + callDataTO.getGroupName();
            }
            fileWriter.setFilename(name);

            // The player is started before playback feeds it.
            player.startPlayer();

            // play the call into the exporter
            cd.startPlayback(player);
            sendStartCallResponse(request, true);
        } catch (Exception e) {
            log.error("error while trying to export", e);
        }

    }

}
