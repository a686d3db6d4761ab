/*
 * Static logging front end over android.util.Log. Each logging method first checks a global on/off
 * switch and a minimum level, then writes with the given tag or with USBPlugin. The default-tag
 * overloads only delegate to the tagged ones. Both settings are plain static fields shared by
 * every caller in the process.
 */
package com.yourcompany.usblibrary;

import android.util.Log;

public class LogUtils {
    private static final String DEFAULT_TAG = "USBPlugin";
    private static boolean enableLog = true; // 控制日志开关
    /**
     * Messages below this level are dropped; the default lets DEBUG and above through and filters
     * out VERBOSE.
     */
    private static int logLevel = Log.DEBUG; // 默认日志级别

    public static final int VERBOSE = Log.VERBOSE; // 2
    public static final int DEBUG = Log.DEBUG;     // 3
    public static final int INFO = Log.INFO;       // 4
    public static final int WARN = Log.WARN;       // 5
    public static final int ERROR = Log.ERROR;     // 6

    /**
     * 设置日志级别
     */
    public static void setLogLevel(int level) {
        // No range check is made: a value above ERROR silences every method, and one at or below
        // VERBOSE lets all of them through.
        logLevel = level;
    }

    /**
     * 设置是否启用日志
     */
    public static void setEnableLog(boolean enable) {
        enableLog = enable;
    }

    // ==================== Debug 级别 ====================

    /**
     * Debug 日志（自定义 tag）
     */
    public static void d(String tag, String message) {
        // Compares the call's level with the threshold; at logLevel INFO (4) this DEBUG (3) call
        // is skipped.
        if (enableLog && logLevel <= DEBUG) {
            Log.d(tag, message);
        }
    }

    /**
     * Debug 日志（默认 tag）
     */
    public static void d(String message) {
        d(DEFAULT_TAG, message);
    }

    // ==================== Info 级别 ====================

    /**
     * Info 日志（自定义 tag）
     */
    public static void i(String tag, String message) {
        if (enableLog && logLevel <= INFO) {
            Log.i(tag, message);
        }
    }

    /**
     * Info 日志（默认 tag）
     */
    public static void i(String message) {
        i(DEFAULT_TAG, message);
    }

    // ==================== Warning 级别 ====================

    /**
     * Warning 日志（自定义 tag）
     */
    public static void w(String tag, String message) {
        if (enableLog && logLevel <= WARN) {
            Log.w(tag, message);
        }
    }

    /**
     * Warning 日志（默认 tag）
     */
    public static void w(String message) {
        w(DEFAULT_TAG, message);
    }

    // ==================== Error 级别 ====================

    /**
     * Error 日志（自定义 tag）
     */
    public static void e(String tag, String message) {
        if (enableLog && logLevel <= ERROR) {
            Log.e(tag, message);
        }
    }

    /**
     * Error 日志带异常（自定义 tag）
     */
    public static void e(String tag, String message, Throwable throwable) {
        if (enableLog && logLevel <= ERROR) {
            Log.e(tag, message, throwable);
        }
    }

    /**
     * Error 日志（默认 tag）
     */
    public static void e(String message) {
        e(DEFAULT_TAG, message);
    }

    /**
     * Error 日志带异常（默认 tag）
     */
    public static void e(String message, Throwable throwable) {
        e(DEFAULT_TAG, message, throwable);
    }

    // ==================== Verbose 级别 ====================

    /**
     * Verbose 日志（自定义 tag）
     */
    public static void v(String tag, String message) {
        if (enableLog && logLevel <= VERBOSE) {
            Log.v(tag, message);
        }
    }

    /**
     * Verbose 日志（默认 tag）
     */
    public static void v(String message) {
        v(DEFAULT_TAG, message);
    }

    // ==================== 格式化日志 ====================

    /**
     * 格式化 Debug 日志
     */
    public static void d(String tag, String format, Object... args) {
        // Formats only after the checks pass, so filtered calls cost no formatting. A call with
        // only a tag and one string resolves to d(tag, message), so a % in that string is printed
        // as is.
        if (enableLog && logLevel <= DEBUG) {
            Log.d(tag, String.format(format, args));
        }
    }

    /**
     * 格式化 Info 日志
     */
    public static void i(String tag, String format, Object... args) {
        if (enableLog && logLevel <= INFO) {
            Log.i(tag, String.format(format, args));
        }
    }

    /**
     * 格式化 Warning 日志
     */
    public static void w(String tag, String format, Object... args) {
        if (enableLog && logLevel <= WARN) {
            Log.w(tag, String.format(format, args));
        }
    }

    /**
     * 格式化 Error 日志
     */
    public static void e(String tag, String format, Object... args) {
        if (enableLog && logLevel <= ERROR) {
            Log.e(tag, String.format(format, args));
        }
    }

    // ==================== 方法追踪 ====================

    /**
     * 方法进入日志
     */
    public static void trace(String tag, String methodName) {
        if (enableLog && logLevel <= DEBUG) {
            Log.d(tag, "⇢ " + methodName + "()");
        }
    }

    /**
     * 方法进入日志（默认 tag）
     */
    public static void trace(String methodName) {
        trace(DEFAULT_TAG, methodName);
    }

    /**
     * 方法退出日志
     */
    public static void traceEnd(String tag, String methodName) {
        if (enableLog && logLevel <= DEBUG) {
            Log.d(tag, "⇠ " + methodName + "()");
        }
    }

    /**
     * 方法退出日志（默认 tag）
     */
    public static void traceEnd(String methodName) {
        traceEnd(DEFAULT_TAG, methodName);
    }

    // ==================== 实用工具 ====================

    /**
     * 打印异常堆栈
     */
    public static void printStackTrace(Throwable e) {
        // Prints through printStackTrace to standard error rather than Log, so no tag applies.
        if (enableLog && logLevel <= ERROR) {
            e.printStackTrace();
        }
    }

    /**
     * 十六进制日志
     */
    public static void logBytes(String tag, byte[] data, String description) {
        // Prints at most the first 64 bytes as two-digit hex and breaks the line after every 16;
        // for example, 70 bytes give four rows of 16 and then the total-length note.
        if (enableLog && logLevel <= DEBUG && data != null) {
            StringBuilder hex = new StringBuilder();
            hex.append(description).append(" (").append(data.length).append(" bytes): ");
            int len = Math.min(data.length, 64); // 最多打印64字节
            for (int i = 0; i < len; i++) {
                hex.append(String.format("%02X ", data[i]));
                if ((i + 1) % 16 == 0) hex.append("\n");
            }
            if (data.length > len) {
                hex.append("... (总长度: ").append(data.length).append(")");
            }
            Log.d(tag, hex.toString());
        }
    }

    /**
     * 十六进制日志（默认 tag）
     */
    public static void logBytes(byte[] data, String description) {
        logBytes(DEFAULT_TAG, data, description);
    }

    /**
     * 十六进制字符串日志
     */
    public static void logHex(String tag, String hex, String description) {
        // Logs the string as given, without checking or shortening it.
        if (enableLog && logLevel <= DEBUG && hex != null) {
            Log.d(tag, description + ": " + hex);
        }
    }

    /**
     * 十六进制字符串日志（默认 tag）
     */
    public static void logHex(String hex, String description) {
        logHex(DEFAULT_TAG, hex, description);
    }
}
