/*
 * Wraps a PTT network socket with a keep-alive watchdog, a TimeoutThread built with currentTimeout
 * and this object as listener, whose expiry reaches timedout(). Sent fragments and read packets
 * reset or retune that timeout. Queuing a request shortens it to maxDelay, and queuing a
 * keep-alive sets timedOutFlag, so the next expiry closes the socket unless a packet arrives
 * first. While a keep-alive is unanswered, a Timer repeats UDP ack packets that carry the elapsed
 * time. Greeting, login and time sync are blocking request and response exchanges over readPacket.
 */
package de.zaldevex.telco.voip.api;

import com.elvirix.obfuscated.BasePttSocket;
import com.elvirix.obfuscated.BufferedInput;
import com.elvirix.obfuscated.DecodeException;
import com.elvirix.obfuscated.PacketFragment;
import com.elvirix.obfuscated.PTTAckPacket;
import com.elvirix.obfuscated.PTTUdpPacket;
import com.elvirix.obfuscated.PttDefaultException;
import com.elvirix.obfuscated.TimeoutListener;
import com.elvirix.obfuscated.TimeoutThread;

import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.PTTConfigure;
import de.zaldevex.telco.voip.protocol.PTTNetSocket;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTPlatform;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.packets.PTTConfigureParameter;
import de.zaldevex.telco.voip.protocol.packets.PTTKeepAliveRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTLoginRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTLoginResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTServerGreeting;
import de.zaldevex.telco.voip.protocol.packets.PTTTimesyncAck;
import de.zaldevex.telco.voip.protocol.packets.PTTTimesyncRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTTimesyncResponse;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the client high level socket to the server. This will make sure, that
 * the network keep alive is satisfied.
 */
public class PTTClientSocket extends BasePttSocket implements TimeoutListener
{
	/**
	 * Period in ms between repeated UDP wakeups; the first one is sent immediately by
	 * scheduleWakeup.
	 */
	public static final int UDP_SOCKET_WAKEUP_TIMER_INTERVAL = 250;

	private static Log log = LogFactory.getLog(PTTClientSocket.class);

	/**
	 * Start of the current wakeup series; each UDP ack carries the ms elapsed since then.
	 */
	private long wakeupSentAt;

	/**
	 * Server clock minus local clock as estimated by doTimesync; 0 until a sync succeeds.
	 */
	private long timeDiffMs;

	private TimerTask wakeupTask;

	private int clientId;

	private boolean debugLogging = false;

	private String deviceTypeInfo = null;

	/**
	 * Interval used when nothing is pending; a KEEPALIVE_TIMEOUT configure parameter replaces it.
	 */
	private int idleTimeoutValue = PTTProtocol.PTT_KEEPALIVE_INTERVAL_MODERATE;

	/**
	 * Short timeout while a request awaits an answer, and also the elapsed time after which UDP
	 * wakeups stop.
	 */
	private int maxDelay = PTTProtocol.PTT_MAX_DELAY + PTTProtocol.MAX_VOICE_DELAY;

	private int voiceDelay = PTTProtocol.MAX_VOICE_DELAY;

	/**
	 * Copy of the timeout last handed to keepAliveThread. Values above maxDelay mean idle mode,
	 * and restartKeepAlive builds the new thread from it.
	 */
	private int currentTimeout = idleTimeoutValue;

	private TimeoutThread keepAliveThread = null;

	private boolean closing = false;

	//indicates if a timeout is due, so any packet read marks the timeout to cancelled
	private volatile boolean timedOutFlag = false;

	private Timer timer = new Timer();

	private PTTPlatform platform;

	private int appVersion;

	private PTTClientType clientType;

	public PTTClientSocket(PTTNetSocket socket, PTTPlatform platform, int clientVersion, PTTClientType clientType)
			throws IOException
	{
		super(socket);
		this.platform = platform;
		if (this.platform == null)
		{
			this.platform = PTTPlatform.PLATTFORM_UNKNOWN;
		}
		this.appVersion = clientVersion;
		this.clientType = clientType;
		if (this.clientType == null)
		{
			this.clientType = PTTClientType.UNKNOWN_CLIENT;
		}
		// Start idle timeout thread
		restartKeepAlive();
	}

	/**
	 * Interrupts a still running watchdog before replacing it, so two threads never both call
	 * timedout for this socket.
	 */
	private void restartKeepAlive()
	{
		if (keepAliveThread != null && keepAliveThread.isAlive())
		{
			keepAliveThread.interrupt();
		}
		keepAliveThread = new TimeoutThread(currentTimeout, this);
		keepAliveThread.setName("KeepAliveThread");
		log.info("KeepAliveThread started with interval of " + currentTimeout + "ms");
		keepAliveThread.start();
	}

	public void onFragmentSent(PacketFragment packetFragment)
	{
		if (debugLogging)
			log.debug("onFragmentSent: " + packetFragment.toString());
		// Only in idle mode does sending restart the countdown; while a request is pending the
		// short timeout keeps running, so a missing answer is still noticed.
		if (currentTimeout > maxDelay)
		{
			keepAliveThread.reset();
			if (debugLogging)
				log.debug("onFragmentSent: timeout restart, " + keepAliveThread.getTimeout() + "ms");
			// Check if thread is still alive
			if (!keepAliveThread.isAlive() && keepAliveThread.getTimeout() > 0)
			{
				log.fatal("KeepAliveThread is dead, restarting.");
				restartKeepAlive();
			}
		}
	}

	public void onFragmentRead(PacketFragment packet)
	{
	}

	public void onPacketRead(PTTPacket data)
	{
		if (debugLogging)
			log.debug("onPacketRead: " + data.toString());
		if (data instanceof PTTConfigureParameter)
		{
			PTTConfigureParameter configureParam = (PTTConfigureParameter) data;
			if (configureParam.getConfigureCode() == PTTConfigure.KEEPALIVE_TIMEOUT && configureParam.getValue() != null)
			{
				// parse value and set idle timeout
				if (configureParam.getValue().equals("-1"))
				{
					idleTimeoutValue = PTTProtocol.PTT_KEEPALIVE_INTERVAL_MODERATE;
				}
				else
					idleTimeoutValue = Integer.parseInt(configureParam.getValue()) * 1000;
				// The flag is cleared first so that the restarted countdown leads to a normal
				// keep-alive send, not to a failure.
				timedOutFlag = false;
				setIdleTimeoutValue(idleTimeoutValue);
				log.info("onPacketRead: set idle timeout value to " + idleTimeoutValue + "ms (PTTConfigureParameter)");
			}
		}
		else if (data instanceof PTTKeepAliveRequest)
		{
			// A keep-alive request from the server proves the link works, so any outstanding probe
			// counts as answered.
			timedOutFlag = false;
			setIdleTimeoutValue(idleTimeoutValue);
		}
		else if (timedOutFlag)
		{
			//any other packet received with timeout => reset
			timedOutFlag = false;
			setIdleTimeoutValue(idleTimeoutValue);
			if (debugLogging)
				log.debug("onPacketRead: set KeepAlive timeout to idle mode: " + keepAliveThread.getTimeout() + "ms");
		}
	}

	public void onPacketQueued(PTTPacket data)
	{
		switch (data.getCode())
		{
		case PTTProtocol.PTT_LOGIN_REQUEST:
		case PTTProtocol.PTT_STARTCALL_REQUEST:
		case PTTProtocol.PTT_GROUP_SWITCH_REQUEST:
		case PTTProtocol.PTT_SESSION_CREATE:
		case PTTProtocol.PTT_SWITCH_STATUS_REQUEST:
		case PTTProtocol.PTT_SUBMIT_MESSAGE_REQUEST:
		case PTTProtocol.PTT_SEARCH_GROUP_REQUEST:
		case PTTProtocol.PTT_GROUP_REQUEST:
		case PTTProtocol.PTT_SEARCH_USER_REQUEST:
			// configure maxDelay and restart timeout thread
			if (currentTimeout > maxDelay)
				setIdleTimeoutValue(maxDelay);
			break;
		case PTTProtocol.PTT_KEEPALIVE_REQUEST:
			/*
			 * keep-alive request queued: wait for the answer with a short
			 * timeout, so a lost connection can be handled
			 */
			timedOutFlag = true;
			if (currentTimeout==5000){
				setIdleTimeoutValue(5000); //a running 5 second check keeps its interval
			}else{				
				setIdleTimeoutValue(voiceDelay);
			}
			break;
		}
		if (debugLogging)
			log.info("onPacketQueued: " + data.toString() + ", timeout value: " + currentTimeout + "ms");
	}

	public void close()
	{
		// A repeated close only interrupts the watchdog again; super.close runs once.
		if (closing)
		{
			log.warn("Socket already closing down...");
			keepAliveThread.interrupt();
		}
		else
		{
			closing = true;
			try
			{
				// Stop timeout thread
				timedOutFlag = false;
				// Setting the timeout to 0 before interrupting disables the dead-thread restarts
				// in onFragmentSent, setIdleTimeoutValue and timedout, since each requires a
				// timeout above 0.
				keepAliveThread.setTimeout(0);
				keepAliveThread.interrupt();
				timer.cancel();
			}
			catch (Exception e)
			{
				log.error("close", e);
			}
			log.warn("Socket to be closed: Disconnect in write thread");
			super.close();
			log.warn("Socket closed: Disconnect in write thread");
		}
	}

	public void setDeviceTypeInformation(String deviceTypeInfo)
	{
		this.deviceTypeInfo = deviceTypeInfo;
	}

	public void setIdleTimeoutValue(int idleTimeoutValue)
	{
		// currentTimeout must be updated before the dead-thread check, because restartKeepAlive
		// builds the replacement thread from it.
		keepAliveThread.setTimeout(idleTimeoutValue);
		currentTimeout = idleTimeoutValue;
		keepAliveThread.reset();
		// Check if thread is still alive and we should have a running thread
		if (!keepAliveThread.isAlive() && keepAliveThread.getTimeout() > 0)
		{
			log.fatal("KeepAliveThread is dead, restarting.");
			restartKeepAlive();
		}
	}

	public boolean isTimedout()
	{
		return timedOutFlag;
	}

	/**
	 * Watchdog callback with three outcomes. A dead thread with a positive timeout is restarted. A
	 * probe still outstanding ends in an IOException and close. Otherwise a keep-alive is sent and
	 * UDP wakeups begin.
	 */
	public void timedout()
	{
		try
		{
			// Check if thread is still alive and we should have a running thread
			if (!keepAliveThread.isAlive() && keepAliveThread.getTimeout() > 0)
			{
				log.error("KeepAliveThread is dead, restarting");
				restartKeepAlive();
			}
			else
			{
				if (timedOutFlag)
				{
					//reset the timedOutFlag
					timedOutFlag = false;
					throw new IOException("PTT Timeout by PTT_KEEPALIVE_REQUEST probe");
				}
				
				log.debug("PTT_KEEPALIVE_REQUEST will be send");
				sendPacket(new PTTKeepAliveRequest());

				// additionally send wakeups on UDP until the keep-alive is answered
				scheduleWakeup();
			}
		}
		catch (IOException e)
		{
			log.error("Connection lost detected by timeout PTT_KEEPALIVE_REQUEST ran into IOException: " + e.getMessage());
			// Covers both the probe failure thrown above and send errors; either one closes the
			// socket.
			close();
		}
	}

	private void scheduleWakeup()
	{
		// The wakeups are timed from this moment: one is sent now, then the timer repeats it every
		// 250 ms.
		wakeupSentAt = System.currentTimeMillis();
		sendUdpWakeup();
		wakeupTask = new TimerTask()
		{
			public void run()
			{
				sendUdpWakeup();
			}
		};
		timer.schedule(wakeupTask, UDP_SOCKET_WAKEUP_TIMER_INTERVAL, UDP_SOCKET_WAKEUP_TIMER_INTERVAL);
	}

	/**
	 * send a wakeup packet on the udp socket while a keep-alive is unanswered
	 */
	final synchronized void sendUdpWakeup()
	{
		// A cleared flag means the keep-alive was answered or the socket is closing, so the
		// repeating task stops itself.
		if (!timedOutFlag)
		{
			if (debugLogging)
				log.debug("response on UDPWakeUp arrived already");
			cancelWakeup();
			return;
		}

		if (debugLogging)
			log.info("sending socket wakeup on UDP");
		PTTAckPacket ack = new PTTAckPacket(getClientId());
		
		// Elapsed ms since the series began, e.g. about 0 for the first send, then 250, 500, 750
		// on the timer runs.
		ack.sequenceNr = (int) (System.currentTimeMillis() - wakeupSentAt);
		if (debugLogging)
			log.debug("packetDelay: " + ack.sequenceNr + "ms");

		try
		{
			sendPacket(ack);
		}
		catch (Exception ignore)
		{
			// Send failures are only logged, so later timer runs still try again.
			log.warn("UDP", ignore);
		}
		
		// Stops once maxDelay has elapsed. timedOutFlag stays set, so the watchdog's next expiry
		// still closes the socket.
		if (ack.sequenceNr >= maxDelay)
		{
			log.info("UDP wakeup stopped, PTTKeepAliveRequest wasn't answered in time");
			cancelWakeup();
		}
	}

	private synchronized void cancelWakeup()
	{
		if (wakeupTask != null)
		{
			wakeupTask.cancel();
			wakeupTask = null;
		}
	}

	/**
	 * Replaces the input stream under the same monitor that readGreetingMessage and sendLogin hold
	 * while reading.
	 */
	public synchronized void allowBufferedInput()
	{
		// Buffer socket
		in = new BufferedInput(in, 4048);
	}

	public synchronized PTTServerGreeting readGreetingMessage() throws IOException, DecodeException,
			PttDefaultException
	{
		// Must be the first packet from the server; the client id stored here is later put into
		// UDP ack packets.
		PTTPacket response = readPacket();
		if (response.getCode() != PTTProtocol.PTT_SERVER_GREETING)
		{
			throw new DecodeException("Protocol error. Server did not send PTT_HELLO");
		}
		PTTServerGreeting reply = (PTTServerGreeting) response;
		this.clientId = reply.getClientId();
		return reply;
	}

	public synchronized PTTLoginResponse sendLogin(String username, String password, String deviceId, String accessToken,
			int retryCount, int deviceType,long lastCallTimestamp,long kickClientId) throws IOException,
			DecodeException, PttDefaultException
	{
		PTTLoginRequest login = new PTTLoginRequest(username, password, deviceId, accessToken, retryCount, deviceType);
		login.setClientInfo(this.platform, appVersion, clientType, deviceTypeInfo);
		login.setLastTimestamp(lastCallTimestamp);
		login.setKickClientId(kickClientId);
		log.info("sending login: " + login.toString());
		// Blocking exchange: the packet read next must be the login response, otherwise a
		// DecodeException is thrown.
		sendPacket(login);
		PTTPacket pkt = readPacket();
		if (pkt.getCode() != PTTProtocol.PTT_LOGIN_RESPONSE)
		{
			throw new DecodeException("Unexpected login response. got code: " + pkt.getCode());
		}
		return (PTTLoginResponse) pkt;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setUdpPort(int port) throws IOException
	{
		socket.setUdpPort(port);
	}

	public void sendPacket(PTTUdpPacket packet) throws IllegalStateException, IOException
	{
		// Goes directly to the socket's UDP channel; per PTTConnection the UDP port must have been
		// set through setUdpPort.
		socket.sendUdpPacket(packet.serialize());
	}
	
	/**
	 * @return positive or negative difference of our system clock to the server clock
	 */
	public long getTimeDiffMs()
	{
		return timeDiffMs;
	}

	/**
	 * @return time diff in ms
	 * @throws DecodeException if the request failed
	 * @throws IOException if the request failed due to a network problem
	 */
	public long doTimesync() throws IOException, DecodeException
	{
		final long timeThresholdMs = 8000;
		long timeoutTcpMs = 500;
		for (long i = 0; i < 6; ++i)
		{
			PTTTimesyncRequest timesyncRequest = new PTTTimesyncRequest();
			sendPacket(timesyncRequest);
			
			long localTime = System.currentTimeMillis();
			
			PTTPacket response = readPacket();
			if (response.getCode() != PTTProtocol.PTT_TIMESYNC_RESPONSE)
			{
				throw new DecodeException("Try to read PTT_TIMESYNC_RESPONSE (code 8). got: " + response.getCode());			
			}
			PTTTimesyncResponse syncResponse = (PTTTimesyncResponse) response;

			long currTime = System.currentTimeMillis();
			
			long timeDiff = currTime - localTime;
			
			if (timeDiff < timeoutTcpMs)
			{
				// The server time is taken as the local midpoint of the round trip, e.g. server
				// 10000, sent at 9000, round trip 200 gives 10000 - 9100 = 900.
				timeDiffMs = syncResponse.getServerTime() - (localTime + timeDiff/2);
				// The measured round trip is reported back to the server before returning.
				PTTTimesyncAck ack = new PTTTimesyncAck(timeDiff);
				sendPacket(ack);
				return timeDiffMs;
			}			
			if (timeoutTcpMs < timeThresholdMs)
			{
				timeoutTcpMs *= 2;
				if (timeoutTcpMs > timeThresholdMs)
				{
					timeoutTcpMs = timeThresholdMs;					
				}
			}
		}
		// only reached for a very bad connection
		throw new DecodeException("Timesync cannot be acquired. Too many re-tries (very bad connection). Aborting.");	
	}

}
