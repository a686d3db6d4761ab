/*
 * Appends timestamped, tagged lines to a single plain-text log file on a background HandlerThread,
 * so callers do not wait on disk writes. init creates the one instance under the class lock and
 * writes the file path synchronously before publishing the instance. After that, log, logError and
 * clear post their work to the handler, and log and logError do nothing before init. Each write
 * first checks the file size and, past 2 MiB, rewrites the file to keep only its last 1 MiB.
 * readTailLines reads on the caller's thread.
 */
package com.yourcompany.usblibrary;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * USB 库专用：在后台线程将关键行为写入应用外部私有目录下的纯文本文件。
 * <p>
 * 日志路径：{@code Android/data/<包名>/files/plc_usb_debug.log}；外部目录不可用时改用应用内部 files 目录。
 */
public final class UsbFileLogger {

    private static final String LOG_FILE_NAME = "plc_usb_debug.log";
    /**
     * Once the file is over 2,097,152 bytes, trimIfNeeded cuts it back to its last 1,048,576
     * bytes.
     */
    private static final long MAX_FILE_BYTES = 2L * 1024L * 1024L;
    private static final long TRIM_TO_BYTES = 1L * 1024L * 1024L;

    /**
     * volatile so the unlocked reads in get, log and logError see a fully constructed logger.
     */
    private static volatile UsbFileLogger instance;

    private final File logFile;
    private final SimpleDateFormat dateFormat;
    private final Handler ioHandler;

    private UsbFileLogger(Context context) {
        // getExternalFilesDir returns null when external storage is unavailable, hence the
        // fallback to internal storage.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        this.logFile = new File(dir, LOG_FILE_NAME);
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        // One looper thread runs every posted append, trim and clear in posting order, so lines
        // from different callers never interleave.
        HandlerThread thread = new HandlerThread("usb-file-log");
        thread.start();
        this.ioHandler = new Handler(thread.getLooper());
    }

    public static void init(Context context) {
        if (context == null) {
            return;
        }
        // Lock-free fast path; the second null check inside the lock stops two racing callers from
        // both creating a logger.
        if (instance != null) {
            return;
        }
        synchronized (UsbFileLogger.class) {
            if (instance == null) {
                UsbFileLogger logger = new UsbFileLogger(context.getApplicationContext());
                // Written synchronously on the calling thread before the instance is published, so
                // the path line comes before any posted entry.
                logger.appendInternal("SYSTEM", "UsbFileLogger init path=" + logger.logFile.getAbsolutePath());
                instance = logger;
            }
        }
    }

    public static UsbFileLogger get() {
        return instance;
    }

    public static void log(String tag, String message) {
        UsbFileLogger logger = instance;
        if (logger == null) {
            return;
        }
        logger.append(tag, message);
    }

    public static void logError(String tag, String message, Throwable tr) {
        UsbFileLogger logger = instance;
        if (logger == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(message);
        if (tr != null) {
            // Example: an IOException with message "timeout" gives "msg | IOException: timeout",
            // then a newline and the full stack trace.
            sb.append(" | ").append(tr.getClass().getSimpleName()).append(": ").append(tr.getMessage());
            StringWriter sw = new StringWriter();
            tr.printStackTrace(new PrintWriter(sw));
            sb.append("\n").append(sw.toString());
        }
        logger.append(tag, sb.toString());
    }

    public String getLogFilePath() {
        return logFile.getAbsolutePath();
    }

    public long getLogFileSize() {
        return logFile.exists() ? logFile.length() : 0L;
    }

    /** 清空日志文件（在后台线程执行）。 */
    public void clear() {
        // Deleting on the IO thread orders the delete after appends already posted, and the "log
        // cleared" line starts the new file.
        ioHandler.post(() -> {
            try {
                if (logFile.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    logFile.delete();
                }
                appendInternal("SYSTEM", "log cleared");
            } catch (Exception e) {
                LogUtils.e("UsbFileLogger", "clear failed", e);
            }
        });
    }

    /**
     * 读取最后 maxLines 行（从头顺序读取，仅保留尾部 maxLines 行的 ring buffer）。
     */
    public List<String> readTailLines(int maxLines) {
        // A non-positive count or a missing file gives an empty list.
        if (maxLines <= 0 || !logFile.exists()) {
            return new ArrayList<>();
        }
        LinkedList<String> ring = new LinkedList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(logFile), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                ring.add(line);
                // Drops the oldest line whenever the list grows past maxLines; with maxLines 3,
                // lines a, b, c, d leave b, c, d.
                while (ring.size() > maxLines) {
                    ring.removeFirst();
                }
            }
        } catch (Exception e) {
            // A read failure comes back as a one-line list holding the error text instead of an
            // exception.
            List<String> err = new ArrayList<>();
            err.add("readTailLines failed: " + e.getMessage());
            return err;
        }
        return new ArrayList<>(ring);
    }

    private void append(String tag, String message) {
        ioHandler.post(() -> appendInternal(tag, message));
    }

    private void appendInternal(String tag, String message) {
        try {
            trimIfNeeded();
            String ts = dateFormat.format(new Date());
            // The bracketed name is "usb-file-log" for posted entries but the caller's thread for
            // the init line.
            String line = ts + " [" + Thread.currentThread().getName() + "] " + tag + " " + message + "\n";
            try (FileOutputStream fos = new FileOutputStream(logFile, true)) {
                fos.write(line.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            LogUtils.e("UsbFileLogger", "write failed", e);
        }
    }

    private void trimIfNeeded() {
        try {
            if (!logFile.exists() || logFile.length() <= MAX_FILE_BYTES) {
                return;
            }
            int size = (int) logFile.length();
            byte[] buf = new byte[size];
            try (FileInputStream fis = new FileInputStream(logFile)) {
                //noinspection ResultOfMethodCallIgnored
                fis.read(buf);
            }
            // Example: a 2,200,000-byte file gives start 1,151,424 and keeps its last 1,048,576
            // bytes; the cut is by bytes, so the first kept line may be partial.
            int start = Math.max(0, size - (int) TRIM_TO_BYTES);
            try (FileOutputStream fos = new FileOutputStream(logFile, false)) {
                fos.write(buf, start, size - start);
            }
            // This nested call runs trimIfNeeded again, which returns at once because the file is
            // now about 1 MiB.
            appendInternal("SYSTEM", "log trimmed to ~" + TRIM_TO_BYTES + " bytes");
        } catch (Exception e) {
            LogUtils.e("UsbFileLogger", "trim failed", e);
        }
    }
}
