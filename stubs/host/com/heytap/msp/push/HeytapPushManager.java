// Stand-in for OPPO push SDK's HeytapPushManager (OPPO's push SDK and its server are not served here).
package com.heytap.msp.push;

import android.content.Context;
import android.text.TextUtils;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The push server is not rebuilt: register answers at once with a register id derived from the
 * app key and the package, and refuses an empty key or secret with a non-zero code.
 */
public final class HeytapPushManager {

    private static volatile Context appContext;
    private static volatile String registerId;

    private HeytapPushManager() {
    }

    public static void init(Context context, boolean debug) {
        appContext = context;
    }

    /** Push is supported once init has been called. */
    public static boolean isSupportPush(Context context) {
        return appContext != null;
    }

    public static void register(Context context, String appKey, String appSecret,
                                ICallBackResultService callback) {
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            callback.onRegister(-1, null);
            return;
        }
        String seed = context.getPackageName() + "/" + appKey;
        registerId = UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
        callback.onRegister(0, registerId);
    }

    /** Asks for the register id again; with no server, the id that register gave stays as it is. */
    public static void getRegister() {
    }

    public static String getRegisterID() {
        return registerId;
    }
}
