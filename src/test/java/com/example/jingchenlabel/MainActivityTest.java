/*
 * Drives MainActivity under Robolectric through its Bluetooth label-printing flow: permission
 * requests, listing paired devices, selecting one, opening and closing its serial socket, and
 * printing delivery labels fetched over HTTP. startPaired grants permissions and pairs a nameless
 * device and then the printer, connectPrinter picks list position 1 and waits for the connected
 * status, and print enters an order id, collects what the app writes to the printer socket and
 * waits for a toast. The app answers from worker threads, so every wait goes through idleUntil,
 * which polls the main looper. The delivery API is an HttpServer from DeliveryApiStub whose URL
 * reaches the app through the api.base.url system property.
 */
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import deliveryapi.DeliveryApiStub;

/**
 * Robolectric supplies the Android framework and the shadows that shadowOf reaches, so Bluetooth,
 * toasts and permissions can be set up and inspected without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Used both as the printer's Bluetooth name and in the list rows and toasts the tests expect.
     */
    private static final String PRINTER_NAME = "標籤機";

    /**
     * Kept so a test can run the activity's pause, stop and destroy steps.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BluetoothDevice printer;
    /**
     * Set by startApi and nulled by a test that stops the server itself, so stopApi does not stop
     * it twice.
     */
    private HttpServer api;

    /** Records the service UUID that the app asks the paired device's RFCOMM socket for. */
    @Implements(BluetoothDevice.class)
    public static class RecordingBluetoothDevice extends ShadowBluetoothDevice {
        /**
         * Static and overwritten on every call, including the test's own printerSocket calls, so
         * it holds only the most recent UUID asked for.
         */
        static UUID rfcommUuid;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            rfcommUuid = uuid;
            return super.createRfcommSocketToServiceRecord(uuid);
        }
    }

    @After
    public void stopApi() {
        // Cleared so one test's URL does not reach the next; printSendsTwoDeliveryLabels decides
        // whether to start a server from whether this property is set.
        System.clearProperty("api.base.url");
        if (api != null) {
            api.stop(0);
        }
    }

    /** Starts the delivery API stand-in from stubs/, points the app at it and returns its root. */
    private String startApi() throws IOException {
        // Port 0 lets the system pick a free port, which is then read back from the bound address.
        api = DeliveryApiStub.start(0, Path.of("stubs", "deliveries"));
        String root = "http://localhost:" + api.getAddress().getPort();
        // The base URL ends in id= so the order id can be appended to it; tests later replace this
        // property while the activity is running.
        System.setProperty("api.base.url", root + "/ediopen/api.php?action=get_delivery_with_member&id=");
        return root;
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Starts with Bluetooth on and its permissions granted; paired are a device without a name
     * and the printer, in that order. */
    private void startPaired() {
        // Granted before the activity starts, so it finds nothing missing at startup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName(PRINTER_NAME);
        // A LinkedHashSet keeps this order, so the nameless device lands at list position 0 and
        // the printer at position 1, which connectPrinter and other tests rely on.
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
        // The UUID is ignored for the result: the tests rely on the shadow handing out the same
        // socket for this device until ShadowBluetoothDevice.reset(), so this returns the socket
        // the app connected.
        return printer.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /** Runs the main looper until what the app's worker threads post makes done true. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up after 1000 rounds of about 10 ms, roughly ten seconds, without failing; each
        // caller asserts the outcome afterwards.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void connectPrinter() throws InterruptedException {
        click(R.id.btnScanDevices);
        // Position 1 is the printer, given the pairing order in startPaired.
        shadowOf(deviceList()).performItemClick(1);
        click(R.id.btnConnect);
        idleUntil(() -> status().equals("狀態：已連接"));
    }

    /** Asks for the label of orderId, waits for a toast that starts with toast, and returns what
     * reached the printer, decoded from GBK. */
    private String print(String orderId, String toast) throws Exception {
        ((EditText) activity.findViewById(R.id.editTextOrderId)).setText(orderId);
        // Clears older toasts so that one shown before this click cannot satisfy the wait.
        ShadowToast.reset();
        click(R.id.btnPrintDelivery);
        // The printer's pipe holds little, so it is read while the app writes.
        PipedInputStream sink = shadowOf(printerSocket()).getOutputStreamSink();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Reads only what is available right now and reports true only when nothing was waiting,
        // so the loop keeps draining until the pipe is empty.
        BooleanSupplier drained = () -> {
            try {
                byte[] buffer = new byte[sink.available()];
                printed.write(buffer, 0, sink.read(buffer, 0, buffer.length));
                return buffer.length == 0;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
        // The drain runs first on every round, so bytes are read even before the toast appears;
        // String.valueOf turns a missing toast into "null" instead of throwing.
        idleUntil(() -> drained.getAsBoolean() && String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(toast));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(toast));
        // Decoded as GBK so that the Chinese text in the label commands can be matched as plain
        // strings.
        return printed.toString("GBK");
    }

    private void assertConnected(boolean connected) {
        assertEquals(connected ? "狀態：已連接" : "狀態：未連接", status());
        assertEquals(activity.getColor(connected ? android.R.color.holo_green_dark : android.R.color.holo_red_dark),
                ((TextView) activity.findViewById(R.id.tvConnectionStatus)).getCurrentTextColor());
        // The connect button is enabled exactly when disconnect and print are disabled, and the
        // other way round.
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

        // Starting a second activity after granting only BLUETOOTH_CONNECT shows that the request
        // lists just the permissions still missing.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_SCAN},
                shadowOf(start()).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void permissionAnswerWarnsUnlessAllGranted() {
        start();
        // The code is taken from the app's own request so the answers below go to its handler.
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        String[] permissions = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        int granted = PackageManager.PERMISSION_GRANTED;

        activity.onRequestPermissionsResult(requestCode, permissions, new int[] {granted, granted});
        assertNull(ShadowToast.getTextOfLatestToast());

        activity.onRequestPermissionsResult(requestCode, permissions, new int[] {granted, PackageManager.PERMISSION_DENIED});
        assertEquals("需要藍牙權限", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // Empty arrays, as when the request is interrupted, still count as not all granted and
        // warn.
        activity.onRequestPermissionsResult(requestCode, new String[0], new int[0]);
        assertEquals("需要藍牙權限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanListsPairedDevices() {
        startPaired();
        // With the adapter off, the scan asks the user to enable Bluetooth and leaves the list
        // empty.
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

        // Both a security exception from the device and a denied connect permission should end in
        // the permission warning.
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
        // Closing the socket the printer will hand out makes the app's next connect attempt fail.
        printerSocket().close();
        click(R.id.btnConnect);
        idleUntil(() -> status().equals("連接失敗"));
        assertEquals("連接失敗", status());
        assertTrue(activity.findViewById(R.id.btnConnect).isEnabled());
        assertFalse(activity.findViewById(R.id.btnPrintDelivery).isEnabled());

        // After reset the printer hands out a fresh, unclosed socket, so the retry can succeed.
        ShadowBluetoothDevice.reset(); // the printer hands out a new socket
        click(R.id.btnConnect);
        idleUntil(() -> status().equals("狀態：已連接"));
        assertConnected(true);
        // Checked before the printerSocket call on the next line, which would overwrite the
        // recorded UUID with a random one; this UUID is the standard serial port profile UUID.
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
        // Destroying the activity must close the connected socket, and the test waits for that to
        // happen.
        controller.pause().stop().destroy();
        idleUntil(() -> !second.isConnected());
        assertFalse(second.isConnected());
    }

    @Test
    public void printSendsTwoDeliveryLabels() throws Exception {
        startPaired();
        // A base URL that is already set points at a server started outside the test, which is
        // then used as it is.
        if (System.getProperty("api.base.url") == null) { // else a stand-in that the README starts
            startApi();
        }
        connectPrinter();

        // Each label ends in PRINT 1,1, and the -1 limit keeps the trailing empty piece, so two
        // labels split into 3 parts whose last part is empty.
        String[] labels = print("1002", "物流標籤已發送（2張）").split("PRINT 1,1\r\n", -1);
        assertEquals(3, labels.length);
        assertEquals("", labels[2]);
        for (String label : List.of(labels[0], labels[1])) {
            for (String text : List.of("\"中三-常溫\"", ",0,3,3,\"897\"", ",0,1,1,\"中三\"", ",0,1,1,\"西屯\"",
                    "\"台中市西屯區臺灣大道三段99號12樓\"", "\"之3A室\"",
                    "\"高雄市前鎮區成功二路88號15樓之2物流\"", "\"中心3號倉\"",
                    "\"代收:1280\"", "\"客代:C00451\"", "\"備註:請勿倒放 易碎品\\[\"]小心\\[\"]\"")) {
                assertTrue(text, label.contains(text));
            }
            // Three pieces mean the barcode command appears twice in each label, with text after
            // its second use, since split without a limit drops trailing empty pieces.
            assertEquals(3, label.split("\"128\",60,1,0,2,2,\"620098765432\"").length);
        }

        String plain = print("1001", "物流標籤已發送（2張）");
        assertEquals(3, plain.split("PRINT 1,1\r\n", -1).length);
        assertTrue(plain.contains(",0,1,1,\"中正\""));
        assertFalse(plain.contains("備註:"));
    }

    @Test
    public void printErrorsEndInToastsAndPrintNothing() throws Exception {
        startPaired();
        String root = startApi();
        // Printing before connecting ends in the warning to connect the printer first, and nothing
        // is written.
        assertEquals("", print("1002", "請先連接打印機"));

        connectPrinter();
        // An id made only of spaces counts as missing.
        assertEquals("", print("  ", "請輸入訂單ID"));
        assertEquals("", print("9999", "API 返回失敗或無數據"));
        // Pointing at a path the server does not serve yields a 404 from the HttpServer, which the
        // app reports with its status code.
        System.setProperty("api.base.url", root + "/ediopen/missing.php?id=");
        assertEquals("", print("1002", "API 返回錯誤: 404"));
        // Answers 200 with an HTML page, so the request succeeds but its body cannot be parsed.
        api.createContext("/maintenance", exchange -> {
            byte[] page = "<html>維護中</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        System.setProperty("api.base.url", root + "/maintenance?id=");
        assertEquals("", print("1002", "解析數據失敗"));
        // With the server stopped, the request itself fails, which gives the fetch-failure toast;
        // api is nulled so stopApi skips it.
        api.stop(0);
        api = null;
        assertEquals("", print("1002", "獲取數據失敗"));
    }
}
