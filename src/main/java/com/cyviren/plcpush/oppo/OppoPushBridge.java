/*
 * Drives push registration through the Heytap push manager purely by reflection, so nothing fails
 * at load time when those classes are absent. start validates its inputs, then on the main thread
 * calls init, isSupportPush and register. register receives a proxy implementing the SDK's result
 * callback, and a registerId lookup is scheduled two seconds later. The static started flag is
 * shared across calls: once set, later start calls only query the current registerId, and a
 * failure in the registration path resets it. Tokens and errors reach the caller's TokenCallback
 * by posting to the main thread.
 */
package com.cyviren.plcpush.oppo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * 通过反射调用基座中的 {@code com.heytap.msp.push.HeytapPushManager}，
 * 避免仅因未打入 OPPO 官方 AAR 导致整插件加载失败。
 *
 * AppKey / AppSecret 的 op_ 前缀会去掉。
 */
public final class OppoPushBridge {

  private static final String TAG = "plc-push-oppo";
  private static final String HEYTAP = "com.heytap.msp.push.HeytapPushManager";
  private static final String CALLBACK = "com.heytap.msp.push.callback.ICallBackResultService";

  /** start 已触发注册流程时为 true；失败时复位以便再次调用 start */
  private static volatile boolean started;

  public interface TokenCallback {
    void onToken(String token);

    void onError(int code, String message);
  }

  private OppoPushBridge() {}

  /**
   * Returns true only if the class loads. Any loading error, not only a missing class, counts as
   * absent.
   */
  public static boolean isHeytapPresent() {
    try {
      Class.forName(HEYTAP);
      return true;
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * 初始化并向厂商注册；token 通过 callback 回调（主线程）。
   * 已启动过时不再重复注册，只从 SDK 同步取一次 registerId，取到则通过 callback 回传。
   */
  public static void start(final Context context, String appKey, String appSecret, final TokenCallback callback) {
    // Input errors leave started untouched, so a later call with valid arguments can still
    // register.
    if (context == null) {
      notifyError(callback, -1, "Context null");
      return;
    }
    if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
      notifyError(callback, 15, "缺少 AppKey/AppSecret（请从 JS options 传入）");
      return;
    }
    // 已注册过：直接向 SDK 问一次 registerId，能拿到就立即回调
    if (started) {
      String cached = getRegisterIdSync();
      if (!TextUtils.isEmpty(cached)) {
        notifyToken(callback, cached);
      }
      // When no id is available yet, this callback receives nothing; only the first start's
      // callback is wired into the SDK registration.
      return;
    }
    // Set before the work is posted, so a second start arriving before the post runs also takes
    // the repeat path above.
    started = true;
    final Context appCtx = context.getApplicationContext();
    // Only the cleaned keys are passed to register; the raw values are not used after this.
    final String key = stripOpPrefix(appKey);
    final String secret = stripOpPrefix(appSecret);
    Runnable run = new Runnable() {
      @Override
      public void run() {
        try {
          final Class<?> mgr = Class.forName(HEYTAP);
          // init and register are invoked directly, so a missing or failing one reaches the catch
          // below, which reports it and resets started.
          mgr.getMethod("init", Context.class, boolean.class).invoke(null, appCtx, Boolean.TRUE);
          // Goes through tryInvoke, so a missing or failing isSupportPush gives null and is only
          // logged. Registration continues whatever the result.
          Boolean supportPush = (Boolean) tryInvoke(mgr, "isSupportPush", new Class<?>[]{ Context.class }, null, appCtx);
          Log.i(TAG, "isSupportPush=" + supportPush + " key=" + safeHead(key));
          Object cb = createRegisterCallback(callback);
          Class<?> cbIface = Class.forName(CALLBACK);
          mgr.getMethod("register", Context.class, String.class, String.class, cbIface)
                  .invoke(null, appCtx, key, secret, cb);
          Log.i(TAG, "Heytap register() invoked");
          // 延迟兜底：2 秒后再向 SDK 取一次 registerId，以防 onRegister 未回调
          new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
              // The return value of getRegister is ignored. If onRegister has already delivered an
              // id, the same id can be delivered a second time here.
              tryInvoke(mgr, "getRegister", new Class<?>[] {}, null);
              String reg = getRegisterIdSync();
              if (!TextUtils.isEmpty(reg)) {
                notifyToken(callback, reg);
              }
            }
          }, 2000L);
        } catch (ClassNotFoundException e) {
          // A missing class maps to 1001, the same value as PushModule.CODE_SDK_NOT_WIRED.
          // Resetting started lets a later start try again.
          started = false;
          notifyError(callback, 1001, "未找到 HeytapPushManager，请将 OPPO SDK 打进基座或依赖");
        } catch (Throwable e) {
          started = false;
          Log.e(TAG, "start fail", e);
          // String.valueOf turns a null exception message into the text "null".
          notifyError(callback, -1, String.valueOf(e.getMessage()));
        }
      }
    };
    // Registration always runs on the main thread: inline when already there, otherwise posted.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      run.run();
    } else {
      new Handler(Looper.getMainLooper()).post(run);
    }
  }

  /** 同步查询 registerId。支持 getRegisterID / getRegisterId 两种命名。 */
  public static String getRegisterIdSync() {
    // getRegisterId is tried only when getRegisterID gives null. The result is trimmed, and any
    // error yields an empty string rather than null.
    try {
      Class<?> mgr = Class.forName(HEYTAP);
      Object o = tryInvoke(mgr, "getRegisterID", new Class<?>[] {}, null);
      if (o == null) {
        o = tryInvoke(mgr, "getRegisterId", new Class<?>[] {}, null);
      }
      return o != null ? String.valueOf(o).trim() : "";
    } catch (Throwable ignored) {
      return "";
    }
  }

  /**
   * A dynamic proxy implements the SDK callback interface without a compile-time dependency on it.
   * onRegister and onError are acted on; every other method returns null.
   */
  private static Object createRegisterCallback(final TokenCallback callback) throws ClassNotFoundException {
    Class<?> cbIface = Class.forName(CALLBACK);
    return Proxy.newProxyInstance(
            cbIface.getClassLoader(),
            new Class<?>[]{ cbIface },
            new InvocationHandler() {
              @Override
              public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                if ("onRegister".equals(name) && args != null && args.length >= 2) {
                  // A non-numeric code becomes -1 and a null id becomes empty, and both land in
                  // the error branch. Success needs code 0 and a non-empty id.
                  int code = args[0] instanceof Number ? ((Number) args[0]).intValue() : -1;
                  String id = args[1] != null ? String.valueOf(args[1]) : "";
                  Log.i(TAG, "onRegister code=" + code + " regId=" + safeHead(id));
                  if (code == 0 && !TextUtils.isEmpty(id)) {
                    notifyToken(callback, id.trim());
                  } else {
                    notifyError(callback, code, "onRegister fail: " + id);
                  }
                  return null;
                }
                if ("onError".equals(name)) {
                  Log.w(TAG, "onError " + (args != null ? Arrays.toString(args) : ""));
                  notifyError(callback, -2, "Heytap onError");
                }
                return null;
              }
            }
    );
  }

  /**
   * Tries the public method, including inherited ones, first. On NoSuchMethodException it tries a
   * declared one made accessible. Every failure is logged and turned into null, so null covers
   * "missing", "failed" and "returned null" alike.
   */
  private static Object tryInvoke(Class<?> owner, String methodName, Class<?>[] paramTypes, Object receiver, Object... args) {
    try {
      Method m = owner.getMethod(methodName, paramTypes);
      return m.invoke(receiver, args);
    } catch (NoSuchMethodException e) {
      try {
        Method m = owner.getDeclaredMethod(methodName, paramTypes);
        m.setAccessible(true);
        return m.invoke(receiver, args);
      } catch (Throwable e2) {
        Log.w(TAG, "invoke miss " + methodName + ": " + e2.getMessage());
        return null;
      }
    } catch (Throwable e) {
      Log.w(TAG, "invoke fail " + methodName + ": " + e.getMessage());
      return null;
    }
  }

  private static String stripOpPrefix(String raw) {
    if (raw == null) {
      return "";
    }
    String s = raw.trim();
    // The comparison ignores case and runs after trimming. Example: " OP_abc " becomes "OP_abc"
    // and then "abc"; "op" is too short and is kept unchanged.
    if (s.length() >= 3 && s.regionMatches(true, 0, "OP_", 0, 3)) {
      return s.substring(3).trim();
    }
    return s;
  }

  /**
   * Keeps logs short. A value of eight characters or fewer is logged whole; a twelve-character id
   * logs as its first eight characters plus "…".
   */
  private static String safeHead(String s) {
    if (TextUtils.isEmpty(s)) {
      return "";
    }
    return s.length() <= 8 ? s : s.substring(0, 8) + "…";
  }

  /**
   * Always posts, even from the main thread, so onToken runs after the current task finishes. A
   * null callback drops the token.
   */
  private static void notifyToken(final TokenCallback callback, final String token) {
    if (callback == null) {
      return;
    }
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        callback.onToken(token);
      }
    });
  }

  /**
   * Uses the same posting rule as notifyToken, carrying the code and message unchanged.
   */
  private static void notifyError(final TokenCallback callback, final int code, final String message) {
    if (callback == null) {
      return;
    }
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        callback.onError(code, message);
      }
    });
  }
}
