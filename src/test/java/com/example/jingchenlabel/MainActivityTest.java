package com.example.jingchenlabel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PRINTER_NAME = "標籤機";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BluetoothDevice printer;

    /** Records the service UUID that the app asks the paired device's RFCOMM socket for. */
    @Implements(BluetoothDevice.class)
    public static class RecordingBluetoothDevice extends ShadowBluetoothDevice {
        static UUID rfcommUuid;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            rfcommUuid = uuid;
            return super.createRfcommSocketToServiceRecord(uuid);
        }
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Starts with Bluetooth on and its permissions granted; paired are a device without a name
     * and the printer, in that order. */
    private void startPaired() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName(PRINTER_NAME);
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(
                List.of(adapter.getRemoteDevice("66:77:88:99:AA:BB"), printer)));
        start();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private ListView deviceList() {
        return activity.findViewById(R.id.deviceListView);
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.tvConnectionStatus)).getText().toString();
    }

    /** The socket that the printer hands out, which the app connects. */
    private BluetoothSocket printerSocket() throws IOException {
        return printer.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /** Runs the main looper until what the app's worker threads post makes done true. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void connectPrinter() throws InterruptedException {
        click(R.id.btnScanDevices);
        shadowOf(deviceList()).performItemClick(1);
        click(R.id.btnConnect);
        idleUntil(() -> status().equals("狀態：已連接"));
    }

    private void assertConnected(boolean connected) {
        assertEquals(connected ? "狀態：已連接" : "狀態：未連接", status());
        assertEquals(activity.getColor(connected ? android.R.color.holo_green_dark : android.R.color.holo_red_dark),
                ((TextView) activity.findViewById(R.id.tvConnectionStatus)).getCurrentTextColor());
        assertEquals(!connected, activity.findViewById(R.id.btnConnect).isEnabled());
        assertEquals(connected, activity.findViewById(R.id.btnDisconnect).isEnabled());
        assertEquals(connected, activity.findViewById(R.id.btnPrintDelivery).isEnabled());
    }

    @Test
    public void startShowsDisconnectedStateAndAsksForMissingPermissions() {
        start();

        assertEquals("物流標籤打印", activity.getSupportActionBar().getTitle());
        assertConnected(false);
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_SCAN},
                shadowOf(start()).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void permissionAnswerWarnsUnlessAllGranted() {
        start();
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        String[] permissions = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        int granted = PackageManager.PERMISSION_GRANTED;

        activity.onRequestPermissionsResult(requestCode, permissions, new int[] {granted, granted});
        assertNull(ShadowToast.getTextOfLatestToast());

        activity.onRequestPermissionsResult(requestCode, permissions, new int[] {granted, PackageManager.PERMISSION_DENIED});
        assertEquals("需要藍牙權限", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        activity.onRequestPermissionsResult(requestCode, new String[0], new int[0]);
        assertEquals("需要藍牙權限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanListsPairedDevices() {
        startPaired();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        click(R.id.btnScanDevices);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertEquals(0, deviceList().getCount());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        click(R.id.btnScanDevices);
        assertEquals("未知裝置\n66:77:88:99:AA:BB", deviceList().getItemAtPosition(0));
        assertEquals(PRINTER_NAME + "\n00:11:22:33:44:55", deviceList().getItemAtPosition(1));
        assertEquals(2, deviceList().getCount());
        assertEquals("找到 2 個裝置", ShadowToast.getTextOfLatestToast());

        shadowOf(printer).setShouldThrowSecurityExceptions(true);
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        click(R.id.btnScanDevices);
        assertEquals("需要藍牙權限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectPicksTheTappedDevice() {
        startPaired();
        click(R.id.btnScanDevices);
        shadowOf(deviceList()).performItemClick(1);
        assertEquals("已選擇: " + PRINTER_NAME, ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = RecordingBluetoothDevice.class)
    public void connectOpensSppSocketToSelectedDevice() throws Exception {
        startPaired();
        click(R.id.btnConnect);
        assertEquals("請先選擇裝置", ShadowToast.getTextOfLatestToast());
        assertConnected(false);

        click(R.id.btnScanDevices);
        shadowOf(deviceList()).performItemClick(1);
        printerSocket().close();
        click(R.id.btnConnect);
        idleUntil(() -> status().equals("連接失敗"));
        assertEquals("連接失敗", status());
        assertTrue(activity.findViewById(R.id.btnConnect).isEnabled());
        assertFalse(activity.findViewById(R.id.btnPrintDelivery).isEnabled());

        ShadowBluetoothDevice.reset(); // the printer hands out a new socket
        click(R.id.btnConnect);
        idleUntil(() -> status().equals("狀態：已連接"));
        assertConnected(true);
        assertEquals(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"), RecordingBluetoothDevice.rfcommUuid);
        assertTrue(printerSocket().isConnected());
    }

    @Test
    public void disconnectClosesSocketAlsoWhenScreenCloses() throws Exception {
        startPaired();
        connectPrinter();
        BluetoothSocket socket = printerSocket();
        click(R.id.btnDisconnect);
        idleUntil(() -> status().equals("狀態：未連接"));
        assertConnected(false);
        assertFalse(socket.isConnected());

        ShadowBluetoothDevice.reset();
        connectPrinter();
        BluetoothSocket second = printerSocket();
        assertTrue(second.isConnected());
        controller.pause().stop().destroy();
        idleUntil(() -> !second.isConnected());
        assertFalse(second.isConnected());
    }
}
