package de.zaldevex.telco.voip.api.calls;

import com.elvirix.obfuscated.PTTCallPacket;

import de.zaldevex.telco.voip.api.PTTConnection;
import de.zaldevex.telco.voip.api.PTTConnector;
import de.zaldevex.telco.voip.api.PTTPropertyConstants;
import de.zaldevex.telco.voip.api.audio.EncodingRecorder;
import de.zaldevex.telco.voip.api.audio.ToneGenerator;
import de.zaldevex.telco.voip.api.storage.StoredObject;
import de.zaldevex.telco.voip.protocol.PTTVersion;
import de.zaldevex.telco.voip.protocol.packets.PTTStartCallRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTStartCallResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTStopCall;
import de.zaldevex.telco.voip.protocol.packets.PTTVoiceData;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles one call start procedure. This includes starting the recorder,
 * encoding and sending the stream over the connection. After send
 * of the stopCall packet there is no interaction with this object anymore.
 */
public class OutgoingCall implements PTTPropertyConstants {

	private static final Log log = LogFactory.getLog(OutgoingCall.class);

	/**
	 * Interval in ms between UDP start-call packets while a response is awaited.
	 */
	public static final int UDP_START_CALL_TIMER_INTERVAL = 100;
	/**
	 * Once this many ms have passed since callStartTime without acknowledgment, pinging stops and
	 * the final timeout is armed.
	 */
	public static final int CLIENT_MAX_WAIT_TIME = 6000;
	/**
	 * Grace period in ms after CLIENT_MAX_WAIT_TIME before onCallTimeout runs. That is about 7000
	 * ms in total from the start.
	 */
	public static final int MAX_UDP_LATENCY_TIME = 1000;
	
	private PTTConnection connection;
	/** Layer for CallHandler access, i.e. ToneGenerator */
	private PTTConnector connector;
	/** Controller the local call data gets played by */
	private PlaybackController playbackController = null;

	/** recorder created to record voicedata */
	private EncodingRecorder recorder;
	/** Communication packet to server */
	private PTTStartCallRequest startRequest;
	/** stop call packet is constructed to be sent later */
	private volatile PTTStopCall stopCallPacket;
	/** Point in time we began recording*/
	private long callStartTime;
	/** The id this call got during startup*/
	private int clientCallId;
	/** the next clientCallId that will be generated */
	private int nextClientCallId;
	private TimerTask recorderGenerationTask;
	
	private Timer recorderGenerationTimer = null;
	private IncomingCallData localCallData;
	
	private long serverStartTime;
	
	/** The client call id pending to be acknowledged */
	private volatile int pendingCallId;
	private volatile int acknowledgedCallId;
	/** Timer used to schedule the UDP pings */
	private Timer timer;
	/** Task timer uses to start transmission */
	private TimerTask udpStartTimerTask;
	/** Task timer uses to detect response timeouts */
	private TimerTask responseTimeoutTask;
	/**
	 * Set by the encoding thread when it sends its first voice packet. sendUdpStartCall reads it
	 * to stop pinging and to clear padding.
	 */
	public volatile boolean sendingPayload;
	
	/**
	 * True only while createRecorder runs. stopCall sees it and retries 10 ms later instead of
	 * stopping a recorder that does not exist yet.
	 */
	private volatile boolean creatingRecorder;
	
	private EncodingThread encodingThread=null;

	class EncodingThread extends Thread {

		private boolean running = true;
		private Object drainLock = new Object();

		private EncodingThread() {}

		@Override
		public void run() {
			this.setName("CallEncoderThread");
			byte[] encodedPacket;
			final EncodingRecorder activeRecorder = recorder;
			// After stopEncoding the loop continues until the recorder yields null, so packets
			// already buffered are still sent.
			do {
				try {
					// The recorder taken at thread start is read on every pass, so packets still
					// buffered after stopRecording are sent.
					encodedPacket = activeRecorder.getNextPacket();
				}
				// recorder already gone
				catch (NullPointerException e) {
					break;
				}
				// catch jspeex exception here
				catch (IllegalArgumentException e) {
					log.error("speex encoder got distorted audio", e);
					break;
				}
				
				if (encodedPacket != null && encodedPacket.length > 0) {
					try {
						// sets inside transmission mode
						sendingPayload = true;
						// Voice packets carry clientCallId, which is -1 when no UDP is available.
						connector.sendPacket(new PTTVoiceData(clientCallId, encodedPacket));
					} catch (IOException e) {
						log.error("Could not send payload, connection broken?", e);
						break;
					}
					// feeds local call with data
					if (localCallData != null) {
						// The same encoded bytes go to the local copy only after they were sent.
						localCallData.addData(encodedPacket);
					}
				}
			} while (running || encodedPacket != null);
			log.info("finished sending data");
			// This wakes a thread waiting in drain(). If no thread is waiting yet, the wake-up is
			// lost and drain waits its full timeout.
			synchronized (drainLock) {
				// used for waits in drain
				drainLock.notify();
			}
		}
	
		public void stopEncoding() {
			running = false;
		}
		public void drain() {
			// wait for potencial non encoded packages
			try {
				synchronized (drainLock) {
					// The wait is bounded at 120 ms, so stopCall blocks here for at most about
					// that long.
					drainLock.wait(120);
				}
			} catch (Exception e) {}
		}
	};

	public OutgoingCall(PTTConnector connector) {
		if (connector == null) {
			throw new IllegalArgumentException("connector is null");
		}
		// -1 means no client call id, as in calls without UDP.
		this.clientCallId =-1;
		this.nextClientCallId = 0;
		this.timer = new Timer("OutgoingCall Timer");
		this.udpStartTimerTask = null;
		this.responseTimeoutTask = null;
		this.serverStartTime = 0;
		// When pending and acknowledged are equal, no response is awaited. See isAwaitingResponse.
		this.pendingCallId = -1;
		this.acknowledgedCallId = -1;
		this.connector = connector;
	}
	
	public OutgoingCall(PTTConnector connector, PlaybackController playbackController) {
		if (connector == null) {
			throw new IllegalArgumentException("connector is null");
		}
		this.clientCallId =-1;
		this.nextClientCallId = 0;
		this.timer = new Timer("OutgoingCall Timer");
		this.udpStartTimerTask = null;
		this.responseTimeoutTask = null;
		this.serverStartTime = 0;
		this.pendingCallId = -1;
		this.acknowledgedCallId = -1;
		this.connector = connector;
		this.playbackController = playbackController;
	}

	public boolean isRecorderActive() {
		return recorder != null;
	}

	/**
	 * Starts call recording for given parameters and sends out
	 * the respective startCall packet.
	 * 
	 * @param connection recieved connection
	 * @param type type of the call
	 * @param destId optional destination id
	 * @param sessionId optional session id
	 * @param callId unique id for this call
	 * @param speaker speaker of this call
	 * 
	 * @return true on success
	 * 
	 * @throws IOException when startCall could not be sent
	 */
	private boolean beginCall(PTTConnection connection,
								int type,
								int destId,
								int sessionId,
								int callId,
								String speaker) throws IOException {
		
		log.debug("API OutgoingCall.startRecorder");

		// Only types 0 to 3 are accepted. Ids that do not apply to a type are forced to -1, so the
		// request below leaves them unset.
		switch(type){

		case 0:
			// servers before major version 3 take no receiver here
			if (PTTVersion.SERVER_VERSION.getVersionMajor() < 3) {
				destId= -1;
			}
			sessionId=-1;
			break;

		case 1:
            if (destId < 0) throw new IllegalArgumentException();
			sessionId=-1;
			break;

		case 2:
			destId= -1;
			sessionId= -1;
			break;
			
		case 3:
			if (sessionId < 0) throw new IllegalArgumentException();
			destId= -1;
			break;
		default:
			throw new IllegalArgumentException();
		}
		
        // plays a start call tone on behalf of the callController, not queued
		boolean playStartSignal = connector.getBoolProperty("ptt.sound.outgoingcall.start", false);
		if(playStartSignal){
			log.debug("API playing startCall signal");
			connector.getAudioFactory().playTone(ToneGenerator.getStartOutgoingTone(), true);
		}

		try {
			// obtain recorder from facory
			creatingRecorder = true;
			recorder = connector.getAudioFactory().createRecorder();
			creatingRecorder = false;
		} catch (Exception e) {
			creatingRecorder = false;
			log.error(e);
			return false;
		}
		if (recorder == null) {
			log.error("recorder is null");
			return false;
		}
		
		startRequest = new PTTStartCallRequest(type);
		if (callId >= 0) {
			startRequest.setClientCallId(callId);
		}
		if (destId >= 0) {
			startRequest.setReceivers(new int[] {destId});
		}
		if (sessionId >= 0) {
			startRequest.setSessionId(sessionId);
		}

		// sets selected codec for this call
	    startRequest.setCodec(recorder.getCodec());

		startRequest.setSpeaker(speaker);
		
		// Server time is only sent for major versions above 2. It is kept for the resync check in
		// onStartCallResponse.
		if(PTTVersion.SERVER_VERSION.getVersionMajor() > 2){
			serverStartTime = connector.serverTime().getTime();
			startRequest.setStartCallServerTime(serverStartTime);
		}

		log.debug("sending PTTStartCallRequest");

		// start acknowledgement waiting
        this.pendingCallId = callId;

		connector.sendPacket(startRequest);
		
		// Built from the id the request carries, so the stop packet matches this start.
		stopCallPacket = new PTTStopCall(type,startRequest.getClientCallId());
		
		// Recording begins only after the start request has been sent.
		try {
			recorder.startRecorder();
		} catch (IOException e) {
			log.error(e);
			recorder.deconstructRecorder();
			recorder = null;
			return false;
		}catch (NullPointerException e) {
			log.error(e);
			return false;
		}	
		return true;
	}



	/**
	 * Stops call recording, disposes the recorder and encoder and stops the
	 * sender thread when it is still running
	 * 
	 * @param quiet if true no stopCall signal will be played
	 * 
	 * @return true if a recorder was active and has been cancelled
	 */
	private boolean stopRecording(boolean quiet){
		// Without a recorder this still asks a running encoder to stop, but reports false.
		if(isRecorderActive()){
			recorder.stopRecorder();
			log.debug("stopped recorder");
		}else{
			if (encodingThread != null && encodingThread.isAlive()) {
				encodingThread.stopEncoding();
			}
			return false;
		}
		if(!quiet){
			if(connector.getBoolProperty("ptt.sound.outgoingcall.stop", false)){
				connector.getAudioFactory().playTone(ToneGenerator.getStopOutgoingTone(), false);
			}
		}
		
		if(recorder != null){
			recorder.deconstructRecorder();
		}else{
			log.warn("recorder is null when trying to deconstruct");
		}
			
		// The encoding thread keeps its own reference and ends once the recorder yields null.
		recorder = null;  
		
		if (encodingThread!= null && encodingThread.isAlive()) {
			encodingThread.stopEncoding();
		}
		
		return true;
	}

	/** Starts a local call for the given parameters, sends out startCall
	 * package over connection and starts recording with appropriate
	 * upstream protocol selected.
	 * 
	 * @param type Type of call to be processed
	 * @param destId Optional receiver value for direct calls or relay calls
	 * @param sessionId Optional receiver value for session call
	 * 
	 * @return whether the call start went ok
	 */
	public final synchronized boolean startCall(int type, int destId, int sessionId) {
		return startCall(type, destId, sessionId, null, null);
	}
	
	public final synchronized boolean startCall(int type, int destId, int sessionId, String speaker) {	
		return startCall(type, destId, sessionId, speaker, null);
	}

	/** Starts a local call for the given parameters, sends out startCall
     * package over connection and starts recording with appropriate
     * upstream protocol selected.
	 * 
	 * @param type Type of call to be processed
	 * @param destId Optional receiver value for direct calls or relay calls
	 * @param sessionId Optional receiver value for session call
	 * @param speaker Unique voice speaker
	 * @param dummyCallData for inner call from file (i.e. announcements or recording of calls)
	 * 
	 * @return whether the call start went ok
	 */
	public final synchronized boolean startCall(int type, int destId, int sessionId, String speaker, StoredObject dummyCallData){
		log.info("startCall("+type + ", " + destId +"," + sessionId+")");
		// sanity checks of supplied parameters
		this.validateCallArgs(type, destId, sessionId);
		// sanity checks for this call object
		if (!checkRecorderIdle() || !checkNotWaiting() || !checkConnection()) {
			// return, if any of the former checks fail
			return false;
		}
		
		if(connector.hasUDP()) {
			// counts unique id's
			clientCallId = nextClientCallId;
			// Ids wrap within 7 bits, 0 to 127. After 127 the next id is 0.
			nextClientCallId = ((++nextClientCallId) & 0x7F);
		} else {
			clientCallId = -1;
		}
				
		// Both are reset before each call, so the wrap from 127 to 0 cannot upset the greater-than
		// test in isAwaitingResponse.
		this.acknowledgedCallId = -1;
		this.pendingCallId = -1;
		this.sendingPayload = false;
		this.stopCallPacket = null;
		this.localCallData = null;

		// Scheduled before beginCall. The first ping goes out 10 ms later.
		this.scheduleUdpStart();
		
		try{
			if(!beginCall(connection, type, destId, sessionId, clientCallId, speaker)){
				this.cancelUdpStartTimer();
				this.failCall("can't start recorder", true);
				// A stop packet follows a start request that was sent, so the server sees the call closed.
				if (stopCallPacket != null) {
					connector.sendPacket(stopCallPacket);
				}
				return false;
			}
			
			startEncodingThread();
			
			//feeds local output
			if (dummyCallData != null && playbackController != null) {
				try {
					// A session controller is looked up only for type 3 calls.
					SessionController controller = (type == PTTStartCallRequest.TYPE_SESSION_BROADCAST ? playbackController.getController().getSession(sessionId) : null);
					log.info("cF construct IncomingCallData in OutgoingCall startCall");
					localCallData = new IncomingCallData(playbackController,
							dummyCallData,
							connector.getClientDescriptor(),
							startRequest.getType(),
							controller,
							startRequest.getCodec(),
							startRequest.getSpeaker());
					// This needs a playbackController. The single-argument constructor leaves it
					// null.
					playbackController.addCall(localCallData);
				} catch (IllegalArgumentException e) {
					log.warn("client is not connected when trying to start a call");
					this.stopRecording(true);
					connector.sendPacket(stopCallPacket);
					return false;
				}
			}
		}
		catch(IOException e){
			// The recorder is stopped quietly and the pending id is cleared, so a new call is not
			// blocked by checkNotWaiting.
			this.stopRecording(true);
			this.cancelUdpStartTimer();
			pendingCallId = -1;
			this.failCall("IOException on sending start call - " + e.getMessage(), true);
			return false;
		}
		return true;
	}
	
	public int getType(){
		if(null == startRequest){
			return -1;
		}
		return startRequest.getType();
	}
	
	private void startEncodingThread() {
		encodingThread = new EncodingThread();
		encodingThread.start(); 
	}

	/** Starts the periodic udp start call timer.
	 */
	private void scheduleUdpStart() {
		if (connector.hasUDP()) {
			callStartTime = System.currentTimeMillis();

			udpStartTimerTask = new TimerTask() {
				@Override
				public void run() {
					sendUdpStartCall();
				}
			};
			// First ping after 10 ms, then one every 100 ms.
			timer.schedule(udpStartTimerTask,
						   10,
						   UDP_START_CALL_TIMER_INTERVAL);
		}
	}

	/** Acquires a connection from the connector and verifies that it is connected.
	 * 
	 * @return whether a usable connection could be acquired
	 */
	private boolean checkConnection() {
		connection = connector.getConnection();
		if (!connection.isConnected()) {
			this.failCall("no connection", true);
			return false;
		}
		return true;
	}

	/** Checks, wether a previous call initialization has been acknowledged or not
	 * 
	 * @return whether no previous call is still awaiting an acknowledgment
	 */
	private boolean checkNotWaiting() {
		if (this.isAwaitingResponse()) {
			this.failCall("still waiting for response", true);
			return false;
		}
		return true;
	}

	/** Verifies that a previous call has already been stopped
	 * 
	 * @return whether a previous call recorder has already been stopped
	 */
	private boolean checkRecorderIdle() {
		if (isRecorderActive()) {
			this.failCall("recorder is still active", true);
			return false;
		}
		return true;
	}

	/**
	 * Verifies that the supplied parameters work together
	 * @param type
	 * @param destId
	 * @param sessionId 
	 */
	private void validateCallArgs(int type, int destId, int sessionId) {
		if (type == PTTStartCallRequest.TYPE_DIRECT_UNICAST && destId < 0) {
			throw new IllegalArgumentException("direct call with missing userId");
		}
		if (type == PTTStartCallRequest.TYPE_SESSION_BROADCAST && sessionId < 0) {
			throw new IllegalArgumentException("session call without sessionId");
		}
	}

	/** Checks whether there is one call start pending
	 * 
	 * @return true, if a call initialization has not been acknowledged yet
	 */
	private boolean isAwaitingResponse() {
		// acknowledged call ids are behind pending ids
		return this.pendingCallId > this.acknowledgedCallId;
	}

	/** sends a udp start call package to the server.
	 * <p>This method is periodically called by the udp start timer. The timer is
	 * cancelled once the call is acknowledged and payload is sent. When no response
	 * arrived within the maximum wait time a response timeout task is scheduled.</p>
	 */
	final synchronized void sendUdpStartCall() {
		// Pinging stops only once the call is acknowledged and voice data is flowing.
		if(!this.isAwaitingResponse() &&
			this.sendingPayload) {
			// audio data is started
			log.debug("response arrived already for callId " + clientCallId);
			this.cancelUdpStartTimer();
			return;
		}
		// Elapsed ms since scheduleUdpStart. At 6000 or more, about 60 pings have been sent and
		// the timeout path takes over.
		long packetDelay = System.currentTimeMillis() - callStartTime;
		if (packetDelay >= CLIENT_MAX_WAIT_TIME) {
			log.info("packetDelay too big for callId " + clientCallId);
			this.cancelUdpStartTimer();
			responseTimeoutTask = new TimerTask() {
				@Override
				public void run() {
					onCallTimeout();
				}
			};
			// starts timer until server timeout to end call
			timer.schedule(responseTimeoutTask, MAX_UDP_LATENCY_TIME);
		} else {
			PTTCallPacket ping = new PTTCallPacket(connection.getClientId());
			ping.clientCallId = this.clientCallId;
			// The sequence number carries the elapsed ms, so the third ping sends roughly 210.
			ping.sequenceNr = (int) packetDelay;
			// Packets stay padded until the first voice packet has been sent.
			ping.setPadded(!this.sendingPayload);
			log.debug("sending UDPStartCall for callId "+(clientCallId)+" with packetDelay: " + ping.sequenceNr + "ms");
			try {
				// sends an UDPStartCall directly over connection
				connection.sendPacket(ping);
			}catch (Exception e) {
				log.warn("UDPStartCall failed", e);
			}
		}		
	}

	/** Stops the call when no response arrived in time
	 * <p>Gets called from the response timeout task.</p>
	 */
	final synchronized void onCallTimeout() 
	{
		// The response may arrive during the grace period after pinging stopped.
		if(!this.isAwaitingResponse()) 
		{
			// we already got the response from the server in the meantime
			this.cancelResponseTimeout();
			return;
		}
		this.stopRecording(true);
		this.failCall("Call timed out", true);
	}

	/**
	 * Something went wrong with the outgoing call. Plays the error tone if
	 * configured in properties. Removes the local call from the history, if requested.
	 * 
	 * @param message something informative
	 * @param cancelCall whether the local call should be removed
	 */
	private void failCall(String message, boolean cancelCall) {
		log.info("Call failed: " + message);
		// Audio output is unmuted on every failure path.
		connector.getAudioFactory().setMuted(false);
		boolean playErrorSignal = connector.getBoolProperty("ptt.sound.outgoingcall.failed", true);
		if(playErrorSignal){
			connector.getAudioFactory().playTone(ToneGenerator.getErrorTone(), true);
		}
		if(localCallData != null) {
			if(cancelCall)
			{
				playbackController.getCallHistory().removeCall(localCallData);
			}
		}
		// Clearing the pending id ends the wait, so isAwaitingResponse turns false.
		this.pendingCallId = -1;
	}

	/**
	 * <p>Stops the recorder and all related activities that may follow. This includes
	 * the related stop call signal (if configured in properties) and sending
	 * the final stop call packet to the server.</p>
	 * <p>While the recorder is still being created a timer task is scheduled
	 * that calls this method again shortly after.</p>
	 */
	public synchronized void stopCall(){
		
		connector.getAudioFactory().setMuted(false);
		
		// Each retry cancels the previous retry timer and schedules a new one. This repeats every
		// 10 ms until creation has finished.
		if(this.creatingRecorder){
			// recorder is still being created, retry shortly
			this.cancelTimerRecorderInGeneration();
			this.recorderGenerationTimer = new Timer();
			this.recorderGenerationTask = new TimerTask(){
				@Override
					public void run() {
					stopCall();
				}
			};
			this.recorderGenerationTimer.schedule(this.recorderGenerationTask, 10l);
		}
		else{
			// The stop packet and the local completion only follow when a recorder was actually
			// active.
			if(this.stopRecording(false)){
				
				// wait for remaining packets
				encodingThread.drain();
				
				if(encodingThread.isAlive()){
					encodingThread.interrupt();
				}
				
				try{
					connector.sendPacket(stopCallPacket);

				}catch (IOException e1){
					log.error(e1);
				}
				if(localCallData != null){
					
					localCallData.callFinished();

					localCallData.recordingCompleted();
				}
			}
		}
	}

	/** Reacts on a disconnect event coming in from client layer
	 * <p>depending on whether a call response is currently pending the call
	 * is aborted with the respective message</p>
	 */
	public synchronized void onDisconnected() {
		if(this.isAwaitingResponse()) {
			// Timers are cancelled and the id is marked acknowledged first. Otherwise a timeout
			// task could fail the call a second time.
			this.onResponseReceived();
			this.abortCall("disconnected during startCall", true);
		} else {
			// The connection to the server has been lost during a call
			this.abortCall("Call interrupted, connection lost during call", false);
		}
	}

	/** Handles the server response package for a call procedure
	 * @param response The incoming call response from server
	 */
	public synchronized void onStartCallResponse(PTTStartCallResponse response) {
		this.onResponseReceived();
		if (!response.isOK())
		{
			this.abortCall("Call refused", true);
			// Only reason 1 triggers haltCall, and only reason 2 triggers a resync.
			if(response.getReason() == PTTStartCallResponse.REASON_GROUP_BUSY){
				log.warn("haltCall " + connector.haltCall());
			}

			// the server time may be out of sync, resync it
			if (PTTVersion.SERVER_VERSION.getVersionMajor() > 2 && response.getReason() == PTTStartCallResponse.REASON_MAX_DELAY) {
				// For example, with a start time of 10000 and now 10500 the difference is -500,
				// which is below 6000, so a resync runs.
				if(this.serverStartTime - connector.serverTime().getTime() < CLIENT_MAX_WAIT_TIME){
					connector.resyncServerTime();
				}
			}
		}
	}

	/** performs actions related to receiving a response of any type
	 * <p>Cancels the pending timers and marks the current call id as acknowledged.</p>
	 */
	private void onResponseReceived() {
		if(this.isAwaitingResponse()) {
			this.cancelUdpStartTimer();
			this.cancelResponseTimeout();
		}
		// Making acknowledged equal to pending is what turns isAwaitingResponse false.
		this.acknowledgedCallId = this.clientCallId;
	}

	/** Aborts the current call
	 * <p>Stops the recorder and, if it was active, fails the call.</p>
	 * @param message Note about why this call failed
	 * @param cancelCall whether the local call should be removed from the history
	 */
	private void abortCall(String message, boolean cancelCall) {
		// Does nothing when no recorder was active, so no error tone plays twice.
		if(this.stopRecording(true)) {
			// removes local call and finishes with sound to error
			this.failCall(message, cancelCall);
		}
	}
	
	/** Cancels the udp call start retransmission process
	 */
	private synchronized void cancelUdpStartTimer() {
		
		if (udpStartTimerTask != null) {
			udpStartTimerTask.cancel();
			udpStartTimerTask = null;
		}
	}
	
	/** cancels the pending response timeout task
	 */
	private synchronized void cancelResponseTimeout() {
		
		if (responseTimeoutTask != null) {
			responseTimeoutTask.cancel();
			responseTimeoutTask = null;
		}
	}


	/** Yields a sessionId, if this call was initiated with this property set
	 * @return the id
	 */
	public int getSessionId() {
		if (startRequest == null) {
			return -1;
		}
		return startRequest.getSessionId();
	}
	
//	--------------------------------------------------------------------------------	
	
	/**
	 * gracefully shuts down the timer 
	 */
	public void cancelTimerRecorderInGeneration()
	{
		if(recorderGenerationTask != null)
			recorderGenerationTask.cancel();
		if(recorderGenerationTimer != null){
			try{
				// The timer is discarded after this. stopCall creates a fresh one for each retry.
				recorderGenerationTimer.cancel();
				recorderGenerationTimer.purge();
			}catch(Exception e){
				log.error("Exception while canceling recorderInGenerationTimer " + e);
			}
		}
		recorderGenerationTask = null;
		recorderGenerationTimer = null;	
	}

}
