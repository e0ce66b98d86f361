package de.zaldevex.telco.voip.api;

import com.elvirix.obfuscated.Constants;
import com.elvirix.obfuscated.DecodeException;
import com.elvirix.obfuscated.BasePttSocket;
import com.elvirix.obfuscated.LocaleManager;
import com.elvirix.obfuscated.PTTUdpPacket;
import com.elvirix.obfuscated.TextUtils;

import de.zaldevex.telco.util.MD5;
import de.zaldevex.telco.voip.api.audio.PTTAudioFactory;
import de.zaldevex.telco.voip.api.audio.ToneGenerator;
import de.zaldevex.telco.voip.api.storage.ObjectStore;
import de.zaldevex.telco.voip.protocol.PTTAddress;
import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.PTTConfigure;
import de.zaldevex.telco.voip.protocol.PTTNetSocket;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTPlatform;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.PTTResponseCallback;
import de.zaldevex.telco.voip.protocol.PTTVersion;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.SoftwareUpdateDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTAutoConfigRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTBye;
import de.zaldevex.telco.voip.protocol.packets.PTTChangeNotificationSubscription;
import de.zaldevex.telco.voip.protocol.packets.PTTConfigureParameter;
import de.zaldevex.telco.voip.protocol.packets.PTTLoginResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTServerGreeting;
import de.zaldevex.telco.voip.protocol.packets.PTTStatusListMessage;
import de.zaldevex.telco.voip.protocol.packets.PTTSwitchStatusMessage;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateCurrentGroup;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateTimestamp;
import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * PTT client class. This class handles all that has to be done to utilize the client API. Receiving packets is done
 * in a dedicated thread.<br>
 * Most of the methods will also work before logging in (most dealing with the "current" ids do not).
 *
 * @see PTTConnector
 */
public abstract class PTTClient extends PTTConnector implements
        PTTPropertyConstants {

    static final Log log = LogFactory.getLog(PTTClient.class);

    protected static boolean wasConnected = false;
    private static PTTClient instance = null;

    /**
     * Status id held before switching away from a status id of 20 or more. Used as fallback for the status flags.
     */
    private int lastStatusId;

    // fields
    /**
     * set to true if client is running
     */
    volatile boolean started = false;

    /**
     * store name -> object store
     */
    private final Hashtable objectStores = new Hashtable();

    /**
     * Account information, e.g. login data, is saved here. The methods to read or store login data also access this
     * class.
     */
    private final PTTAccountInfo accountInfo = new PTTAccountInfo();

    /**
     * Gets the information about this user, filled in by successful login
     */
    private ClientDescriptor clientDescriptor = null;

    private String currentCustomer = null;

    /**
     * Client id sent with the login. Taken from the last login response or the server greeting.
     */
    private long kickClientId = -1;

    /**
     * Bit field of the client capabilities
     */
    private int capabilities = 0;

    /**
     * Current reconnect delay in milliseconds
     */
    private int retryCount = 0;

    /**
     * Minimum delay for {@link #waitReconnectDelay()}
     */
    private int minRetryTime = PTTProtocol.MIN_RETRYTIME;

    /**
     * Maximum delay for {@link #waitReconnectDelay()}
     */
    private int maxRetryTime = PTTProtocol.MAX_RETRYTIME;
    /**
     * Increase factor for {@link #waitReconnectDelay()}
     */
    private int retryFactor = PTTProtocol.PTT_RETRYTIME_FACTOR;

    /**
     * Value for <i>keepAliveInterval</i>, may be changed by the server configuration
     */
    private int keepAliveInterval = PTTProtocol.PTT_KEEPALIVE_INTERVAL;

    private int serverSideGeoLayer = -1;

    // true if notification sounds are muted
    private boolean muteNotificationSounds = false;

    private boolean mapAllowed = true;

    // cached current status settings
    private GroupDescriptor currentGroup = null;

    /**
     * Reason code of the current connection state
     */
    private int connectionState = PTTProtocol.PTT_DISCONNECT_REASON_UNKNOWN;

    private long lastTimestamp = 0;

    private String lastErrorMessage = null;

    private PTTClientSocket socket = null;

    private Thread readThread = null;

    private PTTAudioFactory audioFactory = new NullAudioFactory();

    /**
     * Cached mapping status id -> StatusDescriptor
     */
    private final Hashtable statusDescriptors = new Hashtable();

    private final String connectionLock = "not empty";

    /**
     * General object for locking.
     */
    private final String fieldsLock = "fields lock";

    // calculate the server time using an offset: now() + offset
    private long serverTimeOffset = Long.MIN_VALUE;

    private PTTConnectorListener connectorListener;

    private Thread connectionLostToneThread;

    /**
     * Constructor
     */
    public PTTClient() {
        connectorListener = null;
        connectionLostToneThread = null;
        instance = this;
        getStatusList();
    }

    /**
     * Gets the singleton {@link PTTClient} object
     *
     * @return the {@link PTTClient} object
     */
    public static PTTClient getInstance() {
        return instance;
    }

    public long getLastTimestamp() {
        if (lastTimestamp == 0) {
            setLastTimestamp(getLongProperty("user.lastTimestamp", -1L));
        }
        return lastTimestamp;
    }

    /**
     * Sets the last timestamp and stores it in the properties.
     *
     * @param lastTimestamp the timestamp to set
     * @see PTTClient#getLastTimestamp()
     */
    public void setLastTimestamp(long lastTimestamp) {
        this.lastTimestamp = lastTimestamp;
        setProperty("user.lastTimestamp", "" + lastTimestamp);
    }

    /**
     * Resets the last timestamp.
     *
     * @see de.zaldevex.telco.voip.api.PTTConnectorListener#onStoreReset()
     */
    @Override
    public void onStoreReset() {
        setLastTimestamp(-1);
    }

    /**
     * Install a listener to handle connection problems.
     */
    private void installConnectorListener() {
        if (connectorListener != null) {
            return;
        }
        connectorListener = new PTTConnectorListener() {
            /**
             * Reset connect info
             * @see PTTConnectorListener#onPTTConnected(PTTClientSocket, ClientDescriptor)
             */
            @Override
            public void onPTTConnected(PTTClientSocket sock, ClientDescriptor clientDesc) {
                if (getBusy() == STATE_UNAVAILABLE) {
                    setBusy(getBusy()); // call calls fireOnPTTBusyChanged()
                }

                // only notify if no pending connection lost tone was cancelled
                if (!cancelConnectionLostTone() && TextUtils.isTrue(getProperty("ptt.sound.connected", "true"))
                        && !suppressNotificationSounds()) {
                    getAudioFactory().playTone(ToneGenerator.getConnectionEstablishedTone(), false);
                }
            }

            /**
             * Schedules the connection lost tone
             * @see PTTConnectorListener#onPTTDisconnected(boolean, int, String, int)
             */
            @Override
            public void onPTTDisconnected(boolean wasConnected, int reason, String errMsg, int otherClient) {
                if (!wasConnected) {
                    return;
                }

                switch (reason) {
                    case PTTProtocol.PTT_DISCONNECT_REASON_LOGOUT:
                        PTTClient.wasConnected = false;
                        cancelConnectionLostTone();
                        scheduleConnectionLostTone(1);
                        break;

                    case PTTProtocol.PTT_DISCONNECT_REASON_LOGIN_REFUSED:
                    case PTTProtocol.PTT_DISCONNECT_REASON_ALREADY_LOGGED_IN:
                    case PTTProtocol.PTT_DISCONNECT_REASON_KICKED:
                        PTTClient.wasConnected = false;
                        cancelConnectionLostTone();
                        scheduleConnectionLostTone(250);
                        break;

                    default: {
                        scheduleConnectionLostTone(PTTProtocol.DEFAULT_CONNECTION_LOST_DELAY * 1000);
                        break;
                    }
                }
            }

            @Override
            public void onPTTStatusChanged(int newStatusId) {
                // intentionally empty:
                // will not handle status changes
            }
        };

        addConnectorListener(connectorListener);
    }

    /**
     * Cancel/stop the currently scheduled connection lost tone
     *
     * @return true if one was scheduled and still pending
     */
    final boolean cancelConnectionLostTone() {
        if (connectionLostToneThread != null && connectionLostToneThread.isAlive()) {
            connectionLostToneThread.interrupt();
            connectionLostToneThread = null;
            return true;
        }
        connectionLostToneThread = null;
        return false;
    }

    /**
     * Plays the connection lost tone after the specified delay, unless cancelled before
     *
     * @param delay in milliseconds
     */
    final void scheduleConnectionLostTone(final long delay) {
        if (connectionLostToneThread == null) {
            connectionLostToneThread = new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(delay);
                        if (getBoolProperty("ptt.sound.disconnect", true) && !suppressNotificationSounds()) {
                            getAudioFactory().playTone(ToneGenerator.getConnectionLostTone(), (delay == 1));
                        }
                    } catch (InterruptedException ie) {
                        // nothing to do
                    }
                }
            };
            connectionLostToneThread.start();
        }
    }

    /**
     * Set notification sounds on or off
     *
     * @param enabled if true sounds will be played on client status or socket changes if false no sounds will be played
     *                on these events
     */
    public void setNotificationSounds(boolean enabled) {
        this.muteNotificationSounds = !enabled;
    }

    /**
     * Check if notification sounds like connect sound or disconnect sound should be mute
     *
     * @return true if notification should be mute false otherwise
     */
    public boolean suppressNotificationSounds() {
        return muteNotificationSounds;
    }

    /**
     * Check if for my current status a ptt can be started.
     *
     * @return true if PTT can be started, false if not logged in
     */
    @Override
    public boolean isPttActive() {
        if (clientDescriptor == null) {
            return false;
        }
        return isPttActive(clientDescriptor.currentStatusId);
    }

    /**
     * Check if a ptt can be started with this status.
     *
     * @param statusId the value of the status
     * @return true if PTT can be started or the status is unknown
     */
    public boolean isPttActive(int statusId) {
        synchronized (statusDescriptors) {
            StatusDescriptor s = (StatusDescriptor) statusDescriptors.get(statusId);
            if (s != null) {
                return s.isPttActive();
            }
        }
        return true;
    }

    /**
     * Check if map can be shown. Set by the map policy of the server configuration.
     *
     * @return true if map is allowed
     */
    public boolean isMapAllowed() {
        return mapAllowed;
    }

    /**
     * Check if this client can send location updates.
     *
     * @return true if positioning is active for the current status
     */
    public boolean isPositioningActive() {
        if (clientDescriptor == null) {
            return false;
        }
        int statusId = clientDescriptor.currentStatusId;
        return isPositioningActive(clientDescriptor.currentStatusId);
    }

    /**
     * Check if location updates can be send.
     *
     * @param statusId the value of the status
     * @return true if positioning is active
     */
    public boolean isPositioningActive(int statusId) {
        synchronized (statusDescriptors) {
            StatusDescriptor stat = (StatusDescriptor) statusDescriptors.get(statusId);
            if (stat != null) {
                return stat.isPositioningActive();
            }
            // unknown status: fall back to the last status
            return statusId != lastStatusId ? isPositioningActive(lastStatusId) : false;
        }
    }

    /**
     * Sets the new locale.
     *
     * @param locale The new locale
     */
    public void setLocale(String locale) {
        if (!LocaleManager.getLocale().equals(locale)) {
            LocaleManager.setLocale(locale);
        }
    }

    /**
     * Returns a copy of the status descriptor with the given id, with a translated name if available.
     */
    @Override
    public StatusDescriptor getStatusDescriptor(int statusId) {
        StatusDescriptor status;
        if (statusId == StatusDescriptor.STATUS_ID_OFFLINE) {
            status = new StatusDescriptor(StatusDescriptor.STATUS_OFFLINE);
        } else {
            synchronized (statusDescriptors) {
                StatusDescriptor s = (StatusDescriptor) statusDescriptors
                        .get(statusId);
                if (s != null) {
                    status = new StatusDescriptor(s);
                } else {
                    status = new StatusDescriptor((StatusDescriptor.STATUS_UNKNOWN));
                }
            }
        }

        // try to deliver translation
        try {
            String localeKey = Constants.statusNames[2]
                    + "_" + status.name.toUpperCase().replace(' ', '_');
            String translated = LocaleManager.getText(localeKey);
            if (!localeKey.equals(translated)) {
                status.name = translated;
            }
        } catch (Exception e) {
        }
        return status;
    }

    /**
     * Sets new status descriptors and marks them with the flags of the last status. Without descriptors the built-in
     * default descriptors are added.
     *
     * @param descriptors the available status descriptors
     */
    private void updateStatusDescriptors(StatusDescriptor[] descriptors) {
        boolean posActive = isPositioningActive(lastStatusId);
        int positioningFlag = (posActive) ? StatusDescriptor.POSITIONING_ACTIVE_MASK : 0;
        boolean pttActive = isPttActive(lastStatusId);
        int activeFlag = (pttActive) ? StatusDescriptor.PTT_ACTIVE_MASK : 0;
        if ((descriptors != null) && (descriptors.length != 0)) {
            synchronized (statusDescriptors) {
                statusDescriptors.clear();
                for (int i = 0, n = descriptors.length; i < n; i++) {
                    StatusDescriptor desc = descriptors[i];
                    if (desc.statusId < StatusDescriptor.STATUS_USER_STATUS_BASE && desc.statusId != StatusDescriptor.STATUS_ID_SOS) { // status 5 keeps its own flags
                        desc.flags = (desc.flags & StatusDescriptor.MOBILE_STATUS_MASK)
                                | (desc.flags & StatusDescriptor.PC_STATUS_MASK)
                                | positioningFlag | activeFlag;
                    }
                    statusDescriptors.put(desc.statusId, desc);
                }
            }
            connectListeners.fireOnPTTStatusListUpdate(getStatusList());
            // tell the status descriptor to change the current status to redraw the GUI
            if (clientDescriptor != null) {
                connectListeners.fireOnPTTCurrentStatusChanged(clientDescriptor.currentStatusId);
            }
        } else {
            // no list given: add the built-in defaults
            for (int i = -1; i <= 6; i++) {
                StatusDescriptor d;
                switch (i) {
                    case StatusDescriptor.STATUS_ID_UNKNOWN:
                        d = new StatusDescriptor(StatusDescriptor.STATUS_UNKNOWN);
                        break;
                    case StatusDescriptor.STATUS_ID_OFFLINE:
                        d = new StatusDescriptor(StatusDescriptor.STATUS_OFFLINE);
                        break;
                    case StatusDescriptor.STATUS_ID_CONNECTION_LOST:
                        d = new StatusDescriptor(StatusDescriptor.STATUS_CONNECTION_LOST);
                        break;
                    case StatusDescriptor.STATUS_ID_UNAVAILABLE:
                        d = new StatusDescriptor(StatusDescriptor.STATUS_UNAVAILABLE);
                        break;
                    case StatusDescriptor.STATUS_ID_BUSY:
                        d = new StatusDescriptor(StatusDescriptor.STATUS_BUSY);
                        break;
                    case StatusDescriptor.STATUS_ID_SOS:
                        d = new StatusDescriptor(StatusDescriptor.STATUS_SOS);
                        break;
                    case StatusDescriptor.STATUS_ID_SPEAKING:
                        d = new StatusDescriptor(StatusDescriptor.STATUS_SPEAKING);
                        break;
                    default:
                        continue;
                }
                if (d.statusId < StatusDescriptor.STATUS_USER_STATUS_BASE && d.statusId != StatusDescriptor.STATUS_ID_SOS) {
                    d.flags = (d.flags & StatusDescriptor.MOBILE_STATUS_MASK)
                            | (d.flags & StatusDescriptor.PC_STATUS_MASK)
                            | positioningFlag | activeFlag;
                }
                statusDescriptors.put(d.statusId, d);
            }
            statusDescriptors.put(StatusDescriptor.STATUS_USER_STATUS_BASE, new StatusDescriptor(StatusDescriptor.STATUS_ONLINE));
        }
    }

    /**
     * Returns a list of all possible (and available) status descriptors for this user.
     *
     * @return copies of all status descriptors, sorted by status id
     */
    @Override
    public StatusDescriptor[] getStatusList() {
        if (statusDescriptors.size() == 0) { // for first usage
            updateStatusDescriptors((StatusDescriptor[]) null);
        }
        synchronized (statusDescriptors) {
            // copy current status descriptors
            StatusDescriptor[] copy = new StatusDescriptor[statusDescriptors.size()];
            int n = statusDescriptors.size();
            int[] ids = new int[n];
            Iterator iter = statusDescriptors.values().iterator();
            int j = 0;
            while (iter.hasNext()) {
                ids[j] = ((StatusDescriptor) iter.next()).statusId;
                j++;
            }
            Arrays.sort(ids);
            int k = 0;
            for (int i = 0; i < n; i++) {
                copy[k] = new StatusDescriptor((StatusDescriptor) statusDescriptors.get(ids[i]));
                k++;
            }
            return copy;
        }
    }

    /**
     * Set the retry intervals for login.
     *
     * @param minDelay       minimum interval
     * @param maxDelay       maximum interval
     * @param factor         increase factor up to max interval
     * @throws IllegalArgumentException if minDelay or maxDelay is <= 0.
     */
    public void setRetryDelays(int minDelay, int maxDelay, int factor) {
        if ((minDelay <= 0) || (maxDelay <= 0)) {
            throw new IllegalArgumentException();
        }

        minRetryTime = Math.max(minDelay, PTTProtocol.MIN_RETRYTIME);
        maxRetryTime = Math.min(maxDelay, 600000);
        retryFactor = Math.min(factor, 5);
    }

    /**
     * Set the keep alive intervals for connection check
     *
     * @param keepAlive the keep alive interval in ms, a negative value selects the default.
     */
    public void setKeepAliveInterval(int keepAlive) {
        if (keepAlive <= -1) // fallback case
        {
            keepAlive = PTTProtocol.PTT_KEEPALIVE_INTERVAL_MODERATE;
        }

        if (keepAlive < PTTProtocol.PTT_KEEPALIVE_INTERVAL_FAST) {
            log.warn("KeepAliveInterval set too small (< "
                    + PTTProtocol.PTT_KEEPALIVE_INTERVAL_FAST
                    + " ms) and corrected to "
                    + PTTProtocol.PTT_KEEPALIVE_INTERVAL_FAST
                    + "ms. Check config for: ptt.keepalivetime");
            keepAlive = PTTProtocol.PTT_KEEPALIVE_INTERVAL_FAST;
        } else if (keepAlive > PTTProtocol.PTT_KEEPALIVE_INTERVAL) {
            log.warn("KeepAliveInterval set too big (> "
                    + PTTProtocol.PTT_KEEPALIVE_INTERVAL
                    + " ms) and corrected to "
                    + PTTProtocol.PTT_KEEPALIVE_INTERVAL
                    + " ms. Check config for: ptt.keepalivetime");
            keepAlive = PTTProtocol.PTT_KEEPALIVE_INTERVAL;
        }

        this.keepAliveInterval = keepAlive;
    }

    /**
     * Set the client capabilities. They are combined with the capabilities of the audio factory and sent on the next
     * connect.
     *
     * @param capabilities bit fields of the capabilities
     */
    public void setCapabilities(int capabilities) {
        this.capabilities = capabilities;
    }

    /**
     * Sets the new account. This will not immediately reconnect, but will cause the read loop to reestablish the
     * connection. When complete new account data is set, everything that will change or reset internal settings, has to
     * be done here, not in the methods called from the reconnect stuff.
     * <p>
     * Custom code must be inserted in {@link #resetUserData()}.
     *
     * @param connectData contains the connection info to the server (can also be null keeps old data).
     * @param loginData   contains the login info of the user (null means no login is done).
     * @return true if new socket was started and connect is initiated.
     * @throws IllegalStateException if client was not started
     * @throws IOException           on any of reading of properties
     */
    public boolean setAccount(PTTConnectData connectData,
                              PTTLoginData loginData) throws IllegalStateException, IOException {
        if (!started) {
            throw new IllegalStateException("client not started");
        }
        PTTConnectData oldConnectData = accountInfo.getConnectData();
        PTTLoginData oldLoginData = accountInfo.getLoginData();

        //-----------------------------
        // 1st check
        boolean changed = false;
        if (connectData == null) // use old one
        {
            connectData = oldConnectData;
        } else // did they change?
        {
            changed = !connectData.equals(oldConnectData);
        }
        changed |= loginData == null ? (oldLoginData != null) : !loginData
                .equals(oldLoginData);

        //-----------------------------
        // 2nd check
        if (!changed && (loginData != null)) {
            // nothing to do, read loop will decide to retry
            reconnect(true);
            return false;
        }

        //-----------------------------
        // 3rd check
        accountInfo.setAccount(connectData, null);
        if (socket != null && oldLoginData != null) // there was an active connection
        {
            connectionState = PTTProtocol.PTT_DISCONNECT_REASON_LOGOUT;
            try {
                PTTBye bye = new PTTBye(PTTBye.BYE_LOG_OUT, "");
                socket.sendPacket(bye);
                socket.close();
            } catch (Exception e) {
                log.error(e);
            }
        }

        //-----------------------------
        // 4th check
        if ((connectData != null) && (loginData != null)) {
            // set last account to read preferences, or reset them if
            // the account was not the last one
            String userNameOrImsi;
            if (loginData.useUsername()) {
                userNameOrImsi = loginData.getUsername();
            } else {
                userNameOrImsi = loginData.getImsi();
            }
            PTTAddress adr = new PTTAddress(userNameOrImsi, null, loginData
                    .getCustomer(), connectData.getServer(), connectData.getPort());
            String accountId = adr.toString();

            String lastAccount = getProperty("lastAccountId");
            log.info("new account id: " + accountId + ", last account id: "
                    + lastAccount + " (last timestamp: " + getLastTimestamp()
                    + ")");

            if (!accountId.equals(lastAccount)) // switched user or server
            {
                this.resetUserData();
                connectListeners.fireOnAccountDataChanged(connectData,
                        loginData);
                setProperty("lastAccountId", accountId);
            }

            retryCount = 0; // restart with the minimum reconnect delay

            // everything is done, then ...
            accountInfo.setAccount(connectData, loginData);
        }
        return true;
    }

    /**
     * Returns the object store with the given name, creating and starting it on first use.
     *
     * @param name name of the store (usually the filename, but the store implementation may do whatever it wants with
     *             this)
     */
    @Override
    public final ObjectStore getStore(String name) {
        ObjectStore store = (ObjectStore) objectStores.get(name);
        if (store == null) {
            store = newStore(name);
            objectStores.put(name, store);
            try {
                store.start();
            } catch (IOException e) {
                log.error("object store", e);
            }
        }
        return store;
    }

    /**
     * Starts the client and its read thread. The read loop connects as soon as account data is set with setAccount().
     */
    public void startClient() {
        String thisVersion = PTTProtocol.VERSION_IMPL.getVersionLine();
        String lastVersion = getProperty("ptt.version", "");
        log.info("Starting client API v" + thisVersion + ", last version was " + lastVersion);
        if (!thisVersion.equals(lastVersion)) {
            setProperty("ptt.version", thisVersion);
            // get all new stuff due to possible data model changes.
            setLastTimestamp(-1);
        }

        if (started) {
            throw new IllegalStateException("Client already started");
        }
        started = true;
        // remove callHistory when ptt.gui.callHistoryPanel.Clear is true
        if (getBoolProperty("ptt.gui.callHistoryPanel.Clear", false)) {
            callController.getDirectCallHistory().clear();
        }
        getLastTimestamp();

        connectListeners.fireOnConnectorStarted();

        // the read thread
        readThread = new Thread("pttReadThread") {
            @Override
            public void run() {
                while (started) {
                    try {
                        readLoop();
                    } catch (Exception e) {
                        log.error("pttReadThread", e);
                    }
                }
            }
        };
        readThread.start();
    }

    /**
     * Reads all properties needed to set the account.
     *
     * @return true if setAccount() was called with success.
     * @throws IOException           on property read error
     * @throws IllegalStateException if client was not started
     */
    public boolean readAccountProperties() throws IllegalStateException,
            IOException {
        String server = getProperty("ptt.host");
        if (server == null || server.isEmpty()) {
            server = "ptt.voiceserver.example";
        }
        int port = DEFAULT_PORT;
        try {
            port = Integer.parseInt(getProperty("ptt.port"));
        } catch (RuntimeException e) {
            // no valid port value
        }
        boolean disableTLS = getBoolProperty("ptt.notls", true);

        String customer = getProperty("ptt.customer");
        String username = getProperty("ptt.user");
        String imsi = getProperty("ptt.imsi");
        String password = getProperty("ptt.password");

        PTTConnectData connectData = new PTTConnectData(server, port,
                !disableTLS);
        PTTLoginData loginData = null;
        if ((imsi != null) && (password != null)) {
            loginData = new PTTLoginData(imsi, password);
        } else if ((username != null) && (customer != null)
                && (password != null)) {
            loginData = new PTTLoginData(customer, username, password);
        }
        if (loginData != null) {
            return setAccount(connectData, loginData);
        }
        return false;
    }

    /**
     * Stops the client: closes the connection, interrupts the read thread and stops all object stores.
     */
    public void stopClient() {
        if (!started) {
            return;
        }
        log.info("stopClient()");
        started = false;
        connectionState = PTTProtocol.PTT_DISCONNECT_REASON_LOGOUT;

        // close&cleanup connection
        PTTClientSocket oldSocket = socket;
        socket = null;
        if ((oldSocket == null) || oldSocket.isClosed()) // socket not exists?
        {
            log.info("socket not connected");
        } else {
            try {
                oldSocket.sendPacket(new PTTBye(PTTBye.BYE_LOG_OUT, ""));
            } catch (Exception e) {
                log.error(e);
            }
            oldSocket.close();
            log.info("socket closed");
        }

        // stop the read thread
        if (readThread != null && readThread.isAlive()) {
            readThread.interrupt();
            log.info("thread exited");
        }

        accountInfo.setAccount(null, null); // reset loginData to notify
        // (reconnect) read loop
        connectListeners.fireOnConnectorStopped();

        // shut down object stores

        Enumeration enu = objectStores.elements();
        while (enu.hasMoreElements()) {
            ObjectStore store = (ObjectStore) enu.nextElement();
            try {
                store.stop();
            } catch (IOException e) {
                log.error("stop object store", e);
            }
        }
        objectStores.clear();

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            // ignore
        }
        log.info("stop event processed");
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Reads all incoming packets and dispatches the events. Reconnects if necessary.
     */
    final void readLoop() {
        try {
            wasConnected = false;
            while (started) {
                int otherClientId = -1;

                connectionState = PTTProtocol.PTT_DISCONNECT_REASON_UNKNOWN;
                lastErrorMessage = null;

                if (wasConnected) {
                    log.debug("wait for login data");
                }

                // wait for login data
                Object[] loginInfo;
                try {
                    loginInfo = accountInfo.waitForData();
                } catch (InterruptedException e) {
                    log.warn("Read loop stopped while waiting for login data: "
                            + e.getMessage());
                    continue;
                }

                PTTConnectData conData = (PTTConnectData) loginInfo[0];
                PTTLoginData loginData = (PTTLoginData) loginInfo[1];
                int nextState = ((Integer) loginInfo[2]).intValue();
                boolean isReconnect = nextState == PTTAccountInfo.ACCOUNT_OK;

                try {
                    if (wasConnected) {
                        log.debug("wait for reconnect delay");
                    }

                    // wait for an appropriate time before reconnect
                    waitReconnectDelay();

                    if (wasConnected) {
                        log.debug("trying to log in");
                    }

                    setSocket(connect2(conData, loginData, isReconnect));
                    retryCount = PTTProtocol.MIN_RETRYTIME;

                    if (clientDescriptor != null) {
                        connectListeners.fireOnPTTCurrentStatusChanged(clientDescriptor.currentStatusId);
                    }

                    wasConnected = true;

                    // mark the login data as valid
                    accountInfo.setStatus(conData, loginData, PTTAccountInfo.ACCOUNT_OK);

                    int subscriptionFlags = getSubscriptionFlags();
                    if (subscriptionFlags != 0) {
                        sendPacket(new PTTChangeNotificationSubscription(subscriptionFlags));
                    }

                    connectListeners.fireOnConnected(socket, clientDescriptor);

                    for (; ; ) {
                        handlePacket(socket.readPacket());
                    }
                } catch (PTTConnectFailedException e) {
                    connectionState = e.getReason();
                    lastErrorMessage = e.getMessage();
                    log.warn("Connection failed, reason: " + connectionState + " - "
                            + PTTProtocol.getReasonText(connectionState) + " - " + lastErrorMessage);

                    otherClientId = e.getOtherClientId();

                    if (needNewAccountInfo(connectionState)) {
                        lastErrorMessage = "Please, check account settings";

                        // clean old data to ask for new
                        if (connectionState != PTTProtocol.PTT_DISCONNECT_REASON_HOST_UNKNOWN) {
                            accountInfo.setStatus(conData, loginData, PTTAccountInfo.ACCOUNT_FAILED);
                        }
                    }
                } catch (DecodeException e) {
                    connectionState = PTTProtocol.PTT_DISCONNECT_REASON_PROTOCOL_ERROR;
                    lastErrorMessage = e.getMessage();
                    log.warn("Connection lost, reason: " + connectionState + " - "
                            + PTTProtocol.getReasonText(connectionState) + " - " + lastErrorMessage);
                } catch (Exception e) {
                    log.error("PTTClient exception "+e.toString());
                    if (!started || (accountInfo.getLoginData() == null)) {
                        connectionState = PTTProtocol.PTT_DISCONNECT_REASON_LOGOUT;
                        lastErrorMessage = e.getMessage();
                    } else {
                        log.warn("Read loop stopped: " + e.getMessage());
                        if (connectionState == PTTProtocol.PTT_DISCONNECT_REASON_UNKNOWN) {
                            connectionState = PTTProtocol.PTT_DISCONNECT_REASON_NETWORK_ERROR;
                            lastErrorMessage = e.getMessage();
                            retryCount = PTTProtocol.MIN_RETRYTIME;
                        }
                    }
                } finally {
                    if (socket != null) {
                        if (!socket.isClosed()) {
                            socket.close();
                        }
                        setSocket(null);
                    }
                }
                if (wasConnected) {
                    setSocket(null);
                }
                connectListeners.fireOnDisconnected(wasConnected, connectionState, lastErrorMessage, otherClientId);
            }
        } catch (Throwable t) {
            fatalError("Read loop", t);
        }
    }

    private void handlePacket(PTTPacket packet) throws Exception {
        connectListeners.fireOnPTTPacketReceived(packet);
        if (packet instanceof PTTUpdateCurrentGroup) {
            PTTUpdateCurrentGroup pd = (PTTUpdateCurrentGroup) packet;
            synchronized (fieldsLock) {
                currentGroup = pd.getDescriptor();
                clientDescriptor.currentGroupId = pd.getDescriptor().getGroupId();
            }
            log.debug("updated current group in PTTClient");
        } else if (packet instanceof PTTConfigureParameter) {
            applyConfigurationSetting((PTTConfigureParameter) packet);
        } else if (packet instanceof PTTUpdateTimestamp) {
            PTTUpdateTimestamp pd = (PTTUpdateTimestamp) packet;
            synchronized (fieldsLock) {
                setLastTimestamp(pd.getTimestamp());
            }
        } else if (packet instanceof PTTStatusListMessage) {
            PTTStatusListMessage pd = (PTTStatusListMessage) packet;
            StatusDescriptor[] status = null;
            try {
                status = pd.getStatusList();
            } catch (Exception e) {
                // do nothing
            }
            updateStatusDescriptors(status);
        } else if (packet instanceof PTTSwitchStatusMessage) {
            PTTSwitchStatusMessage pd = (PTTSwitchStatusMessage) packet;
            if (clientDescriptor.currentStatusId >= StatusDescriptor.STATUS_USER_STATUS_BASE) {
                // remember the old status and refresh the status flags
                lastStatusId = clientDescriptor.currentStatusId;

                updateStatusDescriptors(getStatusList());
            }
            clientDescriptor.currentStatusId = pd.getStatusId();
            setProperty("user.ptt.status", "" + pd.getStatusId());
            connectListeners.fireOnPTTCurrentStatusChanged(pd.getStatusId());
        }
        queueIncomingPacket(packet);
    }

    /**
     * Applies a configuration parameter sent by the server.
     *
     * @param configPacket the configuration packet received
     */
    protected void applyConfigurationSetting(PTTConfigureParameter configPacket) {
        String value = configPacket.getValue();
        switch (configPacket.getConfigureCode()) {
            case PTTConfigure.LBS_LOCATE_INTERVAL:
                setProperty("user.lbs.locateInterval", value.equals("-1") ? "" + DEFAULT_LBS_LOCATE_INTERVAL : value);
                break;

            case PTTConfigure.LBS_SEND_INTERVAL:
                setProperty("user.lbs.sendInterval", value.equals("-1") ? "" + DEFAULT_LBS_SEND_INTERVAL : value);
                break;

            case PTTConfigure.LBS_GPS_DELTA:
                setProperty("user.lbs.gpsDelta", value.equals("-1") ? "" + DEFAULT_LBS_GPS_DELTA : value);
                break;

            case PTTConfigure.LBS_FORCED_METHOD:
                setProperty("user.lbs.forcedMethod", value);
                break;

            case PTTConfigure.KEEPALIVE_TIMEOUT:
                // value is given in seconds
                int keepAliveTime = value.equals("-1") ? PTTProtocol.PTT_KEEPALIVE_INTERVAL_MODERATE
                        : Integer.parseInt(value) * 1000;
                setKeepAliveInterval(keepAliveTime);
                setIntProperty("ptt.keepalivetime", keepAliveTime);
                break;

            case PTTConfigure.LBS_GEO_LAYER:
                serverSideGeoLayer = Integer.parseInt(value);
                break;

            case 28:
                if (value == null || value.isEmpty() || !value.startsWith("ptt.") || !value.contains("=")) {
                    setProperty("ptt.settings.passcode", value);
                    break;
                }
                boolean audioSettings = false;
                ArrayList<String> customSettings = new ArrayList<>();
                try {
                    BufferedReader reader = new BufferedReader(new StringReader(value));
                    String line = reader.readLine();
                    while (line != null) {
                        customSettings.add(line);
                        line = reader.readLine();
                    }
                } catch (IOException e) {
                }
                for (String setting : customSettings) {
                    try {
                        // check if audio settings changed
                        String key = setting.substring(0, setting.indexOf("="));
                        setProperty(key, setting.substring(setting.indexOf("=") + 1));
                        if (key.contains("ptt.sound.sampling.rate") || key.contains("ptt.sound.speex.quality")
                                || key.contains("ptt.sound.speex.complexity") || key.contains("ptt.sound.volume.sfx")) {
                            audioSettings = true;
                        }
                    }catch (IndexOutOfBoundsException e){
                        // line without "=": skip it
                    }
                }
                if (audioSettings) {
                    applyAudioSettings();
                }
                break;

            case PTTConfigure.PTT_CONNECTION_RETRYTIME_MIN:
                // -1 selects the default
                String min = value.equals("-1") ? "" + PTTProtocol.MIN_RETRYTIME : value;
                minRetryTime = Integer.parseInt(min);
                break;
            case PTTConfigure.PTT_CONNECTION_RETRYTIME_MAX:
                // -1 selects the default
                String max = value.equals("-1") ? "" + PTTProtocol.MAX_RETRYTIME : value;
                maxRetryTime = Integer.parseInt(max);
                break;
            case PTTConfigure.PTT_CONNECTION_RETRYTIME_FACTOR:
                // -1 selects the default
                String factor = value.equals("-1") ? "" + PTTProtocol.PTT_RETRYTIME_FACTOR : value;
                retryFactor = Integer.parseInt(factor);
                break;
            case PTTConfigure.SOUND_SFX:
                setSignalVolume(Integer.parseInt(value));
                break;
            case PTTConfigure.SOUND_BOOST:
                if (value.equals("-1")) {
                    setProperty("ptt.sound.volume.boost", value);
                }
                break;
            case PTTConfigure.SOUND_VOICE:
                setProperty("ptt.sound.volume.voice", value);
                break;
            case PTTConfigure.PTT_HIDE_CLIENTMAP:
                mapAllowed = value.equals("-1") || value.equals("0") ||
                        value.equals("s");
                break;
            default:
                // NOP
                break;
        }
    }

    public void fatalError(String where, Throwable t) {
        log.fatal(where, t);
    }

    /**
     * Causes a reconnect after closing the socket. If the socket is already closed, the account is set again.
     *
     * @param reread true: reverifies the account
     * @throws IllegalStateException if stopClient() was called
     * @throws IOException           on disk read error
     */
    public void reconnect(boolean reread) throws IllegalStateException,
            IOException {
        if (reread) {
            accountInfo.reverify();
        }
        if (socket != null) {
            if (socket.isClosed()) {
                if (started) {
                    log
                            .warn("socket is already closed in reconnect, could be broken permanently");
                    socket = null;
                    if ((accountInfo != null)
                            && (accountInfo.getConnectData() != null)
                            && (accountInfo.getLoginData() != null)) {
                        setAccount(accountInfo.getConnectData(), accountInfo
                                .getLoginData());
                    } else {
                        log.warn("insufficient account info");
                    }
                }
            } else {
                socket.close(); // the read loop will then reconnect
            }
        }
    }

    /**
     * Causes a reconnect after closing the socket and sends the given client id with the next login.
     *
     * @param idToKick ID of the client to kick
     * @throws IllegalStateException if stopClient() was called
     * @throws IOException           on disk read error
     */
    public void reconnectKickOtherClient(long idToKick) throws
            IllegalStateException, IOException {
        kickClientId = idToKick;
        reconnect(true);
    }

    /**
     * Get descriptor if logged in.
     *
     * @see PTTConnector#getClientDescriptor()
     */
    @Override
    public ClientDescriptor getClientDescriptor() {
        return accountInfo.getLoginData() != null ? clientDescriptor : null;
    }

    /**
     * Returns the user id of the user. Valid only when client is connected.
     *
     * @return client's user id
     * @see de.zaldevex.telco.voip.api.PTTConnector#getUserId()
     */
    @Override
    public int getUserId() {
        if (clientDescriptor == null) {
            return -1;
        }
        return clientDescriptor.userId;
    }

    @Override
    public int getGroupId() {
        if (clientDescriptor == null) {
            return -1;
        }
        return clientDescriptor.currentGroupId;
    }

    public int getStatusId() {
        if (clientDescriptor == null) {
            return -1;
        }
        return clientDescriptor.currentStatusId;
    }

    @Override
    public int getCustomerId() {
        if (clientDescriptor == null) {
            return -1;
        }
        return clientDescriptor.customerId;
    }

    public String getUsername() {
        if (clientDescriptor == null) {
            return null;
        }
        return clientDescriptor.username;
    }


    /*------------------------------------------------------------------------*/

    /**
     * Sets a new socket.
     *
     * @param s the new socket
     */
    private void setSocket(PTTClientSocket s) {
        synchronized (connectionLock) {
            socket = s;
            connectionLock.notify();
        }
    }

    /**
     * Connects the socket and switches to TLS if requested in the connect data. If loginData is given, does login
     * procedure, otherwise socket is returned directly after handshake.
     *
     * @param connectData the connection data
     * @param loginData   the login data
     * @param isReconnect true if this is a reconnect
     * @throws PTTConnectFailedException on connect error
     * @throws InterruptedException      if thread is interrupted by stopClient()
     * @see PTTClientSocket
     */
    private PTTClientSocket connect2(PTTConnectData connectData,
                                     PTTLoginData loginData, boolean isReconnect)
            throws PTTConnectFailedException, InterruptedException {
        PTTClientSocket activeSocket = null;
        PTTClientSocket clientSocket = null;
        PTTNetSocket netSocket = null;

        connectListeners.fireOnConnectStarted(connectData, loginData,
                isReconnect);

        try {
            if (connectData == null) {
                throw new IllegalStateException("account not set");
            }

            log.info("Start connect to " + connectData);
            log.info("Login info to " + loginData);
            try {
                netSocket = createSocket(connectData.getServer(), connectData
                        .getPort());
            } catch (Exception e2) {
                throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_NETWORK_ERROR,
                        "cannot create socket: " + e2.getMessage());
            }
            if (netSocket != null) {
                try {
                    clientSocket = new PTTClientSocket(netSocket, getPlatform(),
                            capabilities | getAudioCapabilities(),
                            getClientType());
                    if (loginData != null) {
                        clientSocket.setDeviceTypeInformation(loginData
                                .getDeviceTypeInfo());
                    }
                } catch (IOException ioe) {
                    throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_NETWORK_ERROR, ioe.getMessage());
                }
            } else {
                throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_NETWORK_ERROR,
                        "cannot create Socket");
            }

            // the server talks first
            PTTServerGreeting serverGreeting;
            try {
                serverGreeting = clientSocket.readGreetingMessage();
                // get server protocol version
                PTTVersion.SERVER_VERSION = serverGreeting.getPTTVersion();

                long serverTimeValue = serverGreeting.getServerTimeMs();

                if (serverTimeOffset != Long.MIN_VALUE) // already set?
                {
                    if (((serverTimeValue + PTTProtocol.PTT_MAX_DELAY) < System
                            .currentTimeMillis() + serverTimeOffset)
                            || ((serverTimeValue - PTTProtocol.PTT_MAX_DELAY) > System
                            .currentTimeMillis() + serverTimeOffset)) {
                        serverTimeOffset = Long.MIN_VALUE; // invalidate old
                        // value
                    }
                }
            } catch (IOException e) {
                throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_PROTOCOL_ERROR,
                        "Probably not a PTT server. Details: " + e.getMessage());
            } catch (DecodeException e) {
                throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_PROTOCOL_ERROR, "Not a PTT server");
            }

            if (connectData.useTls()) {
                try {
                    clientSocket.startTls(false);
                } catch (IOException ioe1) {
                    throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_NO_CERTIFICATE,
                            "SSL handshake failed: " + ioe1.getMessage());
                }
            }

            clientSocket.allowBufferedInput();
            clientSocket.setIdleTimeoutValue(keepAliveInterval);

            if (serverTimeOffset == Long.MIN_VALUE) {
                try {
                    // needed to set a first value
                    serverTimeOffset = clientSocket.doTimesync();
                } catch (IOException ioe) {
                    throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_UNKNOWN, ioe.getMessage());
                } catch (DecodeException pde) {
                    throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_PROTOCOL_ERROR,
                            pde.getMessage());
                }
            }

            if (loginData == null) {
                // value object asked for connection,
                // just return open socket
                activeSocket = clientSocket;
                return clientSocket;
            }

            PTTLoginResponse loginResp;
            try {
                int status = loadStatusId();
                log.info("trying to login with API v"
                        + PTTProtocol.VERSION_IMPL.getVersionLine());

                if (loginData.useUsername()) {
                    loginResp = clientSocket.sendLogin(loginData.getCustomer(),
                            loginData.getUsername(),
                            MD5.getMD5HexAscii(loginData.getMd5password()
                                    + clientSocket.getClientId()),
                            "",
                            status,
                            1,
                            getLastTimestamp(), this.kickClientId);
                } else {
                    loginResp = clientSocket.sendLogin(null, null,
                            MD5.getMD5HexAscii(loginData.getMd5password()
                                    + clientSocket.getClientId()),
                            MD5.getMD5HexAscii(loginData.getImsi()),
                            status,
                            1,
                            getLastTimestamp(), kickClientId);
                }

                if (loginResp.getResult() != PTTLoginResponse.RESULT_OK) {
                    this.kickClientId = loginResp.getLoggedInClientId();
                } else {
                    // initialize kickClientId with login client id
                    this.kickClientId = serverGreeting.getClientId();
                }
            } catch (IOException ioe) {
                throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_UNKNOWN, ioe.getMessage());
            } catch (DecodeException pde) {
                throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_PROTOCOL_ERROR, pde.getMessage());
            }

            SoftwareUpdateDescriptor softwareUpdate = loginResp.getSoftwareUpdate();
            if (softwareUpdate != null) {
                connectListeners.fireOnSoftwareOutOfDate(softwareUpdate);
            }

            if (loginResp.getResult() != PTTLoginResponse.RESULT_OK) {
                clientSocket.close();
                clientSocket = null; // already closed
                switch (loginResp.getResult()) {
                    case 2:
                        throw new PTTConnectFailedException(4, null);
                    case 3:
                        throw new PTTConnectFailedException(5, null, loginResp
                                .getLoggedInClientId());
                    case 5:
                        throw new PTTConnectFailedException(9, null);
                    case 6:
                        throw new PTTConnectFailedException(15, null);
                    case 8:
                        throw new PTTConnectFailedException(4, "deactivated");
                    case 9: {
                        accountInfo.setStatus(connectData, loginData, PTTAccountInfo.ACCOUNT_FAILED);
                        throw new PTTConnectFailedException(16, "2-Factor TAN required", loginResp.getLoggedInClientId());
                    }
                    default:
                        throw new PTTConnectFailedException(1, null);
                }
            } else {
                clientDescriptor = loginResp.getDescriptor();
                setCurrentCustomer(loginResp.getCustomer());
                if (!hasUDP()) {
                    activeSocket = clientSocket;
                    return clientSocket;
                }

                if (loginResp.getUdpPort() < 0) {
                    // incompatible version
                    throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_SERVER_TOO_OLD,
                            "Unsupported server version");
                }

                // try the TCP port first, then the port of the login response
                int udpPort = connectData.getPort();
                if (udpPort != loginResp.getUdpPort()) {
                    log.info("server sets UDP port to "
                            + loginResp.getUdpPort()
                            + ", which differs from TCP - maybe client connection is rerouted to a different port");
                }
                log.info("set UDP port = " + udpPort);
                try {
                    clientSocket.setUdpPort(udpPort);
                } catch (IOException ioe) {
                    if (udpPort == loginResp.getUdpPort()) {
                        throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_UDP_FAILED, ioe.getMessage());
                    }
                    log
                            .info("failed to set UDP port, trying UDP port of response");

                    udpPort = loginResp.getUdpPort();
                    log.info("set UDP port = " + udpPort);
                    try {
                        clientSocket.setUdpPort(udpPort);
                    } catch (IOException ioe2) {
                        throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_UDP_FAILED, ioe2
                                .getMessage());
                    }
                }
            }

            activeSocket = clientSocket;
        } finally {
            if (activeSocket == null) {
                if (clientSocket != null) {
                    clientSocket.close();
                }
                if (netSocket != null) {
                    try {
                        netSocket.close();
                    } catch (IOException se) {
                        // ignore
                    }
                }
            }
        }
        return clientSocket;
    }

    /**
     * Returns the current time of the server, calculated with the synchronized offset. Without offset the local time
     * is returned.
     *
     * @return the current server time
     */
    @Override
    public Date serverTime() {
        if (serverTimeOffset == Long.MIN_VALUE) {
            return new Date();
        }
        return new Date((System.currentTimeMillis() + serverTimeOffset));
    }

    /**
     * Re-syncs with server and resets internal offset
     */
    @Override
    public void resyncServerTime() {
        try {
            serverTimeOffset = socket.doTimesync();
        } catch (IOException ioe) {
            log.error(ioe);
        } catch (DecodeException pde) {
            log.error(pde);
        }
    }

    /**
     * Logs an exception that occurred while handling a packet.
     *
     * @param pke the packet whose handling failed
     * @param e   the exception
     */
    protected void onException(PTTPacket pke, Throwable e) {
        log.error(pke.toString(), e);
    }

    /*----------------------------------------------*/

    @Override
    public abstract PTTPlatform getPlatform();

    public abstract PTTClientType getClientType();

    public abstract PTTNetSocket createSocket(String host, int port) throws PTTConnectFailedException;

    public abstract void resetUserData() throws IOException; // provide callback if user properties changes (new user or
    // server)

    public abstract ObjectStore newStore(String name);

    public abstract void applyAudioSettings();

    private int loadStatusId() {
        return getIntProperty("user.ptt.status", 1);
    }

    /**
     * Calculates the time to sleep before trying to connect again. Increases time depending on last value.
     */
    private final void waitReconnectDelay() throws InterruptedException {
        if (retryCount == 0) {
            retryCount = minRetryTime;
        } else {
            // increase time
            retryCount = retryCount * retryFactor;

        }

        if (retryCount > maxRetryTime) { // cap at the maximum delay
            retryCount = maxRetryTime;
        }
        Thread.sleep(retryCount);
    }

    public BasePttSocket getSocket() {
        return socket;
    }

    @Override
    public PTTConnection getConnection() {
        return new PTTConnection() {
            private final PTTClientSocket socket = PTTClient.this.socket;

            @Override
            public void sendPacket(PTTPacket packet) throws IOException {
                if (socket != null) {
                    socket.sendPacket(packet);
                } else {
                    throw new IOException("Disconnected");
                }
            }

            @Override
            public int getClientId() {
                if (socket == null) {
                    return 0;
                } else {
                    return socket.getClientId();
                }
            }

            @Override
            public void sendPacket(PTTUdpPacket packet) throws
                    IllegalStateException, IOException {
                if (socket != null) {
                    socket.sendPacket(packet);
                } else {
                    throw new IOException("Disconnected");
                }
            }

            @Override
            public boolean isConnected() {
                return socket != null;
            }
        };
    }

    @Override
    public boolean isConnected() {
        return (socket != null) && started
                && (accountInfo != null) && (accountInfo.getLoginData() != null);
    }

    /**
     * Do a check for PTTClient. If the socket is missing or closed, calls {@link PTTClient#reconnect(boolean)} to try
     * to reconnect, otherwise forces a connection check on the socket.
     *
     * @return false if the client is not started
     * @throws IOException on disk read error during reconnect
     */
    public boolean checkConnection() throws IllegalStateException, IOException {
        if (!started) {
            return false;
        }
        if (socket == null || socket.isClosed()) {
            reconnect(false);
        } else if (!socket.isTimedout()) {
            log.debug("forced connection check");
            socket.timedout();
        }
        return true;
    }

    /**
     * Sends the given packet over the current socket.
     *
     * @param packet the packet to send.
     * @throws PTTRemoteException on IO error
     */
    public void sendPacket(PTTUdpPacket packet) throws PTTRemoteException {
        PTTClientSocket layer = socket;
        if (layer == null) {
            throw new PTTRemoteException("Disconnected");
        }
        try {
            layer.sendPacket(packet);
        } catch (IOException ioe) {
            throw new PTTRemoteException("PTTClientBase sendPacket IO error", ioe);
        }
    }

    @Override
    public void sendPacket(PTTPacket packet) throws PTTRemoteException {
        sendPacket(packet, false);
    }

    /**
     * Sends a packet to the client or the server and waits for a response if requested.
     *
     * @param packet   the packet to send.
     * @param waitResp specify if the call is to be blocked by waiting for the response
     * @throws PTTRemoteException on IO error
     */
    public void sendPacket(PTTPacket packet, boolean waitResp)
            throws PTTRemoteException {
        final BasePttSocket sock = socket;
        if (sock == null) {
            throw new PTTRemoteException("Disconnected");
        }
        try {
            if (waitResp) {
                sock.sendPacketAndWait(packet, false);
            } else {
                sock.sendPacket(packet);
            }
        } catch (IOException ioe) {
            throw new PTTRemoteException("PTTClientBase sendPacket IO error", ioe);
        }
    }

    public void requestAutoConfig(String imei, String imsi, String msisdn, PTTConnectData connectData, PTTResponseCallback callback) {
        if (socket == null || socket.isClosed()) {
            try {
                setSocket(connect2(connectData, null, false));
            } catch (PTTConnectFailedException e) {
                log.error("PTTConnectFailedException " + e);
                e.printStackTrace();
                callback.onRequestFailed(0, 201, "no connection");
                return;
            } catch (InterruptedException e) {
                e.printStackTrace();
                callback.onRequestFailed(0, 201, "connection broken");
                return;
            }
        }
        PTTAutoConfigRequest pac = new PTTAutoConfigRequest();
        pac.setImei(imei);
        pac.setImsiMd5(MD5.getMD5HexAscii(imsi));
        pac.setMsisdn(msisdn);
        pac.setClientType(getClientType());
        pac.setPlattform(getPlatform());
        pac.setVersionMajor(PTTProtocol.VERSION_IMPL.getVersionMajor());
        pac.setVersionMinor(PTTProtocol.VERSION_IMPL.getVersionMinor());
        pac.setVersionBuild(PTTProtocol.VERSION_IMPL.getVersionBuild());
        try {
            sendPacket(pac);
        } catch (PTTRemoteException e) {
            e.printStackTrace();
            this.socket.close();
            callback.onRequestFailed(0, 201, "connection broken");
            return;
        }
        try {
            PTTPacket resp = this.socket.readPacket();
            if (resp.getCode() == PTTProtocol.PTT_AUTO_CONFIG_RESPONSE) {
                callback.onResponseReceived(resp);
            } else {
                throw new DecodeException("Try to read PTT_AUTO_CONFIG_RESPONSE (code 17). got: " + resp.getCode());
            }
        } catch (DecodeException e) {
            e.printStackTrace();
            if (this.socket != null) {
                this.socket.close();
            }
            callback.onRequestFailed(0, 201, "protocol error");
        } catch (IOException e) {
            e.printStackTrace();
            if (this.socket != null) {
                this.socket.close();
            }
            callback.onRequestFailed(0, 201, "connection broken");
        }
    }

    @Override
    public void sendRequest(PTTPacket packet, PTTResponseCallback callback) {
        BasePttSocket sock = this.socket;
        if (sock == null) {
            if (callback != null) {
                callback.onRequestFailed(packet.getId(), PTTResponseCallback.ERROR_CODE_CANT_SEND_REQUEST, "socket is null");
            }
            return;
        }
        sock.sendRequest(packet, callback);
    }

    /**
     * Sends a request to the client or the server and waits for a response if the client is connected.
     *
     * @param packet the packet to send
     * @return the response packet or null on failure.
     * @throws IOException if client is not connected
     */
    @Override
    public PTTPacket sendRequest(PTTPacket packet) throws IOException,
            InterruptedException {
        PTTClientSocket sock = this.socket;
        if (sock != null) {
            return sock.sendRequest(packet);
        } else {
            throw new IOException("Disconnected");
        }
    }

    /*------------------------------------------------------------------------*/

    /**
     * Blocks thread until client is connected.
     *
     * @throws InterruptedException on interrupted exception
     */
    public synchronized void waitUntilConnected() throws InterruptedException {
        waitUntilConnected(-1);
    }

    /**
     * Blocks until client is connected or the timeout elapses. If timeout is negative, then there is no timeout
     *
     * @param timeoutMs max. wait time in milliseconds
     * @return true if it is connected, false if timeout occured
     * @throws InterruptedException on interrupted
     */
    public synchronized boolean waitUntilConnected(long timeoutMs)
            throws InterruptedException {
        long targetTime = System.currentTimeMillis() + timeoutMs;
        for (; ; ) {
            synchronized (connectionLock) {
                if (isConnected()) {
                    // is already connected
                    return true;
                }
                long wt = targetTime - System.currentTimeMillis();
                if (timeoutMs < 0) {
                    // wait without timeout
                    connectionLock.wait();
                } else {
                    if (wt <= 0) {
                        return isConnected();
                    }
                    // wait a defined time
                    connectionLock.wait(wt);
                }
            }
        }
    }

    /**
     * Registers a new audio factory and installs the connector listener. The capabilities of the old factory are
     * replaced by the ones of the new factory and will be sent on next connect.
     *
     * @param newAudioFactory the new audio factory
     * @see PTTConnection
     */
    public void setAudioFactory(final PTTAudioFactory newAudioFactory) {
        setAudioFactory(newAudioFactory, true);
    }

    /**
     * Sets an audio factory.
     *
     * @param newAudioFactory the new audio factory
     * @param force           true installs the connector listener, false removes it
     */
    public void setAudioFactory(final PTTAudioFactory newAudioFactory, final boolean force) {
        if (audioFactory != null) {
            capabilities &= ~audioFactory.getCapabilities();
        }
        audioFactory = newAudioFactory;
        capabilities |= audioFactory.getCapabilities();

        if (force) {
            installConnectorListener();
        } else {
            if (connectorListener != null) {
                removeConnectorListener(connectorListener);
                connectorListener = null;
            }
        }
    }

    /**
     * Returns registered audio factory.
     *
     * @return Registered audio factory
     * @see PTTConnection
     */
    @Override
    public PTTAudioFactory getAudioFactory() {
        return audioFactory;
    }

    /**
     * Returns audio capabilities from registered audio factory.
     *
     * @return Audio capabilities from registered audio factory
     */
    private int getAudioCapabilities() {
        if (getAudioFactory() == null) {
            return 0;
        }
        return getAudioFactory().getCapabilities();
    }

    /**
     * Returns the currently used group on the server
     *
     * @return the currently used group on the server
     */
    public GroupDescriptor getCurrentGroup() {
        synchronized (fieldsLock) {
            return currentGroup;
        }
    }

    public String getCurrentCustomer() {
        return currentCustomer;
    }

    public void setCurrentCustomer(String currentCustomer) {
        this.currentCustomer = currentCustomer;
    }

    /**
     * Returns the geo layer set by the server, or else the one from the properties.
     *
     * @return index in geo layers
     */
    public int getGeoLayer() {
        if (serverSideGeoLayer != -1) {
            return serverSideGeoLayer;
        } else {
            return Integer.parseInt(getProperty("ptt.geo.layer", "1"));
        }
    }

    public int getServerSideGeoLayer() {
        return serverSideGeoLayer;
    }

    /**
     * Gets the status descriptor for the current status.
     *
     * @return the current status descriptor
     * @see StatusDescriptor
     */
    public StatusDescriptor getStatusDescriptor() {
        if (clientDescriptor == null) {
            return StatusDescriptor.STATUS_UNKNOWN;
        } else {
            return getStatusDescriptor(clientDescriptor.currentStatusId);
        }
    }

    public boolean needNewAccountInfo(int reason) {
        return reason == 4
                || reason == 5
                || reason == 8
                || reason == 9
                || reason == 12;
    }

    @Override
    public boolean hasUDP() {
        return true;
    }

    public int getSignalVolume() {
        // no signal volume by default
        return -1;
    }

    public void setSignalVolume(int volume) {
        // overridden by clients supporting a signal volume
    }
}
