/*
 * Wraps Android's BLE scanner and GATT client to find named devices, connect to one, subscribe to
 * its notify characteristic and write byte payloads to it. A connect is posted to the main looper
 * and runs connectGatt. Once the link is up, a delayed MTU request leads to service discovery,
 * then the characteristic pick and the CCC descriptor write; only the descriptor-write success, or
 * a short delay when no descriptor exists, completes the pending connect and tells the listener.
 * sendData splits a payload into MTU-sized chunks and writes them one at a time, each next chunk
 * started from onCharacteristicWrite. disconnectInternal resets all link and send state, and the
 * GATT callback compares handles so events from a closed or replaced connection leave the current
 * one alone.
 */
package com.cyviren.plcble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.UUID;

/**
 * 仅使用 Android 原生 BluetoothGatt / BluetoothLeScanner。
 */
final class BleGattClient {

    private static final String TAG = "plc-ble";

    /**
     * 16-bit UUIDs written in full Bluetooth base UUID form: service FFE0 holds notify FFE1 and
     * write FFE2, and 0x2902 is the standard Client Characteristic Configuration descriptor.
     */
    static final String SERVICE_UUID =
            "0000ffe0-0000-1000-8000-00805f9b34fb";
    static final String NOTIFY_UUID =
            "0000ffe1-0000-1000-8000-00805f9b34fb";
    static final String WRITE_UUID =
            "0000ffe2-0000-1000-8000-00805f9b34fb";
    static final String CCC_UUID =
            "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Covers the whole chain from connectGatt to the CCC write result, not just the link coming
     * up.
     */
    private static final long CONNECT_TIMEOUT_MS = 15000L;
    /** 连接成功后延迟再请求 MTU / discover */
    private static final long DISCOVER_DELAY_MS = 200L;
    /**
     * The payload per write is the MTU minus the 3-byte ATT header, so a granted 247 gives
     * 244-byte chunks.
     */
    private static final int REQUEST_MTU = 247;

    /**
     * Called directly from scan and GATT callbacks as well as from main-handler posts, so on
     * whatever thread those run.
     */
    interface Listener {
        void onDeviceFound(String deviceId, String name, int rssi);

        void onConnected(
                String deviceId,
                String serviceId,
                String notifyCharId,
                String writeCharId);

        /**
         * Receives only drops the client did not start itself; drops from user, reconnect, release
         * or a failed connect are filtered out in disconnectInternal.
         */
        void onDisconnected(String deviceId, String reason);

        void onData(byte[] value);

        void onError(String message);
    }

    /**
     * Used for a whole connect, a whole send and, internally, each single chunk write.
     */
    interface ResultCallback {
        void onSuccess();

        void onFailure(String message);
    }

    private final Context appContext;
    /**
     * connectGatt, chunk setup and the post-connect MTU step all run through this handler on the
     * main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Listener listener;

    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notifyChar;
    private BluetoothGattCharacteristic writeChar;

    /**
     * Volatile because GATT and scan callbacks read and write these flags outside the main-handler
     * posts.
     */
    private volatile boolean scanning;
    private volatile boolean connecting;
    private volatile boolean notifyReady;
    private volatile String connectedDeviceId;

    /**
     * Non-null while a connect is in progress; cleared by failConnect, succeedConnect or a
     * disconnect event, and compared by identity in connect's posted task to spot a superseded
     * call.
     */
    private ResultCallback pendingConnect;
    private Runnable connectTimeoutTask;
    /**
     * Callback for the one chunk currently being written; answered by onCharacteristicWrite or by
     * a synchronous failure in writeRaw.
     */
    private ResultCallback pendingWrite;
    /**
     * Non-null while a send is in progress, which makes any new send fail until this one ends.
     */
    private volatile ResultCallback sendAllCallback;
    /**
     * The head is the chunk in flight; it is removed only after its write is confirmed.
     */
    private final ArrayDeque<byte[]> writeChunks = new ArrayDeque<>();
    /**
     * 23 is the default ATT MTU, used until onMtuChanged reports a larger one and restored on
     * every disconnect.
     */
    private int attMtu = 23;

    BleGattClient(Context context) {
        // Keeps the application context, so the client holds no reference to a shorter-lived
        // context passed in.
        appContext = context.getApplicationContext();
    }

    void setListener(Listener l) {
        listener = l;
    }

    /**
     * Must run before scanning or connecting; until it succeeds adapter stays null and those calls
     * report Bluetooth as off.
     */
    boolean initialize() {
        BluetoothManager bluetoothManager =
                (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return false;
        }
        adapter = bluetoothManager.getAdapter();
        return adapter != null;
    }

    boolean isReady() {
        return adapter != null && adapter.isEnabled();
    }

    /**
     * notifyReady is set only by succeedConnect, so a link that is up but still discovering
     * services or writing the CCC reports false.
     */
    boolean isConnected() {
        return notifyReady && gatt != null && connectedDeviceId != null;
    }

    String getConnectedDeviceId() {
        return connectedDeviceId;
    }

    /**
     * Before any connect, or after a disconnect, this returns the default UUID string.
     */
    String getNotifyCharacteristicId() {
        return notifyChar != null ? notifyChar.getUuid().toString() : NOTIFY_UUID;
    }

    String getWriteCharacteristicId() {
        return writeChar != null ? writeChar.getUuid().toString() : WRITE_UUID;
    }

    void startScan() {
        if (adapter == null || !adapter.isEnabled()) {
            fireError("蓝牙未打开");
            return;
        }
        // Stops an earlier scan first, so the same callback is not registered twice.
        stopScanInternal();
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            fireError("无法获取 BLE 扫描器");
            return;
        }
        ScanSettings settings =
                new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();
        // Set before startScan so results that arrive at once are not dropped by the check in
        // onScanResult.
        scanning = true;
        // Null filters report every advertiser; unnamed ones are dropped in the callback.
        scanner.startScan(null, settings, scanCallback);
        Log.i(TAG, "Native startScan OK");
    }

    void stopScan() {
        stopScanInternal();
    }

    /**
     * Does nothing when no scan runs; an exception from stopScan is only logged.
     */
    private void stopScanInternal() {
        if (!scanning) {
            return;
        }
        scanning = false;
        try {
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
        } catch (Exception e) {
            Log.w(TAG, "stopScan: " + e.getMessage());
        }
    }

    private final ScanCallback scanCallback =
            new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // Results still arriving after stopScan are ignored through the scanning flag.
                    if (!scanning || result == null || result.getDevice() == null) {
                        return;
                    }
                    BluetoothDevice device = result.getDevice();
                    String id = device.getAddress();
                    String name = device.getName();
                    // Falls back to the advertised name in the scan record; a device with neither
                    // name is never reported.
                    if (name == null || name.length() == 0) {
                        ScanRecord rec = result.getScanRecord();
                        if (rec != null) {
                            name = rec.getDeviceName();
                        }
                    }
                    if (name == null || name.length() == 0) {
                        return;
                    }
                    if (listener != null) {
                        listener.onDeviceFound(id, name, result.getRssi());
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // The scan is over, so the flag lets a later startScan begin cleanly.
                    scanning = false;
                    fireError("扫描失败 errorCode=" + errorCode);
                }
            };

    /**
     * Failures found before the state is set up are reported at once on the caller's thread; later
     * ones arrive through the callback from failConnect or the GATT callback.
     */
    void connect(String deviceId, ResultCallback callback) {
        if (adapter == null || !adapter.isEnabled()) {
            callback.onFailure("蓝牙未打开");
            return;
        }
        if (deviceId == null || deviceId.length() == 0) {
            callback.onFailure("deviceId 为空");
            return;
        }
        // Any previous link and the scan are dropped first. The "reconnect" reason keeps the
        // listener from hearing of that disconnect. A connect still pending is failed.
        if (pendingConnect != null) {
            failConnect("被新的连接取代");
        }
        disconnectInternal("reconnect");
        stopScanInternal();

        final BluetoothDevice device;
        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address, such as
            // "AA:BB".
            device = adapter.getRemoteDevice(deviceId);
        } catch (Exception e) {
            callback.onFailure("无效的设备地址");
            return;
        }

        connecting = true;
        notifyReady = false;
        pendingConnect = callback;
        // The timer starts before connectGatt is posted, so it bounds the whole chain.
        scheduleConnectTimeout();

        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // A later connect that came before this ran has replaced it.
                        if (pendingConnect != callback) {
                            return;
                        }
                        // TRANSPORT_LE, available from API 23, forces an LE link on dual-mode
                        // devices; autoConnect false asks for a direct connection.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            gatt =
                                    device.connectGatt(
                                            appContext,
                                            false,
                                            gattCallback,
                                            BluetoothDevice.TRANSPORT_LE);
                        } else {
                            gatt = device.connectGatt(appContext, false, gattCallback);
                        }
                        if (gatt == null) {
                            failConnect("connectGatt 返回空");
                        }
                    }
                });
    }

    void disconnect() {
        // A connect still pending is failed, since its link is dropped here.
        if (pendingConnect != null) {
            failConnect("连接已取消");
        }
        // The "user" reason keeps the listener from hearing of this disconnect.
        disconnectInternal("user");
    }

    void sendData(byte[] value, ResultCallback callback) {
        // These checks run on the caller's thread; chunking and writing run later on the main
        // looper.
        if (!isConnected() || writeChar == null || gatt == null) {
            callback.onFailure("设备未连接或 notify 未就绪");
            return;
        }
        if (value == null || value.length == 0) {
            callback.onFailure("写入数据为空");
            return;
        }
        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // A send that comes while another is still writing fails, and the one in
                        // progress goes on, so only one write is ever outstanding.
                        if (sendAllCallback != null) {
                            callback.onFailure("上一次发送尚未完成");
                            return;
                        }
                        // Drops any chunks left over from an earlier send before queueing new
                        // ones.
                        writeChunks.clear();
                        // Example: with the default MTU 23 this gives 20 bytes; after a granted
                        // 247 it gives 244, so a 500-byte payload becomes chunks of 244, 244 and
                        // 12.
                        int maxPayload = Math.max(20, attMtu - 3);
                        if (value.length > maxPayload) {
                            int offset = 0;
                            while (offset < value.length) {
                                int end = Math.min(value.length, offset + maxPayload);
                                byte[] chunk = new byte[end - offset];
                                System.arraycopy(value, offset, chunk, 0, chunk.length);
                                writeChunks.add(chunk);
                                offset = end;
                            }
                        } else {
                            writeChunks.add(value);
                        }
                        // Set before the first write so a send posted behind this one sees it
                        // busy.
                        sendAllCallback = callback;
                        writeNextChunk();
                    }
                });
    }

    private void writeNextChunk() {
        // peek, not poll: the chunk stays at the head until its write is confirmed, and an empty
        // queue means the whole send succeeded.
        byte[] chunk = writeChunks.peek();
        if (chunk == null) {
            ResultCallback done = sendAllCallback;
            sendAllCallback = null;
            if (done != null) {
                done.onSuccess();
            }
            return;
        }
        // A fresh per-chunk callback; on success it removes the written chunk and starts the next,
        // on failure it drops the rest and fails the whole send.
        pendingWrite =
                new ResultCallback() {
                    @Override
                    public void onSuccess() {
                        writeChunks.poll();
                        writeNextChunk();
                    }

                    @Override
                    public void onFailure(String message) {
                        writeChunks.clear();
                        ResultCallback done = sendAllCallback;
                        sendAllCallback = null;
                        if (done != null) {
                            done.onFailure(message);
                        }
                    }
                };
        writeRaw(chunk);
    }

    @SuppressWarnings("deprecation")
    private void writeRaw(byte[] chunk) {
        try {
            // Write with response, which produces the onCharacteristicWrite event that drives the
            // next chunk.
            writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            boolean started;
            // API 33+ passes the bytes with the call and returns a status code; older APIs set the
            // value on the shared characteristic first and return a boolean.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                int status =
                        gatt.writeCharacteristic(
                                writeChar, chunk, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                started = status == BluetoothGatt.GATT_SUCCESS;
            } else {
                writeChar.setValue(chunk);
                started = gatt.writeCharacteristic(writeChar);
            }
            // A write that does not start fails the pending chunk at once, which ends the whole
            // send through its onFailure.
            if (!started) {
                ResultCallback cb = pendingWrite;
                pendingWrite = null;
                if (cb != null) {
                    cb.onFailure("writeCharacteristic 返回 false");
                }
            }
        } catch (Exception e) {
            ResultCallback cb = pendingWrite;
            pendingWrite = null;
            if (cb != null) {
                cb.onFailure("写入异常: " + e.getMessage());
            }
        }
    }

    void release() {
        stopScanInternal();
        disconnectInternal("release");
        // The listener is cleared only after the disconnect, though "release" is filtered there
        // anyway; later events reach no listener.
        listener = null;
    }

    private void scheduleConnectTimeout() {
        // Cancels any earlier timer, so at most one is pending.
        cancelConnectTimeout();
        connectTimeoutTask =
                new Runnable() {
                    @Override
                    public void run() {
                        // A timer that fires after success or a disconnect finds this condition
                        // false and does nothing.
                        if (connecting && !notifyReady) {
                            failConnect("连接超时（等待 GATT/CCC）");
                        }
                    }
                };
        mainHandler.postDelayed(connectTimeoutTask, CONNECT_TIMEOUT_MS);
    }

    private void cancelConnectTimeout() {
        if (connectTimeoutTask != null) {
            mainHandler.removeCallbacks(connectTimeoutTask);
            connectTimeoutTask = null;
        }
    }

    private void failConnect(String message) {
        connecting = false;
        cancelConnectTimeout();
        // The callback is taken and cleared before disconnectInternal, so the failure is reported
        // once and state is already reset when the caller hears of it.
        ResultCallback cb = pendingConnect;
        pendingConnect = null;
        // The "connect-fail" reason closes the handle without a listener event.
        disconnectInternal("connect-fail");
        if (cb != null) {
            cb.onFailure(message);
        }
    }

    private void succeedConnect() {
        connecting = false;
        // Set before the callbacks run, so isConnected is already true inside onSuccess and
        // onConnected.
        notifyReady = true;
        cancelConnectTimeout();
        ResultCallback cb = pendingConnect;
        pendingConnect = null;
        String dev = connectedDeviceId;
        String notifyId =
                notifyChar != null ? notifyChar.getUuid().toString() : NOTIFY_UUID;
        String writeId =
                writeChar != null ? writeChar.getUuid().toString() : WRITE_UUID;
        if (cb != null) {
            cb.onSuccess();
        }
        if (listener != null && dev != null) {
            listener.onConnected(dev, SERVICE_UUID, notifyId, writeId);
        }
    }

    /**
     * Resets every piece of link and send state, including attMtu, whatever the reason.
     */
    private void disconnectInternal(String reason) {
        connecting = false;
        notifyReady = false;
        cancelConnectTimeout();
        String dev = connectedDeviceId;
        connectedDeviceId = null;
        writeChar = null;
        notifyChar = null;
        pendingWrite = null;
        sendAllCallback = null;
        writeChunks.clear();
        attMtu = 23;
        if (gatt != null) {
            BluetoothGatt g = gatt;
            // gatt is cleared before disconnect and close, so the STATE_DISCONNECTED event that
            // follows for this handle sees a different gatt and only closes it again.
            gatt = null;
            try {
                g.disconnect();
            } catch (Exception ignored) {
            }
            try {
                g.close();
            } catch (Exception ignored) {
            }
        }
        if (dev != null && listener != null) {
            // Only reasons outside these four internal ones reach onDisconnected.
            if (!"connect-fail".equals(reason)
                    && !"reconnect".equals(reason)
                    && !"user".equals(reason)
                    && !"release".equals(reason)) {
                listener.onDisconnected(dev, reason);
            }
        }
    }

    private final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(
                        final BluetoothGatt g, int status, int newState) {
                    Log.i(
                            TAG,
                            "onConnectionStateChange status="
                                    + status
                                    + " newState="
                                    + newState);
                    if (newState == BluetoothGatt.STATE_CONNECTED) {
                        // Keeps the previous id if the handle reports no device.
                        connectedDeviceId =
                                g.getDevice() != null ? g.getDevice().getAddress() : connectedDeviceId;
                        // After DISCOVER_DELAY_MS it requests the MTU; if that does not start,
                        // discovery runs at once, otherwise onMtuChanged starts it.
                        mainHandler.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Skips the step if the connection was replaced or closed
                                        // during the delay.
                                        if (gatt != g) {
                                            return;
                                        }
                                        boolean mtuStarted = false;
                                        try {
                                            mtuStarted = gatt.requestMtu(REQUEST_MTU);
                                        } catch (Exception e) {
                                            Log.w(TAG, "requestMtu: " + e.getMessage());
                                        }
                                        if (!mtuStarted) {
                                            gatt.discoverServices();
                                        }
                                    }
                                },
                                DISCOVER_DELAY_MS);
                        return;
                    }
                    if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                        // A late event from a handle already closed or replaced leaves the
                        // current connection alone.
                        if (BleGattClient.this.gatt != g) {
                            try {
                                g.close();
                            } catch (Exception ignored) {
                            }
                            return;
                        }
                        // wasReady separates a drop of a working link, reported to the listener,
                        // from a connect that never finished, reported to its callback.
                        boolean wasReady = notifyReady;
                        String dev = connectedDeviceId;
                        connecting = false;
                        notifyReady = false;
                        cancelConnectTimeout();
                        // Each pending callback is taken and cleared before any is called, so each
                        // fires at most once.
                        ResultCallback failConnect = pendingConnect;
                        pendingConnect = null;
                        ResultCallback failWrite = pendingWrite;
                        pendingWrite = null;
                        ResultCallback failSend = sendAllCallback;
                        sendAllCallback = null;
                        writeChunks.clear();
                        try {
                            g.close();
                        } catch (Exception ignored) {
                        }
                        if (BleGattClient.this.gatt == g) {
                            BleGattClient.this.gatt = null;
                            writeChar = null;
                            notifyChar = null;
                            connectedDeviceId = null;
                        }
                        // A pending connect gets the failure; otherwise the listener hears of it
                        // only if the link had been ready.
                        if (failConnect != null) {
                            failConnect.onFailure("GATT 断开 status=" + status);
                        } else if (wasReady && listener != null && dev != null) {
                            listener.onDisconnected(dev, "unexpected status=" + status);
                        }
                        // The whole-send callback is preferred; the per-chunk one is called only
                        // when no send is recorded.
                        if (failSend != null) {
                            failSend.onFailure("写入时连接已断开");
                        } else if (failWrite != null) {
                            failWrite.onFailure("写入时连接已断开");
                        }
                    }
                }

                @Override
                public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                    Log.i(
                            TAG,
                            "onMtuChanged mtu=" + mtu + " status=" + status);
                    // Only a successful, larger MTU is kept; a failed request still goes on to
                    // discovery with 23.
                    if (status == BluetoothGatt.GATT_SUCCESS && mtu > 23) {
                        attMtu = mtu;
                    }
                    // Discovery runs here in every case, since the connect step skipped it when
                    // the MTU request started.
                    g.discoverServices();
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    Log.i(TAG, "onServicesDiscovered status=" + status);
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        failConnect("发现服务失败 status=" + status);
                        return;
                    }
                    // failConnect also closes the link, so a device without the expected
                    // characteristics is not left connected.
                    if (!pickCharacteristics(g)) {
                        failConnect("未找到 PLC 特征（FFE0/FFE1/FFE2）");
                        return;
                    }
                    enableCcc(g);
                }

                @Override
                public void onDescriptorWrite(
                        BluetoothGatt g,
                        BluetoothGattDescriptor descriptor,
                        int status) {
                    Log.i(
                            TAG,
                            "onDescriptorWrite(CCC) status="
                                    + status
                                    + " uuid="
                                    + (descriptor != null ? descriptor.getUuid() : null));
                    // Only the CCC descriptor is written by this client, so a failure here ends
                    // the connect through failConnect.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        failConnect("写 CCC 失败 status=" + status);
                        return;
                    }
                    // A repeated success after the connect has finished is ignored.
                    if (connecting && !notifyReady) {
                        Log.i(TAG, "CCC ready → succeedConnect");
                        succeedConnect();
                    }
                }

                @Override
                public void onCharacteristicWrite(
                        BluetoothGatt g,
                        BluetoothGattCharacteristic characteristic,
                        int status) {
                    // Cleared before the call, so writeNextChunk inside onSuccess can install the
                    // next chunk's callback.
                    ResultCallback cb = pendingWrite;
                    pendingWrite = null;
                    if (cb == null) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        cb.onSuccess();
                    } else {
                        cb.onFailure("写入失败 status=" + status);
                    }
                }

                /** API 33+ 通知回调（value 独立传入） */
                @Override
                public void onCharacteristicChanged(
                        BluetoothGatt g,
                        BluetoothGattCharacteristic characteristic,
                        byte[] value) {
                    // Notifications from any characteristic on this link are passed on, not only
                    // from notifyChar.
                    deliverNotify(value);
                }

                /** API 32 及以下：value 在 characteristic 内 */
                @Override
                public void onCharacteristicChanged(
                        BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
                    // On API 33+ values arrive through the three-argument overload, so this one
                    // returns to avoid delivering a notification twice.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        return;
                    }
                    if (characteristic != null) {
                        deliverNotify(characteristic.getValue());
                    }
                }
            };

    private void deliverNotify(byte[] payload) {
        // Empty notifications are dropped and never reach the listener.
        if (payload == null || payload.length == 0) {
            return;
        }
        if (listener != null) {
            listener.onData(payload);
        }
    }

    @SuppressWarnings("deprecation")
    private boolean pickCharacteristics(BluetoothGatt g) {
        // getService compares UUID objects; a case-insensitive string match over all services is
        // the fallback.
        BluetoothGattService service = g.getService(UUID.fromString(SERVICE_UUID));
        if (service == null) {
            for (BluetoothGattService s : g.getServices()) {
                if (s.getUuid() != null
                        && s.getUuid()
                        .toString()
                        .equalsIgnoreCase(SERVICE_UUID)) {
                    service = s;
                    break;
                }
            }
        }
        if (service == null) {
            Log.e(TAG, "service FFE0 not found");
            return false;
        }
        BluetoothGattCharacteristic notify =
                service.getCharacteristic(UUID.fromString(NOTIFY_UUID));
        BluetoothGattCharacteristic write =
                service.getCharacteristic(UUID.fromString(WRITE_UUID));
        // If FFE1 or FFE2 is absent, the first characteristic that can notify or indicate, or has
        // the notify UUID, is taken, and likewise the first that can write; one characteristic
        // with both properties can fill both roles.
        if (notify == null || write == null) {
            for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                int props = ch.getProperties();
                boolean canNotify =
                        (props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                                || (props & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
                boolean canWrite =
                        (props & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                                || (props & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)
                                != 0;
                String u = ch.getUuid() != null ? ch.getUuid().toString() : "";
                if (notify == null
                        && (canNotify || u.equalsIgnoreCase(NOTIFY_UUID))) {
                    notify = ch;
                }
                if (write == null
                        && (canWrite || u.equalsIgnoreCase(WRITE_UUID))) {
                    write = ch;
                }
            }
        }
        if (notify == null) {
            return false;
        }
        // Example: a service whose only characteristic notifies but cannot write ends with the
        // same characteristic as both notify and write.
        if (write == null) {
            write = notify;
        }
        // Fields are set only on success, so a failed pick leaves them as before.
        notifyChar = notify;
        writeChar = write;
        return true;
    }

    @SuppressWarnings("deprecation")
    private void enableCcc(BluetoothGatt g) {
        if (notifyChar == null) {
            failConnect("notify 特征为空");
            return;
        }
        // This enables delivery on the Android side; the CCC write below tells the peripheral to
        // start sending.
        if (!g.setCharacteristicNotification(notifyChar, true)) {
            failConnect("setCharacteristicNotification 失败");
            return;
        }
        BluetoothGattDescriptor ccc =
                notifyChar.getDescriptor(UUID.fromString(CCC_UUID));
        // Without a descriptor of the CCC UUID, the first descriptor of the characteristic is
        // used.
        if (ccc == null && notifyChar.getDescriptors() != null && !notifyChar.getDescriptors().isEmpty()) {
            ccc = notifyChar.getDescriptors().get(0);
        }
        if (ccc == null) {
            // With no descriptor at all, the connect succeeds after 300 ms without any remote
            // write.
            mainHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (connecting && !notifyReady) {
                                succeedConnect();
                            }
                        }
                    },
                    300L);
            return;
        }
        // Indication is chosen only when the characteristic indicates but cannot notify; a
        // characteristic with both gets notifications.
        byte[] enable =
                (notifyChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                        && (notifyChar.getProperties()
                        & BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                        == 0
                        ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;

        boolean ok;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int status = g.writeDescriptor(ccc, enable);
            ok = status == BluetoothGatt.GATT_SUCCESS;
        } else {
            ccc.setValue(enable);
            ok = g.writeDescriptor(ccc);
        }
        // This covers only a write that fails to start; the remote result arrives in
        // onDescriptorWrite.
        if (!ok) {
            failConnect("writeDescriptor CCC 返回 false");
        }
    }

    private void fireError(String message) {
        if (listener != null) {
            listener.onError(message);
        }
    }

    /** Base64 编码（NO_WRAP） */
    static String toBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    static byte[] fromBase64(String data) {
        // DEFAULT accepts input with line breaks; malformed input makes Base64.decode throw
        // IllegalArgumentException.
        return Base64.decode(data, Base64.DEFAULT);
    }
}
