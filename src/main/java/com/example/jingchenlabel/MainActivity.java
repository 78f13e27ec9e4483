/*
 * Lets a user pick a paired Bluetooth printer, open an RFCOMM socket to it, fetch one delivery
 * record over HTTP by order ID and send it as two TSPL label jobs. onCreate wires the views, the
 * adapter, the HTTP client and the click handlers, then asks for the Bluetooth or location
 * permissions that the running Android version needs. Connecting, disconnecting and printing each
 * run on a new thread, and OkHttp delivers the HTTP reply on its own thread. UI changes made from
 * those threads are posted back through runOnUiThread. These threads share the socket, its output
 * stream and isConnected, and the print handler refuses to start unless the flag is set and the
 * stream is non-null.
 */
package com.example.jingchenlabel;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "JingChenLabel";
    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord when connecting to the
     * selected device.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Tags the permission request so that onRequestPermissionsResult can pick out its result.
     */
    private static final int REQUEST_BLUETOOTH_PERMISSIONS = 1;
    /**
     * Tags the enable-Bluetooth prompt started by scanDevices, which returns right after starting
     * it, so the list is filled only by a later scan.
     */
    private static final int REQUEST_ENABLE_BT = 2;
    /**
     * Base URL for the delivery lookup; the trimmed, URL-encoded order ID is appended directly
     * after its trailing id parameter.
     */
    private static final String API_BASE_URL = "https://labels.example/ediopen/api.php?action=get_delivery_with_member&id=";

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set on the connect thread and cleared by closeFailedSocket or disconnectDevice.
     */
    private BluetoothSocket bluetoothSocket;
    /**
     * Set by tapping a row; connectToDevice refuses to run while it is null.
     */
    private BluetoothDevice selectedDevice;
    /**
     * Stream of the connected socket; printDeliveryLabel writes each label's bytes here.
     */
    private OutputStream outputStream;
    /**
     * Written only on the UI thread; it gates printing and onDestroy's disconnect.
     */
    private boolean isConnected = false;

    /**
     * Created once in initBluetooth and reused for every lookup.
     */
    private OkHttpClient httpClient;
    private Gson gson;

    private ListView deviceListView;
    private Button btnScanDevices;
    private Button btnConnect;
    private Button btnDisconnect;
    private Button btnPrintDelivery;
    private EditText editTextOrderId;
    private TextView tvConnectionStatus;

    /**
     * Kept parallel to deviceListAdapter: entry n of this list is the device shown at row n, which
     * is how the item click maps a position back to a device.
     */
    private ArrayList<BluetoothDevice> deviceList;
    private ArrayAdapter<String> deviceListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Views must exist before setListeners attaches handlers; initViews already leaves
        // disconnect and print disabled through updateConnectionStatus(false).
        initViews();
        initBluetooth();
        setListeners();
        // Runs last, after the UI is ready; its outcome only produces a toast, and scan, select
        // and connect still handle a missing permission through their own SecurityException
        // handlers.
        checkPermissions();
    }

    private void initViews() {
        deviceListView = findViewById(R.id.deviceListView);
        btnScanDevices = findViewById(R.id.btnScanDevices);
        btnConnect = findViewById(R.id.btnConnect);
        btnDisconnect = findViewById(R.id.btnDisconnect);
        btnPrintDelivery = findViewById(R.id.btnPrintDelivery);
        editTextOrderId = findViewById(R.id.editTextOrderId);
        tvConnectionStatus = findViewById(R.id.tvConnectionStatus);

        deviceList = new ArrayList<>();
        // Holds only the display strings; the devices themselves are kept in deviceList.
        deviceListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        deviceListView.setAdapter(deviceListAdapter);

        updateConnectionStatus(false);
    }

    private void initBluetooth() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "此裝置不支援藍牙", Toast.LENGTH_LONG).show();
            finish();
        }

        // 初始化 OkHttp 和 Gson
        httpClient = new OkHttpClient();
        gson = new Gson();
    }

    private void setListeners() {
        btnScanDevices.setOnClickListener(v -> scanDevices());
        btnConnect.setOnClickListener(v -> connectToDevice());
        btnDisconnect.setOnClickListener(v -> disconnectDevice());
        btnPrintDelivery.setOnClickListener(v -> fetchAndPrintDeliveryLabel());

        // The position indexes deviceList because scanDevices fills both lists together. getName
        // can throw SecurityException without the connect permission on newer Android, so a
        // generic toast is shown instead.
        deviceListView.setOnItemClickListener((parent, view, position, id) -> {
            selectedDevice = deviceList.get(position);
            try {
                String name = selectedDevice.getName();
                Toast.makeText(this, "已選擇: " + (name != null ? name : "未知裝置"), Toast.LENGTH_SHORT).show();
            } catch (SecurityException e) {
                Toast.makeText(this, "已選擇裝置", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void checkPermissions() {
        List<String> permissionsNeeded = new ArrayList<>();

        // Android 12 (API 31) split Bluetooth access into scan and connect runtime permissions;
        // older versions gate Bluetooth discovery behind fine location instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12 或更高
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        } else {
            // Android 11 或更低
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }

        // Only missing permissions are requested, so no dialog appears when all are already
        // granted.
        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    permissionsNeeded.toArray(new String[0]),
                    REQUEST_BLUETOOTH_PERMISSIONS);
        }
    }

    private void scanDevices() {
        // When Bluetooth is off, the system enable prompt is shown and the scan stops; the user
        // must press scan again afterwards.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            return;
        }

        // Both lists are cleared together to keep their positions aligned.
        deviceList.clear();
        deviceListAdapter.clear();

        // Only bonded (already paired) devices are listed and no discovery is started, so an
        // unpaired printer never appears here.
        try {
            @SuppressLint("MissingPermission")
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                deviceList.add(device);
                String name = device.getName();
                // Each row shows the name, or a placeholder when it is null, above the hardware
                // address.
                deviceListAdapter.add((name != null ? name : "未知裝置") + "\n" + device.getAddress());
            }
            deviceListAdapter.notifyDataSetChanged();
            // An empty bond set still reaches here and reports 0 devices.
            Toast.makeText(this, "找到 " + deviceList.size() + " 個裝置", Toast.LENGTH_SHORT).show();
        } catch (SecurityException e) {
            Toast.makeText(this, "需要藍牙權限", Toast.LENGTH_SHORT).show();
        }
    }

    private void connectToDevice() {
        if (selectedDevice == null) {
            Toast.makeText(this, "請先選擇裝置", Toast.LENGTH_SHORT).show();
            return;
        }

        // Set on the UI thread before the worker starts; the worker replaces it on failure, and
        // updateConnectionStatus replaces it on success.
        tvConnectionStatus.setText("連接中...");
        // connect() blocks until the link is up or fails, so it runs off the UI thread.
        new Thread(() -> {
            try {
                @SuppressLint("MissingPermission")
                BluetoothSocket tmp = selectedDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                bluetoothSocket = tmp;

                // A running discovery slows an RFCOMM connect, so it is cancelled first.
                bluetoothAdapter.cancelDiscovery();

                bluetoothSocket.connect();
                outputStream = bluetoothSocket.getOutputStream();

                // The flag is set only after both connect and getOutputStream succeed, so a true
                // isConnected here always comes with a stream.
                runOnUiThread(() -> {
                    isConnected = true;
                    updateConnectionStatus(true);
                    Toast.makeText(this, "連接成功", Toast.LENGTH_SHORT).show();
                });

            } catch (SecurityException e) {
                closeFailedSocket();
                runOnUiThread(() -> {
                    tvConnectionStatus.setText("連接失敗：需要藍牙權限");
                    Toast.makeText(this, "需要藍牙權限", Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                // Covers IOException from connect or getOutputStream; the socket is closed so the
                // next attempt starts with a new one.
                Log.e(TAG, "連接失敗", e);
                closeFailedSocket();
                runOnUiThread(() -> {
                    tvConnectionStatus.setText("連接失敗");
                    Toast.makeText(this, "連接失敗: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    // Closes and drops the socket of a connect that failed, so that it doesn't stay open.
    private void closeFailedSocket() {
        try {
            if (bluetoothSocket != null) {
                bluetoothSocket.close();
            }
        } catch (IOException ignored) {
            // The connect has already failed; there is nothing more to undo.
        }
        // Nulled even if close threw, so a later disconnect won't try to close it again.
        bluetoothSocket = null;
    }

    private void disconnectDevice() {
        // Closing can block, so it runs on a worker thread; the stream is closed before the socket
        // that owns it.
        new Thread(() -> {
            try {
                if (outputStream != null) {
                    outputStream.close();
                    outputStream = null;
                }
                if (bluetoothSocket != null) {
                    bluetoothSocket.close();
                    bluetoothSocket = null;
                }

                // State is reset only after both closes succeed; if either throws, isConnected
                // stays true and the buttons stay in the connected state.
                runOnUiThread(() -> {
                    isConnected = false;
                    updateConnectionStatus(false);
                    Toast.makeText(this, "已斷開連接", Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                Log.e(TAG, "斷開失敗", e);
                runOnUiThread(() -> Toast.makeText(this, "斷開失敗: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    private void fetchAndPrintDeliveryLabel() {
        // Both checks are needed: the stream can be nulled by a disconnect whose UI update, which
        // clears the flag, has not run yet.
        if (!isConnected || outputStream == null) {
            Toast.makeText(this, "請先連接打印機", Toast.LENGTH_SHORT).show();
            return;
        }

        // Trimmed so surrounding spaces neither count as input nor reach the URL.
        String orderId = editTextOrderId.getText().toString().trim();
        if (orderId.isEmpty()) {
            Toast.makeText(this, "請輸入訂單ID", Toast.LENGTH_SHORT).show();
            return;
        }

        // The ID is URL-encoded so characters like &, # or spaces can't change the query string.
        // The system property api.base.url points the app at another server, such as the stand-in
        // in stubs/.
        String apiUrl = System.getProperty("api.base.url", API_BASE_URL) + Uri.encode(orderId);
        Toast.makeText(this, "正在獲取訂單 " + orderId + " 的數據...", Toast.LENGTH_SHORT).show();

        Request request = new Request.Builder()
                .url(apiUrl)
                .build();

        // enqueue returns at once; OkHttp calls onFailure or onResponse on one of its own threads,
        // so every toast is posted with runOnUiThread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Reached for transport failures such as no connection or a timeout; HTTP error
                // statuses arrive in onResponse instead.
                Log.e(TAG, "API 請求失敗", e);
                runOnUiThread(() -> Toast.makeText(MainActivity.this,
                        "獲取數據失敗: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any status outside 200-299 is reported by its code, and the response is closed
                // because its body is never read.
                if (!response.isSuccessful()) {
                    response.close();
                    runOnUiThread(() -> Toast.makeText(MainActivity.this,
                            "API 返回錯誤: " + response.code(), Toast.LENGTH_LONG).show());
                    return;
                }

                // string() reads the whole body into memory and closes it.
                String responseBody = response.body().string();
                Log.d(TAG, "API 響應: " + responseBody);

                try {
                    // An empty body makes Gson return null, so isSuccess throws a
                    // NullPointerException that the catch below turns into a parse-failure toast.
                    ApiResponse apiResponse = gson.fromJson(responseBody, ApiResponse.class);
                    if (apiResponse.isSuccess() && apiResponse.getData() != null) {
                        DeliveryData data = apiResponse.getData();

                        runOnUiThread(() -> Toast.makeText(MainActivity.this,
                                "數據獲取成功，正在打印...", Toast.LENGTH_SHORT).show());

                        // Called on OkHttp's thread; printDeliveryLabel starts its own thread, so
                        // this callback returns without waiting for the printer.
                        printDeliveryLabel(data);
                    } else {
                        runOnUiThread(() -> Toast.makeText(MainActivity.this,
                                "API 返回失敗或無數據", Toast.LENGTH_LONG).show());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "解析 JSON 失敗", e);
                    runOnUiThread(() -> Toast.makeText(MainActivity.this,
                            "解析數據失敗: " + e.getMessage(), Toast.LENGTH_LONG).show());
                }
            }
        });
    }

    /**
     * Builds one TSPL job per label as text, with y tracking the next free row in printer dots,
     * and writes it to the socket stream. y starts at 20; with lineHeight 30 the zone line moves
     * it to 60, the triple-size order number to 160, and a barcode, when a shipping number exists,
     * to 240. Both labels use the same data, and only the timestamp can differ.
     */
    private void printDeliveryLabel(DeliveryData data) {
        new Thread(() -> {
            try {
                // 打印兩張物流標籤，間隔0.5秒
                for (int i = 1; i <= 2; i++) {
                    // A new builder per label, so the second job repeats every setup command.
                    StringBuilder tspl = new StringBuilder();

                    // 標籤設置：50mm x 100mm
                    tspl.append("SIZE 50 mm, 100 mm\r\n");
                    tspl.append("GAP 2 mm, 0 mm\r\n");
                    tspl.append("DIRECTION 0,0\r\n");
                    tspl.append("REFERENCE 0,0\r\n");
                    // CLS clears the image buffer after size, gap and reference are set and before
                    // anything is drawn.
                    tspl.append("CLS\r\n");

                    int y = 20;  // 起始Y座標
                    int lineHeight = 30;  // 行高

                    // 區域 + 常溫
                    String tempZone = nullSafe(data.getArea()) + "-常溫";
                    tspl.append("TEXT 120,").append(y).append(",\"TSS24.BF2\",0,1,1,\"")
                            .append(tsplEscape(tempZone)).append("\"\r\n");
                    y += lineHeight + 10;

                    // 訂單號 (大字號)
                    String orderNum = extractOrderNumber(data.getOrderNo());
                    // Not passed through tsplEscape because extractOrderNumber returns only
                    // digits.
                    tspl.append("TEXT 50,").append(y).append(",\"TSS24.BF2\",0,3,3,\"")
                            .append(orderNum).append("\"\r\n");
                    // Scale-3 text is about three lines tall, so y advances by 3*30+10 = 100.
                    y += lineHeight * 3 + 10;

                    // Barcode (使用貨運單號)
                    if (data.getShippingNo() != null && !data.getShippingNo().isEmpty()) {
                        // Code 128 barcode, 60 dots high with human-readable text; the 80-dot step
                        // leaves room for that text.
                        tspl.append("BARCODE 50,").append(y).append(",\"128\",60,1,0,2,2,\"")
                                .append(tsplEscape(data.getShippingNo())).append("\"\r\n");
                        y += 80;
                    }

                    // 收件人區域和次區域
                    tspl.append("TEXT 50,").append(y).append(",\"TSS24.BF2\",0,1,1,\"")
                            .append(tsplEscape(nullSafe(data.getArea()))).append("\"\r\n");
                    tspl.append("TEXT 250,").append(y).append(",\"TSS24.BF2\",0,1,1,\"")
                            .append(tsplEscape(extractSubArea(data.getCneeAddress()))).append("\"\r\n");
                    y += lineHeight;

                    // This row's text is fixed and not taken from data.
                    tspl.append("TEXT 30,").append(y).append(",\"TSS24.BF2\",0,1,1,\"[收]")
                            .append("門編號取法").append("\"\r\n");
                    y += lineHeight;

                    // 收件人地址 (需要分行)
                    String cneeAddress = nullSafe(data.getCneeAddress());
                    // The address wraps every 18 characters; printMultiLineText returns the row
                    // after its last line, and the layout continues from there.
                    y = printMultiLineText(tspl, cneeAddress, 30, y, 18, lineHeight);
                    y += 5;

                    // 代收 (放大字體)
                    String paymentType = nullSafe(data.getCollection());
                    tspl.append("TEXT 30,").append(y).append(",\"TSS24.BF2\",0,2,2,\"")
                            .append("代收:").append(tsplEscape(paymentType)).append("\"\r\n");
                    y += lineHeight * 2;

                    // 寄件人資訊
                    tspl.append("TEXT 30,").append(y).append(",\"TSS24.BF2\",0,1,1,\"")
                            .append("[寄]").append(tsplEscape(nullSafe(data.getSenderName()))).append("\"\r\n");
                    y += lineHeight;

                    // 寄件人地址
                    String senderAddr = nullSafe(data.getSenderAddress());
                    // Addresses over 20 characters print the first 20 on one line and all the rest
                    // on the next, whatever its length; for example, 45 characters give lines of
                    // 20 and 25.
                    if (senderAddr.length() > 20) {
                        tspl.append("TEXT 30,").append(y).append(",\"TSS24.BF2\",0,1,1,\"")
                                .append(tsplEscape(senderAddr.substring(0, 20))).append("\"\r\n");
                        y += lineHeight;
                        if (senderAddr.length() > 20) {
                            tspl.append("TEXT 30,").append(y).append(",\"TSS24.BF2\",0,1,1,\"")
                                    .append(tsplEscape(senderAddr.substring(20))).append("\"\r\n");
                            y += lineHeight;
                        }
                    } else {
                        tspl.append("TEXT 30,").append(y).append(",\"TSS24.BF2\",0,1,1,\"")
                                .append(tsplEscape(senderAddr)).append("\"\r\n");
                        y += lineHeight;
                    }

                    // 寄件人電話
                    tspl.append("TEXT 30,").append(y).append(",\"TSS24.BF2\",0,1,1,\"")
                            .append(tsplEscape(nullSafe(data.getSenderPhone()))).append("\"\r\n");
                    y += lineHeight;

                    // 客代
                    tspl.append("TEXT 30,").append(y).append(",\"TSS24.BF2\",0,1,1,\"")
                            .append("客代:").append(tsplEscape(nullSafe(data.getCustomerNo()))).append("\"\r\n");
                    y += lineHeight;

                    // 備註
                    String remark = nullSafe(data.getRemark());
                    if (!remark.isEmpty()) {
                        tspl.append("TEXT 30,").append(y).append(",\"TSS24.BF2\",0,1,1,\"")
                                .append("備註:").append(tsplEscape(remark)).append("\"\r\n");
                        y += lineHeight;
                    }

                    // 第二個Barcode
                    if (data.getShippingNo() != null && !data.getShippingNo().isEmpty()) {
                        tspl.append("BARCODE 50,").append(y).append(",\"128\",60,1,0,2,2,\"")
                                .append(tsplEscape(data.getShippingNo())).append("\"\r\n");
                        y += 80;
                    }

                    // 時間戳
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                    String timestamp = sdf.format(new Date());
                    tspl.append("TEXT 30,").append(y).append(",\"TSS24.BF2\",0,1,1,\"")
                            .append(timestamp).append(" 印\"\r\n");

                    // 列印
                    tspl.append("PRINT 1,1\r\n");

                    // Encoded as GBK bytes before sending. A failed write ends the loop and skips
                    // any remaining label.
                    outputStream.write(tspl.toString().getBytes("GBK"));
                    outputStream.flush();

                    Log.d(TAG, "物流標籤 " + i + "/2 TSPL: " + tspl.toString());

                    // 每張標籤間隔0.5秒
                    if (i == 1) {
                        Thread.sleep(500);
                    }
                }

                runOnUiThread(() -> Toast.makeText(this, "物流標籤已發送（2張）", Toast.LENGTH_SHORT).show());

            } catch (Exception e) {
                // Any failure, including a stream nulled by a disconnect, lands here with a single
                // toast.
                Log.e(TAG, "列印失敗", e);
                runOnUiThread(() -> Toast.makeText(this,
                        "列印失敗: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    // 從訂單號提取後3碼
    private String extractOrderNumber(String orderNo) {
        // Keeps the last three digits: "A12-3456" gives digits 123456 and returns 456, "X7"
        // returns 7, and a value with no digits, such as "ABC", returns 000.
        if (orderNo == null || orderNo.isEmpty()) return "000";
        String numbers = orderNo.replaceAll("[^0-9]", "");
        if (numbers.length() >= 3) {
            return numbers.substring(numbers.length() - 3);
        }
        return numbers.isEmpty() ? "000" : numbers;
    }

    // 提取次區域（從地址中提取）
    private String extractSubArea(String address) {
        if (address == null || address.isEmpty()) return "";
        // The regex splits at any one of the five characters, so parts[1] is the text between the
        // first and second marker. For text shaped like AA市BBBB區CC it returns BBB. Text without a
        // marker, or with one only at the end (trailing empty parts are dropped), yields an empty
        // string.
        String[] parts = address.split("縣|市|鄉|鎮|區");
        if (parts.length > 1) {
            return parts[1].substring(0, Math.min(3, parts[1].length()));
        }
        return "";
    }

    // 多行文字打印
    private int printMultiLineText(StringBuilder tspl, String text, int x, int y,
                                   int maxChars, int lineHeight) {
        // Empty text adds nothing and leaves y unchanged.
        if (text == null || text.isEmpty()) return y;

        // Cuts fixed chunks of maxChars characters with no word breaking: 40 characters give
        // chunks 0-18, 18-36 and 36-40, three TEXT lines, and y grows by 90 with lineHeight 30.
        for (int i = 0; i < text.length(); i += maxChars) {
            int endIndex = Math.min(i + maxChars, text.length());
            String line = text.substring(i, endIndex);
            tspl.append("TEXT ").append(x).append(",").append(y)
                    .append(",\"TSS24.BF2\",0,1,1,\"").append(tsplEscape(line)).append("\"\r\n");
            y += lineHeight;
        }
        return y;
    }

    // 安全字串（處理null）
    private String nullSafe(String str) {
        // Null becomes the empty string; any other value is returned unchanged.
        return str != null && !str.isEmpty() ? str : "";
    }

    // TSPL 字串內容：換行改為空白，雙引號使用 TSPL 轉義
    private String tsplEscape(String str) {
        if (str == null) return "";
        // A line break would end the TSPL command early and a bare double quote would end the
        // string argument, so both are replaced before text is embedded in a command.
        return str.replace("\r", " ").replace("\n", " ").replace("\"", "\\[\"]");
    }

    private void updateConnectionStatus(boolean connected) {
        // Print is enabled together with disconnect, so it is clickable only after a successful
        // connect.
        tvConnectionStatus.setText(connected ? "狀態：已連接" : "狀態：未連接");
        tvConnectionStatus.setTextColor(getResources().getColor(
                connected ? android.R.color.holo_green_dark : android.R.color.holo_red_dark));
        btnConnect.setEnabled(!connected);
        btnDisconnect.setEnabled(connected);
        btnPrintDelivery.setEnabled(connected);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_BLUETOOTH_PERMISSIONS) {
            // An empty result array, as when the request is interrupted, means nothing was granted.
            boolean allGranted = grantResults.length > 0;
            // One denial is enough for the warning, and the request is not repeated.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (!allGranted) {
                Toast.makeText(this, "需要藍牙權限", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // disconnectDevice closes the stream and socket on its own thread, so onDestroy returns
        // without waiting for them.
        if (isConnected) {
            disconnectDevice();
        }
    }
}
