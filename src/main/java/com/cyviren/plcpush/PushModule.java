/*
 * Exposes push calls to the uni-app JS layer. initialize resolves a vendor key from device info.
 * For "oppo", with the Heytap classes present and both keys supplied, it also starts
 * OppoPushBridge registration. getToken then answers from the cached token or from a synchronous
 * registerId lookup. Tokens that arrive later go through onVendorToken, which caches them and
 * fires a "token" event; bridge errors fire an "error" event, both on the global onPushEvent. The
 * vendor, cachedToken and initialized fields are shared between the JS thread and the main thread,
 * so getToken only works after initialize. Every JS reply carries success, code and message, plus
 * data on success.
 */
package com.cyviren.plcpush;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.cyviren.plcpush.oppo.OppoPushBridge;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * 推送 Module
 *
 * initialize 后经 VendorRouter 解析 vendor。
 * vendor=oppo 且已打入 com.heytap.msp.push 时经 OppoPushBridge（HeytapPushManager）异步注册并缓存 registerId；
 * 未集成 OPPO SDK 时返回 CODE_SDK_NOT_WIRED。
 * Token 由 vendor Bridge 回调，通过全局事件 onPushEvent 下发给 JS。
 */
public class PushModule extends UniModule {

    /** 全局事件名；负载为 {type: "push", detail: {event, ...}} */
    private static final String EVENT_NAME = "onPushEvent";
    private static final String TAG = "plc-push";

    /** JS 可识别：当前机型未映射到厂商 vendor */
    public static final int CODE_UNSUPPORTED_VENDOR = 1002;
    /** JS 可识别：厂商 SDK 未接入、Bridge 未实现或 Token 未就绪 */
    public static final int CODE_SDK_NOT_WIRED = 1001;

    /** Written on the main thread by the token callback and read on the JS thread. */
    private volatile String vendor = "";
    /**
     * Empty until a vendor token arrives. Once set, getToken returns it without asking the bridge
     * again.
     */
    private volatile String cachedToken = "";
    /**
     * Set by initialize and never cleared in this class. Until then getToken answers with the
     * not-initialized error.
     */
    private volatile boolean initialized;
    /**
     * Used by fire to move event delivery onto the main thread when it is called from another
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @UniJSMethod(uiThread = false)
    public void initialize(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "Native←JS initialize");
        try {
            // Without a Context nothing can be registered, so the call fails before vendor or
            // initialized change.
            Context ctx = getPluginContext();
            if (ctx == null) {
                invokeSync(callback, error(1000, "无法获取 Context"));
                return;
            }
            // Resolved again on every initialize call, which can replace a vendor set earlier by
            // onVendorToken.
            vendor = VendorRouter.resolveVendor();
            // Set even when no vendor is recognised, so getToken then reports
            // CODE_UNSUPPORTED_VENDOR rather than the not-initialized error.
            initialized = true;
            Log.i(TAG, "initialize ok vendor=" + vendor + " brand=" + Build.BRAND + " model=" + Build.MODEL);

            JSONObject data = new JSONObject();
            // wired only reports whether the Heytap classes can be loaded. It stays false for
            // every other vendor.
            boolean wired = false;
            String hint;
            if ("oppo".equals(vendor)) {
                String appKey = optString(options, "oppoAppKey");
                String appSecret = optString(options, "oppoAppSecret");
                wired = OppoPushBridge.isHeytapPresent();
                if (!wired) {
                    hint = "OPPO 机型但基座无 Heytap 类，请打入 OPPO SDK 或保留 UniPush 基座中的厂商库";
                } else if (appKey.length() == 0 || appSecret.length() == 0) {
                    hint = "请在 initialize 传入 oppoAppKey / oppoAppSecret";
                } else {
                    // Registration is asynchronous: the JS callback below is answered before any
                    // token exists, and the token arrives later on the main thread.
                    OppoPushBridge.start(ctx, appKey, appSecret, new OppoPushBridge.TokenCallback() {
                        @Override
                        public void onToken(String token) {
                            onVendorToken("oppo", token);
                        }

                        @Override
                        public void onError(int code, String message) {
                            JSONObject err = new JSONObject();
                            err.put("code", code);
                            err.put("message", message);
                            // Bridge errors cannot reach the initialize callback, which has
                            // already been answered, so JS only sees them as an "error" event.
                            fire("error", err);
                        }
                    });
                    hint = "OPPO Bridge 已启动 register";
                }
            } else if (vendor.length() > 0) {
                hint = "vendor=" + vendor + " 的 Bridge 尚未实现";
            } else {
                hint = "未识别厂商品牌";
            }
            data.put("vendor", vendor);
            data.put("sdkWired", wired);
            data.put("message", hint);
            // The reply is a success for every vendor, including unrecognised ones. sdkWired and
            // message tell JS whether registration actually started.
            invokeSync(callback, successWithData(data));
        } catch (Throwable e) {
            Log.e(TAG, "initialize exception", e);
            invokeSync(callback, error(1000, "initialize 失败: " + e.getMessage()));
        }
    }

    @UniJSMethod(uiThread = false)
    public void getToken(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "Native←JS getToken vendor=" + vendor);
        try {
            if (!initialized) {
                invokeSync(callback, error(1000, "请先调用 initialize"));
                return;
            }
            if (vendor == null || vendor.length() == 0) {
                invokeSync(callback, error(CODE_UNSUPPORTED_VENDOR, "当前机型未映射厂商 vendor"));
                return;
            }
            // The cached token takes priority over every bridge query, so once cached it is
            // returned on every later call.
            if (cachedToken != null && cachedToken.length() > 0) {
                JSONObject data = new JSONObject();
                data.put("vendor", vendor);
                data.put("pushToken", cachedToken);
                invokeSync(callback, successWithData(data));
                return;
            }
            if ("oppo".equals(vendor)) {
                // Covers the case where the SDK already holds an id before onRegister has fired.
                // Passing it through onVendorToken both caches it and fires a token event.
                String regId = OppoPushBridge.getRegisterIdSync();
                if (regId != null && regId.length() > 0) {
                    onVendorToken("oppo", regId);
                    JSONObject data = new JSONObject();
                    data.put("vendor", vendor);
                    data.put("pushToken", regId);
                    invokeSync(callback, successWithData(data));
                    return;
                }
                // Separates "SDK absent" from "SDK present but no id yet". Both use
                // CODE_SDK_NOT_WIRED, with different messages.
                if (!OppoPushBridge.isHeytapPresent()) {
                    invokeSync(callback, error(CODE_SDK_NOT_WIRED,
                            "基座无 HeytapPushManager，请打入 OPPO SDK"));
                    return;
                }
                invokeSync(callback, error(CODE_SDK_NOT_WIRED,
                        "OPPO registerId 尚未就绪，请稍候重试 getToken 或等 onPushEvent(token)"));
                return;
            }
            invokeSync(callback, error(CODE_SDK_NOT_WIRED,
                    "厂商 Bridge 尚未接入（vendor=" + vendor + "）"));
        } catch (Throwable e) {
            Log.e(TAG, "getToken exception", e);
            invokeSync(callback, error(1000, "getToken 失败: " + e.getMessage()));
        }
    }

    /**
     * A null options object and a missing key both yield an empty string, so callers only need to
     * test the length.
     */
    private static String optString(JSONObject options, String key) {
        if (options == null) {
            return "";
        }
        String v = options.getString(key);
        return v != null ? v.trim() : "";
    }

    @UniJSMethod(uiThread = false)
    public void requestPermission(JSONObject options, UniJSCallback callback) {
        // 原生无弹窗，空壳仅回成功
        Log.i(TAG, "Native←JS requestPermission（空壳仅回成功，权限由 JS/系统处理）");
        invokeSync(callback, success("ok"));
    }

    /** 厂商 Bridge 回传 Token 时调用：缓存并派发 token 事件 */
    public void onVendorToken(String vendorName, String token) {
        // A null or empty token is dropped without an event. A null vendorName keeps the current
        // vendor. Example: ("oppo", "abc") sets vendor "oppo" and cachedToken "abc", then fires a
        // token event carrying both.
        if (token == null || token.length() == 0) {
            return;
        }
        this.vendor = vendorName != null ? vendorName : this.vendor;
        this.cachedToken = token;
        fireToken();
    }

    /**
     * Reads the shared fields at call time, so the event reflects the latest vendor and token.
     */
    private void fireToken() {
        JSONObject data = new JSONObject();
        data.put("vendor", vendor);
        data.put("pushToken", cachedToken);
        fire("token", data);
    }

    /**
     * Walks from this class up through its superclasses, trying both field names at each level.
     * The first non-null value wins, and access failures are ignored. Returns null if no level
     * holds an instance.
     */
    private Object getSdkInstance() {
        String[] fields = new String[] { "mUniSDKInstance", "mWXSDKInstance" };
        Class<?> c = getClass();
        while (c != null && c != Object.class) {
            for (String fn : fields) {
                try {
                    Field f = c.getDeclaredField(fn);
                    f.setAccessible(true);
                    Object o = f.get(this);
                    if (o != null) {
                        return o;
                    }
                } catch (Throwable ignored) {
                }
            }
            c = c.getSuperclass();
        }
        return null;
    }

    /**
     * Calls getContext on the instance reflectively. A missing instance, any failure, or a
     * non-Context result gives null.
     */
    private Context getPluginContext() {
        try {
            Object sdk = getSdkInstance();
            if (sdk == null) {
                return null;
            }
            Method getContext = sdk.getClass().getMethod("getContext");
            Object ctxObj = getContext.invoke(sdk);
            return ctxObj instanceof Context ? (Context) ctxObj : null;
        } catch (Throwable e) {
            Log.e(TAG, "getPluginContext failed", e);
            return null;
        }
    }

    /**
     * Puts "event" first and merges data's entries beside it. Example: fire("token", {vendor,
     * pushToken}) produces detail {event:"token", vendor, pushToken}.
     */
    private void fire(final String type, final JSONObject data) {
        // With no SDK instance the event is dropped with only a warning; nothing is kept for later
        // delivery.
        final Object sdk = getSdkInstance();
        if (sdk == null) {
            Log.w(TAG, "fire skipped sdk=null event=" + type);
            return;
        }
        final JSONObject payload = new JSONObject();
        payload.put("event", type);
        if (data != null) {
            payload.putAll(data);
        }
        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject ev = new JSONObject();
                    ev.put("type", "push");
                    ev.put("detail", payload);
                    Class<?> c = sdk.getClass();
                    Method m = null;
                    // At each class level it tries the declared methods first, non-public ones
                    // included, then the public inherited ones. It moves to the superclass only
                    // when both lookups fail, and stops when found or when the chain ends.
                    while (c != null && m == null) {
                        try {
                            m = c.getDeclaredMethod("fireGlobalEventCallback", String.class, Map.class);
                        } catch (NoSuchMethodException e) {
                            try {
                                m = c.getMethod("fireGlobalEventCallback", String.class, Map.class);
                            } catch (NoSuchMethodException e2) {
                                c = c.getSuperclass();
                            }
                        }
                    }
                    if (m == null) {
                        Log.e(TAG, "fireGlobalEventCallback not found");
                        return;
                    }
                    m.setAccessible(true);
                    m.invoke(sdk, EVENT_NAME, ev);
                } catch (Throwable e) {
                    Log.e(TAG, "fire failed", e);
                }
            }
        };
        // Runs inline when already on the main thread and otherwise posts there, so every delivery
        // happens on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            mainHandler.post(run);
        }
    }

    private static JSONObject success(String msg) {
        JSONObject o = new JSONObject();
        o.put("success", true);
        o.put("code", 0);
        o.put("message", msg);
        return o;
    }

    /**
     * Nests data under "data", beside success true, code 0 and message "ok".
     */
    private static JSONObject successWithData(JSONObject data) {
        JSONObject o = success("ok");
        o.put("data", data);
        return o;
    }

    private static JSONObject error(int code, String msg) {
        JSONObject o = new JSONObject();
        o.put("success", false);
        o.put("code", code);
        o.put("message", msg);
        return o;
    }

    /**
     * Runs the callback immediately on the calling thread. A null callback is skipped, and any
     * exception from invoke is logged so it cannot break the calling method.
     */
    private void invokeSync(UniJSCallback callback, JSONObject result) {
        if (callback == null) {
            return;
        }
        try {
            callback.invoke(result);
        } catch (Throwable e) {
            Log.e(TAG, "callback.invoke failed", e);
        }
    }
}
