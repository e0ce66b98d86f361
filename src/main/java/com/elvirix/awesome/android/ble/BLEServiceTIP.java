package com.elvirix.awesome.android.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.elvirix.awesome.android.PTTService;

import java.util.UUID;

/**
 * Bluetooth LE link to a PTT button with the TI "Simple Keys" service: the key characteristic
 * notifies a bit mask of the keys held, bit 0 the PTT key and bit 1 the SOS key. A press and a
 * release of the PTT key and a press of the SOS key are sent through the service as the PTT
 * down, PTT up and SOS key intents, as KeyReceiver does. The handler, if one is given, gets MESSAGE_STATE_CHANGE with
 * the GATT connection state in arg1.
 */
public class BLEServiceTIP extends Service {
	private final String TAG = getClass().getSimpleName();

	public static final int MESSAGE_STATE_CHANGE = 1;

	static final UUID SIMPLE_KEYS_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	static final UUID SIMPLE_KEYS_DATA = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	static final int KEY_PTT = 0x01;
	static final int KEY_SOS = 0x02;

	private final Context context;
	private final Handler handler;
	private BluetoothAdapter bluetoothAdapter = null;
	private BluetoothGatt bluetoothGatt = null;
	private int keys = 0;

	public BLEServiceTIP(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * @return false if the device has no Bluetooth adapter
	 */
	public boolean initialize() {
		BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			Log.e(TAG, "no Bluetooth adapter");
			return false;
		}
		return true;
	}

	/**
	 * connects to the button with the given address, and again whenever it comes back in reach
	 *
	 * @return false if it can't be tried
	 */
	public boolean connectLastKnownDevice(String address) {
		if (bluetoothAdapter == null || address == null) {
			return false;
		}
		close();
		try {
			BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
			bluetoothGatt = device.connectGatt(context, true, gattCallback);
		} catch (IllegalArgumentException | SecurityException e) {
			Log.e(TAG, "can't connect to " + address + ": " + e);
			return false;
		}
		return bluetoothGatt != null;
	}

	public void close() {
		if (bluetoothGatt != null) {
			try {
				bluetoothGatt.close();
			} catch (SecurityException e) {
				Log.e(TAG, "close " + e);
			}
			bluetoothGatt = null;
		}
		keys = 0;
	}

	/**
	 * hands the changes of the held keys on as the key intents the IntentReceiver handles
	 */
	void onKeys(int newKeys) {
		int pressed = newKeys & ~keys;
		int released = keys & ~newKeys;
		keys = newKeys;
		if ((pressed & KEY_PTT) != 0) {
			sendKeyIntent(PTTService.ACTION_INTENT_PTT_DOWN);
		} else if ((released & KEY_PTT) != 0) {
			sendKeyIntent(PTTService.ACTION_INTENT_PTT_UP);
		}
		if ((pressed & KEY_SOS) != 0) {
			sendKeyIntent(PTTService.ACTION_INTENT_SOS_DOWN);
		}
	}

	private void sendKeyIntent(String action) {
		PTTService.getInstance().sendIntent(new Intent(action));
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.i(TAG, "connection state " + newState + " (status " + status + ")");
			if (handler != null) {
				handler.obtainMessage(MESSAGE_STATE_CHANGE, newState, status).sendToTarget();
			}
			try {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					gatt.discoverServices();
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED && (keys & KEY_PTT) != 0) {
					// a link lost while the key is held ends the call
					onKeys(0);
				}
			} catch (SecurityException e) {
				Log.e(TAG, "discoverServices " + e);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(SIMPLE_KEYS_SERVICE);
			BluetoothGattCharacteristic data = service == null ? null : service.getCharacteristic(SIMPLE_KEYS_DATA);
			if (data == null) {
				Log.e(TAG, "device has no key service");
				return;
			}
			try {
				gatt.setCharacteristicNotification(data, true);
				BluetoothGattDescriptor config = data.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
				if (config != null) {
					config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					gatt.writeDescriptor(config);
				}
			} catch (SecurityException e) {
				Log.e(TAG, "enable notification " + e);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			byte[] value = characteristic.getValue();
			if (SIMPLE_KEYS_DATA.equals(characteristic.getUuid()) && value != null && value.length > 0) {
				onKeys(value[0] & 0xff);
			}
		}
	};
}
