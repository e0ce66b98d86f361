package com.elvirix.awesome.android.gui.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.elvirix.awesome.android.PTTService;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Serial (SPP) link to a Bluetooth PTT button of the B01 kind, which sends "C:BEGIN*" when its key
 * is pressed, "C:END*" when it is released and "C:SOS*" for its SOS key. Each one is sent through
 * the service as the PTT down, PTT up or SOS key intent, as KeyReceiver does. The handler, if one is given,
 * gets MESSAGE_STATE_CHANGE with the new state in arg1.
 */
public class PTTBluetoothService {
	private final String TAG = getClass().getSimpleName();

	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;

	public static final int MESSAGE_STATE_CHANGE = 1;

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final Context context;
	private final Handler handler;
	private volatile int state = STATE_NONE;
	private BluetoothDevice currentDevice = null;
	private ConnectedThread connectedThread = null;

	public PTTBluetoothService(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public int getState() {
		return state;
	}

	private void setState(int newState) {
		state = newState;
		if (handler != null) {
			handler.obtainMessage(MESSAGE_STATE_CHANGE, newState, -1).sendToTarget();
		}
	}

	/**
	 * the button device in use
	 */
	public void setCurrentDevice(BluetoothDevice device) {
		currentDevice = device;
	}

	/**
	 * drops a current link and connects to the device in the background
	 */
	public synchronized void connect(BluetoothDevice device) {
		stop();
		connectedThread = new ConnectedThread(device);
		setState(STATE_CONNECTING);
		connectedThread.start();
	}

	public synchronized void stop() {
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
		setState(STATE_NONE);
	}

	/**
	 * hands a complete button event on as the key intent the IntentReceiver handles
	 */
	private void onButtonEvent(String event) {
		String action;
		if (PTTService.B01_PTT_DOWN.equalsIgnoreCase(event)) {
			action = PTTService.ACTION_INTENT_PTT_DOWN;
		} else if (PTTService.B01_PTT_UP.equalsIgnoreCase(event)) {
			action = PTTService.ACTION_INTENT_PTT_UP;
		} else if (PTTService.B01_SOS.equalsIgnoreCase(event)) {
			action = PTTService.ACTION_INTENT_SOS_DOWN;
		} else {
			Log.d(TAG, "unknown button event " + event);
			return;
		}
		PTTService.getInstance().sendIntent(new Intent(action));
	}

	private class ConnectedThread extends Thread {
		private final BluetoothDevice device;
		private volatile BluetoothSocket socket = null;
		private volatile boolean cancelled = false;

		ConnectedThread(BluetoothDevice device) {
			super("PTTBluetoothService");
			this.device = device;
		}

		@Override
		public void run() {
			try {
				socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
				socket.connect();
				setState(STATE_CONNECTED);
				Log.i(TAG, "connected to " + device.getAddress());
				InputStream in = socket.getInputStream();
				StringBuilder event = new StringBuilder();
				int c;
				// events end with '*'; anything between them (line ends) is dropped
				while ((c = in.read()) >= 0) {
					if (c == '\r' || c == '\n') {
						continue;
					}
					event.append((char) c);
					if (c == '*') {
						onButtonEvent(event.toString());
						event.setLength(0);
					}
				}
			} catch (IOException | SecurityException e) {
				if (!cancelled) {
					Log.w(TAG, "connection to " + device.getAddress() + " failed or lost: " + e);
				}
			} finally {
				close();
				synchronized (PTTBluetoothService.this) {
					if (connectedThread == this) {
						connectedThread = null;
						setState(STATE_NONE);
					}
				}
			}
		}

		void cancel() {
			cancelled = true;
			close();
		}

		private void close() {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				Log.w(TAG, "close " + e);
			}
		}
	}
}
