package com.elvirix.awesome.android;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.zaldevex.telco.voip.j2seapi.J2SEClient;

/** Hardware PTT and SOS keys: vendor key intents, the Knox hard key, and Bluetooth SPP and BLE buttons. */
@RunWith(RobolectricTestRunner.class)
public class HardwareKeysTest {

    private AppTestSupport app;
    private J2SEClient other;
    private final AppTestSupport.Heard heard = new AppTestSupport.Heard();

    @Before
    public void start() throws Exception {
        app = new AppTestSupport();
        other = app.connect("test2");
        other.addConnectorListener(heard);
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    /** Presses a key, waits for its call to be heard by the other client, releases it and waits for the end. */
    private void call(Runnable press, Runnable release) throws Exception {
        int before = heard.voice, ended = heard.stops;
        press.run();
        app.await("the voice of the call", () -> heard.voice > before + 5);
        release.run();
        app.await("the end of the call", () -> heard.stops == ended + 1);
    }

    private Runnable broadcast(Intent intent) {
        return () -> app.app().sendBroadcast(intent);
    }

    private static Intent knoxKey(int code, int type) {
        return new Intent("com.samsung.android.knox.intent.action.HARD_KEY_REPORT")
                .putExtra("com.samsung.android.knox.intent.extra.KEY_CODE", code)
                .putExtra("com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE", type);
    }

    @Test
    public void vendorAndKnoxKeysCallAndSosKeyHeldStartsTheSosSession() throws Exception {
        app.app().getSharedPreferences("elvirix", 0).edit().putString("ptt.hardkey.delay.ms", "500").commit();
        app.login("test", "test");
        call(broadcast(new Intent("com.ecom.intent.action.PTT_BUTTON_DOWN")), broadcast(new Intent("com.ecom.intent.action.PTT_BUTTON_UP")));
        call(broadcast(new Intent("android.intent.action.PTT.down")), broadcast(new Intent("android.intent.action.PTT.up")));
        call(broadcast(knoxKey(1015, 1)), broadcast(knoxKey(1015, 2)));

        // let go before the hold time: no SOS
        app.app().sendBroadcast(new Intent("android.intent.action.SOSCALL.down"));
        app.app().sendBroadcast(new Intent("android.intent.action.SOSCALL.up"));
        Thread.sleep(1000);
        app.idle();
        assertNull(app.service().getCurrentSession());

        app.app().sendBroadcast(new Intent("com.ecom.intent.action.SOS_BUTTON_DOWN"));
        app.await("the SOS session", () -> app.service().getCurrentSession() != null && app.service().getCurrentSession().isSosSession());
    }

    @Test
    public void bluetoothSppAndBleButtonsCall() throws Exception {
        // a new process's app has not kept the adapter of an earlier test's Bluetooth yet
        PTTService.mBluetoothAdapter = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice spp = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(spp));
        BluetoothDevice ble = adapter.getRemoteDevice("00:11:22:33:44:66");
        app.app().getSharedPreferences("elvirix", 0).edit().putString("ptt.bluetooth.autostart", "true")
                .putString("bluetooth.last.known.device", spp.getAddress()).putString("ptt_ble_autostart", "true")
                .putString("bluetooth_last_known_ble_device", ble.getAddress()).commit();
        app.login("test", "test");

        OutputStream button = shadowOf(spp.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getInputStreamFeeder();
        call(() -> write(button, "C:BEGIN*"), () -> write(button, "C:END*"));

        BluetoothGatt gatt = shadowOf(ble).getBluetoothGatts().get(0);
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        BluetoothGattService keys = new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic held = new BluetoothGattCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        keys.addCharacteristic(held);
        shadowOf(gatt).addDiscoverableService(keys);
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        call(() -> notify(callback, gatt, held, 1), () -> notify(callback, gatt, held, 0));
    }

    private static void write(OutputStream out, String s) {
        try {
            out.write(s.getBytes());
            out.flush();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void notify(BluetoothGattCallback callback, BluetoothGatt gatt, BluetoothGattCharacteristic c, int keys) {
        c.setValue(new byte[] { (byte) keys });
        callback.onCharacteristicChanged(gatt, c, c.getValue());
    }
}
