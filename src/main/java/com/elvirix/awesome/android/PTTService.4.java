package com.elvirix.awesome.android;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import com.elvirix.awesome.android.ble.BLEServiceTIP;
import com.elvirix.awesome.android.gui.LoginActivity;
import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTLoginData;
import java.io.IOException;

public class PTTService extends Service {
	private final String TAG = this.getClass().getSimpleName();

	private AndroidPTTClient pttClient;
	private volatile TelephonyManager telephonyManager;
	public static boolean suspendConnectCycle;

	public static BluetoothAdapter mBluetoothAdapter;
	public static BLEServiceTIP mPTTBLEService;

	public Boolean logoutFlag;

	private PhoneStateListener phoneStateListener;
	private PhoneStateListener dataStateListener;

	public BLEServiceTIP startBLEService() {
		Log.d(TAG, "BLEService start");

		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}

		// Checks if Bluetooth is supported on the device.
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "BLE not supported, Bluetooth Adapter null");
			return null;
		}

		if (mBluetoothAdapter.isEnabled()) // bluetooth is enabled
		{
			if (mPTTBLEService == null) {
				Log.d(TAG, "BLEService BTAdapter enabled, create PTTBluetoothService");
				mPTTBLEService = new BLEServiceTIP(this.getApplicationContext(), null);
				mPTTBLEService.initialize();
			}
		}

		String lastDeviceAddress = getClient().getProperty("bluetooth_last_known_ble_device");
		Log.d(TAG, "BLEService last known BLE device address: " + lastDeviceAddress);
		if ((getClient().getBoolProperty("ptt_ble_autostart") == true) && (lastDeviceAddress != null) && !lastDeviceAddress.equals("")) {
			if (mPTTBLEService != null) {
				mPTTBLEService.connectLastKnownDevice(lastDeviceAddress);
			}

			Log.i(TAG, "BLEService discovered last known device connecting to MAC address: " + lastDeviceAddress);
			return mPTTBLEService;
		}
		return mPTTBLEService;
	}

	public void startConnectCycle() throws IllegalStateException, IOException {
		// no connection while logged out or already connected
		if (logoutFlag || pttClient==null || pttClient.isConnected()) {
			if (pttClient==null) {
				Log.e(TAG,"PTTClient is null in start connect cycle!");
			}
			return;
		}
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
				checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			suspendConnectCycle = true;
			return;
		}

		String server = pttClient.getProperty("ptt.host", "ptt.server.example");
		if (server == null || server.equals("")) {
			server = "ptt.server.example";
		}
		int port = pttClient.getIntProperty("ptt.port", 4374);
		if (port == 0) {
			port = 4374;
		}
		String imsi = "";
		String imei = "";
		String phnr = "";

		if (this.getSystemService(Context.TELEPHONY_SERVICE) != null) {
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M
					|| checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				try {
					imsi = ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
				} catch (Exception e) {
					Log.e(TAG, "failed to access subscriber id " + e.toString());
					imsi = "";
				}
			}
			if ((imsi == null) || (imsi == ""))
				imsi = "";
		}
		boolean useTLS = !pttClient.getBoolProperty("ptt.notls",  true);
		Log.d(TAG, "useTls "+useTLS);
		PTTConnectData connectData = new PTTConnectData(server, port, useTLS);

		//retrieve a login data set
		PTTLoginData loginData = null;
		if (PTTService.getInstance().getClient().getBoolProperty("ptt.imsi.login",pttClient.getBoolProperty("ptt_imsi_login", false)) == true) {
			if (imsi.equals("")) { // no IMSI available -> no login possible
				return;
			} else if (pttClient.getProperty("ptt.password", null) != null &&
					(pttClient.getProperty("ptt.imsi", "xy").equals(imsi) ||
							pttClient.getBoolProperty("ptt.imsi.login") == false)) //login data from old IMSI was found, use them
			{
				loginData = new PTTLoginData(imsi, pttClient.getProperty("ptt.password"));
			}
			else // no login data  for current IMSI available yet try autoconfig
			{
				imei = ((TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
				phnr = ((TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();

				Log.d(TAG, "#doConnect imsi " + imsi + " imei " + imei);
				if (imei == null) {
					imei = "";
				}
				if (phnr == null) {
					phnr = "";
				}
					LoginActivity.getInstance().tryAutoConfig(imei, imsi, phnr, connectData);
				return;
			}
		}
		else if (pttClient.getProperty("ptt.user", null) != null){
			loginData = new PTTLoginData(pttClient.getProperty("ptt.customer", null),pttClient.getProperty("ptt.user"),pttClient.getProperty("ptt.password"));
		}
		if(loginData != null) {
			loginData.setDeviceTypeInfo("AndroidAPI" + android.os.Build.VERSION.SDK_INT + "|" + android.os.Build.MODEL);
		}
		pttClient.setAccount(connectData, loginData);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG,"serviceConnection onStartCommand " + intent +" flags "+flags+" startID "+ startId);

		if(startId > 1) {
			try{
				startConnectCycle();
			}catch (Exception e){
				Log.e(TAG, "Failed to start connect cycle, potentially missing file system access permission");
			}
		}
		Notification notification = getStatusNotification("", -1);
		if (notification == null)
			Log.e(TAG,"notification is null in onStartCommand, can't startForeground()");
		else {
			try {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
					startForeground(-4711, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
				else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
					startForeground(-4711, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
				else
					startForeground(-4711, notification);
			} catch (Exception e) {
				Log.e(TAG, "startForeground() failed");
			}
		}

		// listen on data state changes
		if (telephonyManager != null) {
			try {
				telephonyManager.listen(dataStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE); // Log data changes
				telephonyManager.listen(phoneStateListener,
						PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
				telephonyManager.listen(phoneStateListener,
						PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
			} catch (Exception e) {
				Log.e(TAG, "listen failed "+e);
			}
		}

		return START_STICKY;
	}

}
