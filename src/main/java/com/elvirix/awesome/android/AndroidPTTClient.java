/*
 * Adapts the shared PTT client to Android: it loads the native codec library, keeps settings in
 * one SharedPreferences file, opens the server connection on a background executor and builds
 * tinted status icons for list rows. The constructor wires a message controller and calls
 * applyAudioSettings, which reads buffer size, sampling rate and signal volume from those
 * preferences. createSocket blocks its caller by polling a volatile flag that the background task
 * sets, then returns the socket stored in netSocket, or null if connecting failed. Signal volume
 * lives in a static field, so every instance reports the last value set.
 */
package com.elvirix.awesome.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.audio.AndroidAudioFactory;
import com.elvirix.awesome.android.storage.AndroidFileObjectStore;

import de.zaldevex.telco.voip.api.PTTClient;
import de.zaldevex.telco.voip.api.PTTConnectFailedException;
import de.zaldevex.telco.voip.api.audio.CommonAudioFactory;
import de.zaldevex.telco.voip.api.audio.ToneGenerator;
import de.zaldevex.telco.voip.api.messaging.GenericMessageController;
import de.zaldevex.telco.voip.api.storage.ObjectStore;
import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.PTTNetSocket;
import de.zaldevex.telco.voip.protocol.PTTNetSocketImpl;
import de.zaldevex.telco.voip.protocol.PTTPlatform;
import de.zaldevex.telco.voip.protocol.PTTStatusColors;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AndroidPTTClient extends PTTClient {

	private final String TAG = this.getClass().getSimpleName();
	private static final Boolean debug = false;
	/**
	 * Written by the connect task's thread and polled by the thread in createSocket, hence
	 * volatile; true means the attempt has finished, not that it succeeded.
	 */
	private volatile boolean socketConnected = false;
	public static final boolean ENABLE_BUDDYLIST = true;
	public final static String PREFS_NAME = "elvirix";
	/**
	 * Result slot for createSocket, set by the background task only after the whole socket, UDP
	 * part included, was built.
	 */
	private PTTNetSocket netSocket = null;
	private Context context;
	/**
	 * Tinted icon and frame drawables keyed by status id, filled lazily by buildStatusImage and
	 * kept for the life of this client.
	 */
	private SparseArray<BitmapDrawable[]> statusIconCache = new SparseArray<BitmapDrawable[]>();

	public AndroidPTTClient(Context context) {
		this.context = context;
		setLocale(Locale.getDefault().getLanguage());
		try {
			// A failure to load the native library is only logged, so construction carries on
			// without it.
			System.loadLibrary("speex");
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "failed to load speex library " + e.getMessage());
		} catch (SecurityException e) {
			Log.e(TAG, "failed to load speex library " + e.getMessage());
		}
		setMessageController(new GenericMessageController(this));
		setCapabilities(16);
		applyAudioSettings();
	}



	@Override
	public void applyAudioSettings() {
		// Passing -1 makes setSignalVolume read the stored volume instead of setting a fixed one.
		setSignalVolume(-1);
		setAudioBuffer(getIntProperty("ptt.sound.buffer", 200));
		// The rate is set on the audio factory before the tone generator applies it, so tones are
		// built for the new rate; 200 and 8000 are the fallbacks handed to getIntProperty.
		CommonAudioFactory.setSamplingRate(getIntProperty("ptt.sound.sampling.rate", 8000));
		ToneGenerator.applySamplingRate();
		setAudioFactory(new AndroidAudioFactory());
	}

	/**
	 * Static, so it is shared by all instances and outlives any single client; starts at
	 * DEFAULT_SFX_VOLUME.
	 */
	private static volatile int signalVolume = DEFAULT_SFX_VOLUME;

	@Override
	public void setSignalVolume(int signalVolume) {
		if (debug) {
			Log.d(TAG, "set signal volume to " + signalVolume);
		}
		// Negative means take the stored local effect volume and above 100 is clamped: 150 becomes
		// 100, while 40 passes unchanged.
		if (signalVolume < 0) {
			signalVolume = getIntProperty("ptt.sound.volume.sfx.local", DEFAULT_SFX_VOLUME);
		} else if (signalVolume > 100) {
			signalVolume = 100;
		}
		if (debug) {
			Log.d(TAG, "signal volume set to " + signalVolume);
		}
		ToneGenerator.setVolume(signalVolume);
		AndroidPTTClient.signalVolume = signalVolume;
	}

	@Override
	public int getSignalVolume() {
		return signalVolume;
	}

	@Override
	public PTTNetSocket createSocket(final String hostname, final int port) throws PTTConnectFailedException {
		// The connection is made inside an AsyncTask on the service's executor because Android
		// forbids network I/O on the main thread; the task reports back only through netSocket and
		// socketConnected.
		final AsyncTask<String, Long, Boolean> connectTask = new AsyncTask<String, Long, Boolean>() {

			PTTNetSocket myself = null;

			@Override
			protected Boolean doInBackground(String... params) {
				try {
					// Field initialisers run in order when this anonymous socket is created: the
					// TCP connection is opened, then wrapped for later TLS, then a UDP socket is
					// bound; an exception in any of them lands in the catch below and leaves
					// myself null.
					myself = new PTTNetSocket() {

						private DatagramSocket udpSocket;
						private Socket socket = connectTimedSocket(hostname, port);
						PTTNetSocketImpl netsocket = new PTTNetSocketImpl(socket, hostname);

						{
							udpSocket = new DatagramSocket();
						}

						@Override
						public OutputStream getOutputStream() throws IOException {
							return socket.getOutputStream();
						}

						@Override
						public String getRemoteSocketAddress() {
							return hostname + ":" + port;
						}

						@Override
						public InputStream getInputStream() throws IOException {
							return socket.getInputStream();
						}

						@Override
						public void close() throws IOException {
							udpSocket.close();
							socket.close();
						}

						@Override
						public void startTls(boolean clientAuth) throws IOException {
							netsocket.startTls(clientAuth);
							// After the handshake the TLS socket replaces the plain one, so later
							// getInputStream and getOutputStream calls go through it.
							socket = netsocket.getSocket();
						}

						@Override
						public void setUdpPort(int udpPort) throws IOException {
							// Connecting the datagram socket fixes its destination to the same
							// host at the given port, which lets sendUdpPacket build packets
							// without an address.
							udpSocket.connect(new InetSocketAddress(hostname, udpPort));
						}

						@Override
						public void sendUdpPacket(byte[] data) throws IllegalStateException, IOException {
							if (udpSocket != null) {
								DatagramPacket packet = new DatagramPacket(data, data.length);
								udpSocket.send(packet);
							}
						}
					};
				} catch (Exception e) {
					Log.e(TAG, "could not create socket " + e);
					// The flag is raised on failure too, so the waiting caller wakes up and
					// returns the null left in netSocket.
					socketConnected = true;
					return false;
				}
				// netSocket is written before the volatile flag, so the polling thread sees the
				// finished socket once it reads true.
				netSocket = myself;
				socketConnected = true;
				return true;
			}

			protected void onPostExecute(Boolean value) {
				socketConnected = true;
			}
		};
		// Both are reset before starting so a value left from an earlier call is not returned.
		socketConnected = false;
		netSocket = null;
		connectTask.executeOnExecutor(PTTService.getInstance().executorService);
		// Blocks the calling thread, checking every 50 ms, until the task has finished; an
		// interrupt is logged and the wait goes on.
		while (socketConnected == false) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Log.d(TAG, "connect thread was interrupted " + e);
			}
		}
		return netSocket;
	}

	@Override
	public ObjectStore newStore(String name) {
		// The store name is prefixed with the user name so stores of different users stay apart:
		// user u1 and name buddies give u1.buddies.
		AndroidFileObjectStore store = new AndroidFileObjectStore(getUsername() + "." + name, this.context);
		return store;
	}

	@Override
	public String getProperty(String prop) {

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		try {
			// The type actually stored picks the typed getter and the value comes back as text: a
			// stored Integer 200 returns "200"; a missing key, a type outside these five or any
			// exception gives null.
			Map<String, ?> all = prefs.getAll();
			if (all.containsKey(prop) == false) {
				return null;
			} else {
				if (all.get(prop).getClass().equals(Boolean.class)) {
					return String.valueOf(prefs.getBoolean(prop, false));
				} else if (all.get(prop).getClass().equals(Integer.class)) {
					return String.valueOf(prefs.getInt(prop, 0));
				} else if (all.get(prop).getClass().equals(Float.class)) {
					return String.valueOf(prefs.getFloat(prop, 0.0f));
				} else if (all.get(prop).getClass().equals(String.class)) {
					return String.valueOf(prefs.getString(prop, null));
				} else if (all.get(prop).getClass().equals(Long.class)) {
					return String.valueOf(prefs.getLong(prop, 0L));
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public void setProperty(String key, String string) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
		// Everything is stored as a String, so getProperty later finds a String and returns it as
		// written.
		prefs.putString(key, string);
		prefs.commit();
	};

	@Override
	public void resetUserData() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		Map<String, ?> all = prefs.getAll();
		Set<String> keys = all.keySet();
		// collect all removals in one editor so that the commit applies them
		SharedPreferences.Editor editor = prefs.edit();
		for (String key : keys) {
			// Only keys under the user. prefix go; other settings such as the ptt.sound ones stay.
			if (key.startsWith("user.")) {
				editor.remove(key);
			}
		}
		editor.commit();
	}

	@Override
	public PTTPlatform getPlatform() {
		// Only this one os.name value selects the port platform; every other value maps to
		// Android.
		if (System.getProperty("os.name").equals("qnx")) {
			return PTTPlatform.PLATTFORM_BLACKBERRY_10_PORT;
		} else {
			return PTTPlatform.PLATTFORM_ANDROID;
		}
	}

	@Override
	public PTTClientType getClientType() {
		return clientType();
	}

	@Override
	public boolean haltCall() {
		return PTTService.getInstance().haltCall();
	}



	/**
	 * Static so callers without a client instance get the same type that getClientType reports.
	 */
	public static PTTClientType clientType() {
		return PTTClientType.findByName("talkip_google");
	}

	/**
	 * Tries each resolved address in turn and stops at the first connected socket; if none
	 * connects, the last attempted socket is returned unconnected.
	 */
	private Socket connectTimedSocket(String hostname, int port) throws IOException {
		Socket socket = null;
		for (InetAddress inetAddress : InetAddress.getAllByName(hostname)) {
			socket = new TimedSocket(inetAddress.getHostAddress(), port);
			if (socket.isConnected()) {
				break;
			}
		}
		return socket;
	}

	private class TimedSocket extends Socket {

		/**
		 * Resolves the given literal address again and tries each result with an 8500 ms connect
		 * timeout; failures are logged and swallowed, so the constructor returns even when
		 * unconnected and callers must check isConnected.
		 */
		public TimedSocket(String hostname, int port) throws IOException {
			InetAddress[] allByName = InetAddress.getAllByName(hostname);
			for (InetAddress inetAddress : allByName) {
				try {
					connect(new InetSocketAddress(inetAddress.getHostAddress(), port), 8500);
				} catch (Exception e) {
					Log.w(TAG, "could not connect to " + (inetAddress != null ? inetAddress.getHostAddress() : "null"), e);
					continue;
				}
				break;
			}
		}

	}

	/**
	 * Fills a row's avatar, status icon and status frame and returns the avatar view; convertView
	 * must hold views with ids statusIcon, statusFrame and avatar.
	 */
	public ImageView buildStatusImage(View convertView, PTTService service, StatusDescriptor descriptor, String debugValue) {
		ImageView imageview_status = (ImageView) convertView.findViewById(R.id.statusIcon);
		ImageView imageview_frame = (ImageView) convertView.findViewById(R.id.statusFrame);
		ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);


		PTTClient client = service.getClient();
		service.avatarCache.getAvatar(avatar, client, debugValue);
		// With no descriptor only the avatar is loaded and the status views keep whatever they
		// showed before.
		if (descriptor != null) {
			BitmapDrawable icon;
			BitmapDrawable frame;
			// The cache is keyed by statusId while the colour comes from iconId, so the first
			// iconId seen for a status fixes its colours; mutate() gives each drawable its own
			// state so the filter does not tint other uses of the resource, and MULTIPLY keeps the
			// mask's shading.
			if (statusIconCache.get(descriptor.statusId) == null) {
				icon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.icon_mask).mutate();
				icon.setColorFilter(PTTStatusColors.getARGBColor(descriptor.iconId), PorterDuff.Mode.MULTIPLY);
				frame = (BitmapDrawable) context.getResources().getDrawable(R.drawable.frame_mask).mutate();
				frame.setColorFilter(PTTStatusColors.getARGBColor(descriptor.iconId), PorterDuff.Mode.MULTIPLY);
				statusIconCache.put(descriptor.statusId, new BitmapDrawable[] { icon, frame });
			} else {
				icon = statusIconCache.get(descriptor.statusId)[0];
				frame = statusIconCache.get(descriptor.statusId)[1];
			}
			imageview_status.setBackgroundColor(Color.TRANSPARENT);
			imageview_status.setImageDrawable(icon);
			imageview_frame.setBackgroundColor(Color.TRANSPARENT);
			imageview_frame.setImageDrawable(frame);
		}
		return avatar;
	}

}
