/*
 * Bridges a BLE GATT client to uni-app JavaScript. Every JS method except initialize first checks
 * that initialize has succeeded, then delegates to the one shared BleGattClient and answers with a
 * {success, code, message[, data]} object. Unprompted client events (device found, connected,
 * disconnected, notified data, errors) are wrapped as {type:'ble', detail:{event, ...}} and
 * emitted as the global onBleEvent on the main thread. The SDK instance and its Context are found
 * by reflection over the module's class hierarchy. connect and sendData answer later from the
 * client's callbacks, posted to the main looper; the other methods answer at once on the calling
 * thread.
 */
package com.cyviren.plcble;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * uni-app Native Module：蓝牙（BLE）。
 *
 * JS 可调用方法：
 *   initialize / startScan / stopScan / connect / disconnect / sendData / getConnectionStatus
 *
 * 全局事件 onBleEvent，载荷为 {type:'ble', detail}，detail.event 取值：
 *   - deviceFound        { deviceId, name, localName, RSSI }
 *   - connected          { deviceId, serviceId, notifyCharacteristicId, writeCharacteristicId }
 *   - disconnected       { deviceId, reason, connected }
 *   - data               { data (Base64), length }     通知特征值收到的数据
 *   - error              { message }
 */
public class BleModule extends UniModule {

    private static final String TAG = "plc-ble";
    /**
     * The single global event name that fire emits; JS listens on it and switches on detail.event.
     */
    private static final String EVENT_NAME = "onBleEvent";

    /**
     * Created on the first initialize that finds a Context and reused on later calls; destroy
     * hands it to release() but does not clear it.
     */
    private BleGattClient client;
    /**
     * Only ever set to true, and only after client.initialize() returns true; checkInit requires
     * it together with a non-null client.
     */
    private boolean initialized;
    /**
     * Main-looper handler shared by invokeAsync and fire to move callbacks and events onto the UI
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ---------------- 初始化 ----------------

    @UniJSMethod(uiThread = false)
    public void initialize(JSONObject options, final UniJSCallback callback) {
        Log.i(TAG, "Native←JS initialize (uiThread=false)");
        try {
            // The Context comes from getPluginContext's reflection; a null result answers with
            // code 1000 and leaves initialized false.
            Context context = getPluginContext();
            if (context == null) {
                Log.e(TAG, "initialize fail: Context=null");
                invokeSync(callback, error(1000, "无法获取 Context"));
                return;
            }
            // The listener is attached only when the client is first created, so repeated
            // initialize calls keep the same client and listener but still rerun
            // client.initialize() and report bluetoothEnabled again.
            if (client == null) {
                client = new BleGattClient(context);
                client.setListener(new BleGattClient.Listener() {
                    @Override
                    public void onDeviceFound(String deviceId, String name, int rssi) {
                        JSONObject d = new JSONObject();
                        d.put("deviceId", deviceId);
                        d.put("name", name);
                        // localName repeats name because the client reports a single name per
                        // device.
                        d.put("localName", name);
                        d.put("RSSI", rssi);
                        fire("deviceFound", d);
                    }

                    @Override
                    public void onConnected(String deviceId, String serviceId,
                                            String notifyCharId, String writeCharId) {
                        Log.i(TAG, "Native event connected deviceId=" + deviceId
                                + " notify=" + notifyCharId + " write=" + writeCharId);
                        JSONObject d = new JSONObject();
                        d.put("deviceId", deviceId);
                        d.put("serviceId", serviceId);
                        d.put("notifyCharacteristicId", notifyCharId);
                        d.put("writeCharacteristicId", writeCharId);
                        fire("connected", d);
                    }

                    @Override
                    public void onDisconnected(String deviceId, String reason) {
                        Log.i(TAG, "Native event disconnected deviceId=" + deviceId
                                + " reason=" + reason);
                        JSONObject d = new JSONObject();
                        d.put("deviceId", deviceId);
                        d.put("reason", reason);
                        // connected is always false in this event so JS can update its status from
                        // the event alone.
                        d.put("connected", false);
                        fire("disconnected", d);
                    }

                    @Override
                    public void onData(byte[] data) {
                        Log.i(TAG, "Native event data(notify) length="
                                + (data != null ? data.length : 0));
                        JSONObject d = new JSONObject();
                        // Notified bytes are sent to JS as Base64 text; length is the raw byte
                        // count, not the length of the Base64 string.
                        d.put("data", BleGattClient.toBase64(data));
                        d.put("length", data.length);
                        fire("data", d);
                    }

                    @Override
                    public void onError(String message) {
                        Log.w(TAG, "Native event error: " + message);
                        JSONObject d = new JSONObject();
                        d.put("message", message);
                        fire("error", d);
                    }
                });
            }
            // A false result is reported as code 1001; initialized stays false, so every other
            // method keeps failing with 1000.
            if (!client.initialize()) {
                Log.e(TAG, "initialize fail: adapter null");
                invokeSync(callback, error(1001, "本机不支持蓝牙"));
                return;
            }
            initialized = true;
            // bluetoothEnabled reflects client.isReady(), so initialize can succeed while it is
            // false; JS has to check this flag itself.
            Log.i(TAG, "Native initialize OK bluetoothEnabled=" + client.isReady());
            JSONObject ok = success("initialized");
            JSONObject data = new JSONObject();
            data.put("bluetoothEnabled", client.isReady());
            ok.put("data", data);
            invokeSync(callback, ok);
        } catch (Throwable t) {
            Log.e(TAG, "initialize exception: " + t.getMessage(), t);
            invokeSync(callback, error(1000, "初始化失败: " + t.getMessage()));
        }
    }

    // ---------------- 扫描 ----------------

    @UniJSMethod(uiThread = false)
    public void startScan(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "Native←JS startScan");
        try {
            if (!checkInit(callback)) return;
            // "scanning" only confirms the request was made; results arrive later as deviceFound
            // events through fire.
            client.startScan();
            invokeSync(callback, success("scanning"));
        } catch (Throwable t) {
            Log.e(TAG, "startScan exception: " + t.getMessage(), t);
            invokeSync(callback, error(20020, "扫描失败: " + t.getMessage()));
        }
    }

    @UniJSMethod(uiThread = false)
    public void stopScan(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "Native←JS stopScan");
        try {
            if (!checkInit(callback)) return;
            client.stopScan();
            invokeSync(callback, success("stopped"));
        } catch (Throwable t) {
            Log.e(TAG, "stopScan exception: " + t.getMessage(), t);
            invokeSync(callback, error(20021, "停止扫描失败: " + t.getMessage()));
        }
    }

    // ---------------- 连接 / 断开 ----------------

    @UniJSMethod(uiThread = false)
    public void connect(JSONObject options, final UniJSCallback callback) {
        try {
            if (!checkInit(callback)) return;
            // A missing options object or deviceId key passes null to client.connect, which
            // decides how to fail.
            String deviceId = options != null ? options.getString("deviceId") : null;
            Log.i(TAG, "Native←JS connect deviceId=" + deviceId);
            // The JS callback is answered from the client's ResultCallback through invokeAsync;
            // only an exception thrown synchronously answers at once with 20030. The listener also
            // fires a separate connected event, so JS can receive both.
            client.connect(deviceId, new BleGattClient.ResultCallback() {
                @Override
                public void onSuccess() {
                    Log.i(TAG, "Native connect OK (CCC ready) deviceId="
                            + client.getConnectedDeviceId());
                    JSONObject data = new JSONObject();
                    // The connected device id and both characteristic ids are read from the client
                    // when the success callback runs, not when connect was called.
                    data.put("deviceId", client.getConnectedDeviceId());
                    // The service id is the fixed SERVICE_UUID and is not read from the client,
                    // unlike the two characteristic ids.
                    data.put("serviceId", BleGattClient.SERVICE_UUID);
                    data.put("notifyCharacteristicId", client.getNotifyCharacteristicId());
                    data.put("writeCharacteristicId", client.getWriteCharacteristicId());
                    invokeAsync(callback, successWithData(data));
                }
                @Override
                public void onFailure(String message) {
                    Log.e(TAG, "Native connect FAIL: " + message);
                    invokeAsync(callback, error(20030, message));
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "connect exception: " + t.getMessage(), t);
            invokeSync(callback, error(20030, "连接失败: " + t.getMessage()));
        }
    }

    @UniJSMethod(uiThread = false)
    public void disconnect(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "Native←JS disconnect");
        try {
            if (!checkInit(callback)) return;
            // "disconnected" is returned as soon as client.disconnect() returns; the disconnected
            // event comes later through the listener. Code 20030 is shared with connect.
            client.disconnect();
            invokeSync(callback, success("disconnected"));
        } catch (Throwable t) {
            Log.e(TAG, "disconnect exception: " + t.getMessage(), t);
            invokeSync(callback, error(20030, "断开失败: " + t.getMessage()));
        }
    }

    // ---------------- 收发 ----------------

    @UniJSMethod(uiThread = false)
    public void sendData(JSONObject options, final UniJSCallback callback) {
        try {
            if (!checkInit(callback)) return;
            // Payload is Base64 text in options.data; empty and undecodable input both fail with
            // 20040 before anything reaches the client.
            String b64 = options != null ? options.getString("data") : null;
            if (b64 == null || b64.length() == 0) {
                Log.e(TAG, "Native←JS sendData fail: data empty");
                invokeSync(callback, error(20040, "data 为空"));
                return;
            }
            byte[] bytes;
            // Decoding has its own try so a bad string gets the specific decode message instead of
            // the generic write failure in the outer catch.
            try {
                bytes = BleGattClient.fromBase64(b64);
            } catch (Exception e) {
                Log.e(TAG, "Native←JS sendData fail: base64 decode", e);
                invokeSync(callback, error(20040, "Base64 解码失败"));
                return;
            }
            Log.i(TAG, "Native←JS sendData length=" + bytes.length);
            // Write completion is reported asynchronously, either success("written") or 20040
            // carrying the client's failure message.
            client.sendData(bytes, new BleGattClient.ResultCallback() {
                @Override
                public void onSuccess() {
                    Log.i(TAG, "Native sendData OK");
                    invokeAsync(callback, success("written"));
                }
                @Override
                public void onFailure(String message) {
                    Log.e(TAG, "Native sendData FAIL: " + message);
                    invokeAsync(callback, error(20040, message));
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "sendData exception: " + t.getMessage(), t);
            invokeSync(callback, error(20040, "写入失败: " + t.getMessage()));
        }
    }

    @UniJSMethod(uiThread = false)
    public void getConnectionStatus(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "Native←JS getConnectionStatus");
        try {
            if (!checkInit(callback)) return;
            JSONObject data = new JSONObject();
            // Answered synchronously from the client's current state, not from events the module
            // has seen.
            data.put("connected", client.isConnected());
            data.put("deviceId", client.getConnectedDeviceId());
            invokeSync(callback, successWithData(data));
        } catch (Throwable t) {
            Log.e(TAG, "getConnectionStatus exception: " + t.getMessage(), t);
            invokeSync(callback, error(1000, "获取状态失败: " + t.getMessage()));
        }
    }

    @Override
    public void destroy() {
        // Framework teardown hook; cleanup is delegated to the client only if initialize ever
        // created one.
        if (client != null) client.release();
    }

    // ---------------- 内部工具 ----------------

    private boolean checkInit(UniJSCallback callback) {
        // On failure it answers the callback itself with code 1000, so callers only need to
        // return.
        if (!initialized || client == null) {
            invokeSync(callback, error(1000, "BLE 模块未初始化，请先调用 initialize"));
            return false;
        }
        return true;
    }

    /** 在当前线程直接触发回调，回调异常只记录日志。 */
    private void invokeSync(UniJSCallback callback, JSONObject result) {
        // A null callback is allowed and simply skipped. Exceptions from invoke are logged, not
        // rethrown, so a failing callback cannot reach the outer catch blocks and trigger a second
        // error callback.
        if (callback == null) return;
        try {
            callback.invoke(result);
        } catch (Throwable t) {
            Log.e(TAG, "callback.invoke failed: " + t.getMessage(), t);
        }
    }

    /** 投递到主线程触发回调。 */
    private void invokeAsync(final UniJSCallback callback, final JSONObject result) {
        if (callback == null) return;
        // The posted task goes through invokeSync, so null and exception handling are the same on
        // the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                invokeSync(callback, result);
            }
        });
    }

    /** 通过反射调用 SDK 实例的 getContext() 获取 Context。 */
    private Context getPluginContext() {
        try {
            Object sdk = getSdkInstance();
            if (sdk == null) {
                Log.w(TAG, "getPluginContext: sdk instance null");
                return null;
            }
            // getContext is looked up by name at runtime, so any SDK instance type with that
            // public method works; a result that is not a Context yields null.
            Method m = sdk.getClass().getMethod("getContext");
            Object c = m.invoke(sdk);
            return c instanceof Context ? (Context) c : null;
        } catch (Throwable t) {
            Log.e(TAG, "getPluginContext reflect failed: " + t.getMessage(), t);
            return null;
        }
    }

    private Object getSdkInstance() {
        // Each class level, from the module's own class up to but excluding Object, is tried with
        // both field names; the first non-null value wins, and missing fields or access errors are
        // ignored.
        String[] names = {"mUniSDKInstance", "mWXSDKInstance"};
        Class<?> c = getClass();
        while (c != null && c != Object.class) {
            for (String n : names) {
                try {
                    Field f = c.getDeclaredField(n);
                    f.setAccessible(true);
                    Object v = f.get(this);
                    if (v != null) return v;
                } catch (Throwable ignore) {
                }
            }
            c = c.getSuperclass();
        }
        return null;
    }

    private void fire(String eventName, JSONObject detail) {
        // Events are dropped with a warning when no SDK instance is found, so nothing is queued
        // for later delivery.
        final Object sdk = getSdkInstance();
        if (sdk == null) {
            Log.w(TAG, "fire skipped sdk=null event=" + eventName);
            return;
        }
        // The payload is built on the calling thread: "event" first, then detail's keys copied in,
        // so a detail key named "event" would replace the event name.
        final JSONObject payload = new JSONObject();
        payload.put("event", eventName);
        payload.putAll(detail != null ? detail : new JSONObject());
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject envelope = new JSONObject();
                    envelope.put("type", "ble");
                    envelope.put("detail", payload);
                    Method m = null;
                    Class<?> c = sdk.getClass();
                    // Each class level is tried with getDeclaredMethod (non-public declarations),
                    // then getMethod (public ones, including inherited); the loop ends at the
                    // first match or with m still null once the hierarchy runs out.
                    while (c != null && m == null) {
                        try {
                            m = c.getDeclaredMethod("fireGlobalEventCallback", String.class, Map.class);
                        } catch (NoSuchMethodException ns) {
                            try {
                                m = c.getMethod("fireGlobalEventCallback", String.class, Map.class);
                            } catch (NoSuchMethodException ns2) {
                                c = c.getSuperclass();
                            }
                        }
                    }
                    if (m == null) {
                        Log.e(TAG, "fireGlobalEventCallback not found on " + sdk.getClass().getName());
                        return;
                    }
                    // Needed when the match is a non-public declared method.
                    m.setAccessible(true);
                    // JS receives, for example, {type:'ble', detail:{event:'error', message:...}}
                    // under onBleEvent.
                    m.invoke(sdk, EVENT_NAME, envelope);
                } catch (Throwable t) {
                    Log.e(TAG, "fire failed: " + t.getMessage(), t);
                }
            }
        };
        // Runs inline when already on the main thread and posts otherwise, so every event reaches
        // JS from the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    /**
     * Success always uses code 0. Error codes are 1000 for general and not-initialized failures,
     * 1001 for no adapter, and 20020 to 20040 per operation.
     */
    private static JSONObject success(String message) {
        JSONObject r = new JSONObject();
        r.put("success", true);
        r.put("code", 0);
        r.put("message", message);
        return r;
    }

    /**
     * Used when a result carries a payload; the message is fixed to "ok" and the payload goes
     * under "data".
     */
    private static JSONObject successWithData(JSONObject data) {
        JSONObject r = success("ok");
        r.put("data", data);
        return r;
    }

    private static JSONObject error(int code, String message) {
        JSONObject r = new JSONObject();
        r.put("success", false);
        r.put("code", code);
        r.put("message", message);
        return r;
    }
}
