/*
 * Desktop client on top of PTTClient. The constructor loads the profile's J2SEClientProperties and
 * then runs Construct, which creates the controllers, sets protocol timing and subscriptions, and
 * applies the audio settings. Remote editors are proxies built lazily by ProxyFactory and cached
 * in fields; setConnected drops some of them so the next getter builds new ones. createSocket
 * connects over TCP, trying each resolved address in turn, and wraps the socket in a
 * TrafficCounter that stays reachable through getTrafficCounter. Settings are read from props and
 * saved on every write. resetUserData clears user settings, user stores and the direct call
 * history.
 */
package de.zaldevex.telco.voip.j2seapi;

import de.zaldevex.telco.voip.api.PTTClient;
import de.zaldevex.telco.voip.api.PTTConnectFailedException;
import de.zaldevex.telco.voip.api.PTTPropertyConstants;
import de.zaldevex.telco.voip.api.audio.CommonAudioFactory;
import de.zaldevex.telco.voip.api.audio.ToneGenerator;
import de.zaldevex.telco.voip.api.calls.CallController;
import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.clients.ClientListController;
import de.zaldevex.telco.voip.api.groups.GroupListControllerImpl;
import de.zaldevex.telco.voip.api.messaging.GenericMessageController;
import de.zaldevex.telco.voip.api.messaging.GenericMessageTypeHandler;
import de.zaldevex.telco.voip.api.storage.ObjectStore;
import de.zaldevex.telco.voip.j2seapi.audio.J2SEAudioFactory;
import de.zaldevex.telco.voip.j2seapi.rmi.ProxyFactory;
import de.zaldevex.telco.voip.j2seapi.storage.FileObjectStore;
import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.PTTMessageConstants;
import de.zaldevex.telco.voip.protocol.PTTNetSocket;
import de.zaldevex.telco.voip.protocol.PTTNetSocketImpl;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTPlatform;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.TrafficCounter;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageType;
import de.zaldevex.telco.voip.protocol.packets.PTTSwitchStatusRequest;
import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.AccessDeniedException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.CustomerEditor;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.DeviceEditor;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.GroupEditor;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.ObjectNotExistsException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.StatusEditor;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UserEditor;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UserSession;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.WaypointTO;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class J2SEClient extends PTTClient implements PTTPropertyConstants
{
	protected static final Log log = LogFactory.getLog(J2SEClient.class);
	/**
	 * Cached proxies; setConnected clears userSession, userEditor, groupEditor and deviceEditor,
	 * while statusEditor and customerEditor stay cached across it.
	 */
	private UserSession userSession = null;
	private UserEditor userEditor = null;
	private GroupEditor groupEditor = null;
	private StatusEditor statusEditor = null;
	private CustomerEditor customerEditor = null;
	private DeviceEditor deviceEditor = null;
	/**
	 * Wrapper around the most recent socket; null until createSocket succeeds.
	 */
	private TrafficCounter trafficCounter = null;

	/**
	 * Selects the property set and the file stores; the no-argument constructor uses "".
	 */
	protected String profile;

	public J2SEClientProperties props;

	// ==========================================================================
	/** Constructor using the default (empty) profile */
	// ==========================================================================
	public J2SEClient()
	{
		this("");
	}

	// ==========================================================================
	/** Constructor */
	// ==========================================================================
	public J2SEClient(String profile)
	{
		// Null is rejected, but an empty profile is accepted.
		if (profile == null)
			throw new IllegalArgumentException("Client name missing.");

		this.profile = profile;
		try
		{
			// A FileNotFoundException is logged and rethrown as IllegalArgumentException, without
			// the cause attached.
			this.props = new J2SEClientProperties(this.profile);
		}
		catch (FileNotFoundException e)
		{
			log.error("Can't access working dir to handle properties.", e);
			this.props = null;
			throw new IllegalArgumentException("No working directory.");
		}

		if (props == null)
		{
			throw new IllegalArgumentException("Properties are not initialized.");
		}

		// Runs during construction, so subclass overrides such as getProperty execute before the
		// subclass's field initializers.
		this.Construct();
	}

	public void Construct()
	{
		groupListController = new GroupListControllerImpl(this);
		clientListController = new ClientListController(this);
		// callController needs clientListController, so the list controller must be created first.
		callController = new CallController(this, clientListController, 100);
		messageController = new GenericMessageController(this);
		// These two lookups need messageController to be set already, so they follow its creation.
		getMessageController(PTTMessageConstants.DIRECT_CHAT_TYPE);
		getMessageController(PTTMessageConstants.GROUP_CHAT_TYPE);

		setCapabilities(19);
		setRetryDelays(PTTProtocol.MIN_RETRYTIME, PTTProtocol.MAX_RETRYTIME,
				PTTProtocol.PTT_RETRYTIME_FACTOR);
		// Keep-alive comes from "ptt.keepalivetime", with the moderate protocol interval as the
		// default.
		setKeepAliveInterval(getIntProperty("ptt.keepalivetime",
				PTTProtocol.PTT_KEEPALIVE_INTERVAL_MODERATE));
		// Subscribes only if the properties and isMapAllowed permit it at this point.
		subscribePositionUpdates();

		applyAudioSettings();
	}

	@Override
	public void applyAudioSettings()
	{
		// Reads the sampling rate (default 8000) and the Speex settings before creating the audio
		// factory.
		CommonAudioFactory.setSamplingRate(getProps().getInteger(
				"ptt.sound.sampling.rate", 8000));
		CommonAudioFactory.setSpeexQuality(getProps().getInteger("ptt.sound.speex.quality", DEFAULT_SOUND_SPEEX_QUALITY));
		CommonAudioFactory.setSpeexComplexity(getProps().getInteger("ptt.sound.speex.complexity", DEFAULT_SOUND_SPEEX_COMPLEXITY));
		setAudioFactory(new J2SEAudioFactory());

		// The local effect volume falls back to "ptt.sound.volume.sfx", which in turn falls back
		// to DEFAULT_SFX_VOLUME.
		int soundSfxVolume = getProps().getInteger("ptt.sound.volume.sfx", DEFAULT_SFX_VOLUME);
		ToneGenerator.setVolume(getProps().getInteger("ptt.sound.volume.sfx.local", soundSfxVolume));
	}

	/**
	 * The argument is ignored. Threads waiting on this client's monitor are woken first; then four
	 * proxies are dropped, so the next getter call builds fresh ones through ProxyFactory.
	 */
	public void setConnected(boolean connected)
	{
		synchronized (this)
		{
			notifyAll();
		}
		userSession = null;
		userEditor = null;
		groupEditor = null;
		deviceEditor = null;
	}

	// ==========================================================================
	/** Create UserSession-Proxy */
	// ==========================================================================
	public UserSession getUserSession()
	{
		// Built once and reused until setConnected clears it.
		if (userSession != null)
			return userSession;
		userSession = (UserSession) ProxyFactory.createProxy(UserSession.class, this);
		return userSession;
	}

	// ==========================================================================
	/** Create UserEditor-Proxy */
	// ==========================================================================
	public UserEditor getUserEditor()
	{
		if (userEditor != null)
			return userEditor;
		userEditor = (UserEditor) ProxyFactory.createProxy(UserEditor.class, this);
		return userEditor;
	}

	// ==========================================================================
	/** Create GroupEditor-Proxy */
	// ==========================================================================
	public GroupEditor getGroupEditor()
	{
		if (groupEditor != null)
			return groupEditor;
		groupEditor = (GroupEditor) ProxyFactory.createProxy(GroupEditor.class, this);
		return groupEditor;
	}

	// ==========================================================================
	/** Create StatusEditor-Proxy */
	// ==========================================================================
	public StatusEditor getStatusEditor()
	{
		if (statusEditor != null)
			return statusEditor;
		statusEditor = (StatusEditor) ProxyFactory.createProxy(StatusEditor.class, this);
		return statusEditor;
	}

	// ==========================================================================
	/** Create CustomerEditor-Proxy */
	// ==========================================================================
	public CustomerEditor getCustomerEditor()
	{
		if (customerEditor != null)
			return customerEditor;
		customerEditor = (CustomerEditor) ProxyFactory.createProxy(CustomerEditor.class, this);
		return customerEditor;
	}

	// ==========================================================================
	/** Create DeviceEditor-Proxy */
	// ==========================================================================
	public DeviceEditor getDeviceEditor()
	{
		if (deviceEditor != null)
			return deviceEditor;
		deviceEditor = (DeviceEditor) ProxyFactory.createProxy(DeviceEditor.class, this);
		return deviceEditor;
	}

	// ==========================================================================
	/** Asynchronous switch status */
	// ==========================================================================
	public void asyncSwitchStatus(int status) throws PTTRemoteException
	{
		// Unlike switchStatus, this one fails fast when not connected and reports send errors to
		// the caller as PTTRemoteException.
		if (!isConnected())
			throw new PTTRemoteException("Not connected");

		try
		{
			sendPacket(new PTTSwitchStatusRequest(status));
		}
		catch (IOException e)
		{
			throw new PTTRemoteException("IO exception", e);
		}
	}

	// ==========================================================================
	/** Set subscription to receive geomap updates from server. */
	// ==========================================================================
	public void subscribePositionUpdates()
	{
		// Subscribes only when the geo map panel property is true and isMapAllowed holds; it uses
		// the same subscription code that unsubscribePositionUpdates clears.
		if (hasPositioningFeature() && isMapAllowed())
		{
			log.debug("subscribe position updates");
			setSubscription(2);
		}
	}

	// ==========================================================================
	/** Clear subscription to stop receiving geomap updates from server. */
	// ==========================================================================
	public void unsubscribePositionUpdates()
	{
		log.debug("unsubscribe position updates");
		// Clears the subscription without checking the conditions used to set it.
		clearSubscription(2);
	}

	// ==========================================================================
	/** Determine if the geomap panel is enabled in the properties */
	// ==========================================================================
	public boolean hasPositioningFeature()
	{
		// A missing key passes null to stringIsTrue.
		return J2SEClientProperties.stringIsTrue(getProperty("ptt.gui.geoMapPanel.Visible"));
	}

	// ==========================================================================
	/** Close the voip client and shutdown threads etc. */
	// ==========================================================================
	public void close()
	{
		stopClient();
	}

	// ==========================================================================
	/** Get remote server inetaddr */
	// ==========================================================================
	public String getRemoteAddress()
	{
		if (isConnected())
		{
			 // When disconnected, returns the literal text "not connected" instead of an address.
			 return getSocket().getRemoteAddress();
		}else
		{
			return "not connected";
		}
	}

	// tracking stuff
	/**
	 * get waypoints from a given time range.
	 *
	 * @param clientAddr queried client. (user or netradio)
	 * @param starttime starttime. if null a default of one year ago is used
	 * @param endtime endtime. if null a default of now is used
	 * @param dateRangeSelectionIds date range selection representing the queried timerange
	 * @return list of the retrieved waypoints, or null on error
	 */
	// ==========================================================================
	public List<WaypointTO> getLocationTracking(int clientAddr, Date starttime, Date endtime,
			Set<Integer> dateRangeSelectionIds)
	{
		// check if all parameter are set and apply defaults if not
		if (starttime == null)
		{
			// Missing bounds default to the window from one year before now up to now.
			final int defaultYearOffset = -1;
			Calendar defaultMinDate = Calendar.getInstance();
			defaultMinDate.add(Calendar.YEAR, defaultYearOffset);
			starttime = new Date(defaultMinDate.getTimeInMillis());
		}
		if (endtime == null)
		{
			Calendar defaultMaxDate = Calendar.getInstance();
			endtime = new Date(defaultMaxDate.getTimeInMillis());
		}

		// Stays null if the remote call fails with any of the three caught exceptions; these are
		// only logged.
		List<WaypointTO> wps = null;
		log.debug(clientAddr + " " + starttime + " " + endtime);
		try
		{
			wps = getUserEditor().getWaypoints(clientAddr, starttime, endtime);
		}
		catch (PTTRemoteException e)
		{
			log.error(e);
		}
		catch (AccessDeniedException e)
		{
			log.error(e);
		}
		catch (ObjectNotExistsException e)
		{
			log.error(e);
		}

		return wps;
	}

	@Override
	public PTTNetSocket createSocket(String host, int port) throws PTTConnectFailedException
	{
		// Null is rejected up front; other hosts are resolved by InetAddress.getAllByName.
		if (host == null)
			throw new IllegalArgumentException("host is null");
		try
		{
			// The socket is wrapped in a TrafficCounter and kept, so getTrafficCounter reports on
			// the latest connection only.
			// A socket whose connect failed is closed for good, so each resolved address gets a new
			// TimedSocket.
			TimedSocket s = null;
			IOException lastError = null;
			for (InetAddress address : InetAddress.getAllByName(host))
			{
				try
				{
					// The numeric address text resolves to just that one address inside
					// TimedSocket, so each pass of this loop tries a single address with the 8500
					// ms timeout.
					s = new TimedSocket(address.getHostAddress(), port);
					break;
				}
				catch (IOException e)
				{
					lastError = e;
				}
			}
			if (s == null)
				throw lastError != null ? lastError : new IOException("Unknown connect error.");
			// The layers are TimedSocket, then PTTNetSocketImpl, then TrafficCounter, and the
			// counter is what callers receive.
			PTTNetSocketImpl socket = new PTTNetSocketImpl(s, host);
			trafficCounter = new TrafficCounter(socket);
			return trafficCounter;
		}
		catch (UnknownHostException e)
		{
			// An unknown host maps to code 12 without text; any other IO failure maps to code 3
			// with the exception message.
			throw new PTTConnectFailedException(12, null);
		}
		catch (IOException e)
		{
			throw new PTTConnectFailedException(3,
					e.getMessage());
		}
	}

	// socket trying each resolved address of the host with a connect timeout.
	class TimedSocket extends Socket
	{
		/**
		 * Resolves host, tries each address with an 8500 ms connect timeout, logs any exception
		 * and moves on, and stops at the first connect that does not throw.
		 */
		public TimedSocket(String host, int port) throws IOException, UnknownHostException
		{
			super();

			InetAddress[] allByName = InetAddress.getAllByName(host);
			for (InetAddress address : allByName)
			{
				try
				{
					final int connectTimeout = 8500;
					this.connect(new InetSocketAddress(address.getHostAddress(), port),
							connectTimeout);
				}
				catch (Exception e)
				{
					log.warn("could not connect to " + (address != null ? address.getHostAddress() : "null"), e);
					continue;
				}
				break;
			}
			// Throws if no attempt left the socket connected.
			if (!isConnected())
			{
				throw new IOException("Unknown connect error.");
			}
		}
	}

	public ClientData findClient(int userId)
	{
		// Returns whatever the client list controller holds for this id, which may be null.
		return clientListController.getClientData(userId);
	}

	public String getAlias(int userId)
	{
		// Uses the locally known descriptor first and asks the server only when there is none; any
		// exception in the remote lookup yields "Unknown".
		ClientData cd = clientListController.getClientData(userId);
		ClientDescriptor descriptor = null;
		if (cd != null)
		{
			descriptor = cd.getDescriptor();
		}
		if (descriptor == null)
		{
			try
			{
				return getUserEditor().getUser(userId).getAlias();
			}
			catch (Exception e)
			{
				return "Unknown";
			}
		}
		return descriptor.alias;
	}

	public GenericMessageTypeHandler getMessageController(MessageType messageType)
	{
		return messageController.getHandler(messageType);
	}

	public void sendTextMessage(String address, String text, Object context)
	{
	}

	public TrafficCounter getTrafficCounter()
	{
		// Null before the first connection; each createSocket replaces it.
		return trafficCounter;
	}

	// Sende einen statuswechseln an den Server
	public void switchStatus(int status)
	{
		// Errors are logged rather than thrown, and there is no connection check.
		sendQuietly(new PTTSwitchStatusRequest(status));
	}

	/**
	 * A PTTRemoteException from sendPacket is logged and swallowed.
	 */
	private void sendQuietly(PTTPacket packet)
	{
		try
		{
			sendPacket(packet);
		}
		catch (PTTRemoteException e)
		{
			log.error(e);
		}
	}

	// neuen Session Call starten
	public void createSession(String id)
	{
		// The id must be decimal digits; a NumberFormatException reaches the caller.
		int addr = Integer.parseInt(id);
		getCallController().createSession(0, addr, true, "");
	}

	// Session Call starten
	public void startSessionCall(String id)
	{
		int addr = Integer.parseInt(id);
		getCallController().startSessionCall(3, addr);
	}

	// Sende neue Direct Call
	public void startDirectCall(String id)
	{
		int usr = Integer.parseInt(id);
		getCallController().startDirectCall(1, usr);
	}

	// Sende Group Call an server
	public void startGroupCall()
	{
		getCallController().startDirectCall(0,
				-1);
	}

	// Beende laufenden Group Call
	public void stopGroupCall()
	{
		getCallController().stopCall();
	}

	// Einstellungen

	@Override
	public String getProperty(String key)
	{
		return getProps().getValue(key);
	}

	@Override
	public void setProperty(String key, String value)
	{
		// Saves props on every set, so N calls store N times.
		getProps().setValue(key, value, true);
		getProps().store();
	}

	@Override
	public ObjectStore newStore(String name)
	{
		// File store named by both the profile and the store name.
		return new FileObjectStore(profile, name);
	}

	@Override
	public void resetUserData() throws IOException
	{
		// Order: reset the property values, notify via onStoreReset, empty the "user." stores,
		// then clear the direct call history.
		getProps().resetUserData();

		onStoreReset();

		// cleanup all user stores
		String[] store = FileObjectStore.listStores(profile);
		for (int i = 0; i < store.length; i++)
		{
			log.info("found store: " + store[i]);
			// Only stores whose names start with "user." are emptied; other stores are kept.
			if (store[i].startsWith("user."))
			{
				log.info("cleanup store: " + store[i]);
				getStore(store[i]).deleteAll();
			}
		}

		getCallController().getDirectCallHistory().clear();
	}

	@Override
	public PTTPlatform getPlatform()
	{
		return PTTPlatform.PLATTFORM_GENERIC_J2SE_API;
	}

	@Override
	public PTTClientType getClientType()
	{
		return PTTClientType.UNKNOWN_CLIENT;
	}

	public J2SEClientProperties getProps()
	{
		// Set in the constructor before Construct runs, so it is non-null for every method called
		// after construction starts.
		return props;
	}
}
