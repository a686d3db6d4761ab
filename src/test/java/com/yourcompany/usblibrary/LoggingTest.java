/*
 * Checks the file logger singleton and the LogUtils wrapper around logcat. The file logger writes
 * in the background, so tests log a final marker line and poll for it before reading the file's
 * tail. setUp replaces the singleton so each test gets a fresh file, and tearDown restores
 * LogUtils' static level and switch, which would otherwise leak into later tests.
 */
package com.yourcompany.usblibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    private UsbFileLogger logger;

    @Before
    public void setUp() {
        // The logger is a process-wide singleton; each test gets its own, in its own files dir.
        ReflectionHelpers.setStaticField(UsbFileLogger.class, "instance", null);
        UsbFileLogger.init(RuntimeEnvironment.getApplication());
        logger = UsbFileLogger.get();
    }

    @After
    public void tearDown() {
        // Restoring the defaults matters because the filter test changes this static state.
        LogUtils.setLogLevel(LogUtils.DEBUG);
        LogUtils.setEnableLog(true);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 100 times with 50 ms sleeps, about 5 s in total, and returns quietly on
        // timeout. The assertions that follow then report the failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    private boolean tailHas(String text) {
        return logger.readTailLines(1000).stream().anyMatch(l -> l.contains(text));
    }

    @Test
    public void fileLoggerWritesTailsAndClears() throws Exception {
        UsbFileLogger.log("PLC", "hello");
        UsbFileLogger.logError("PLC", "boom", new IllegalStateException("bad"));
        UsbFileLogger.log("PLC", "end"); // written last, so once it shows, the lines read below are whole
        await(() -> tailHas("PLC end"));

        List<String> lines = logger.readTailLines(1000);
        assertTrue(lines.get(0).endsWith("UsbFileLogger init path=" + logger.getLogFilePath()));
        assertTrue(lines.get(1).endsWith("PLC hello"));
        assertTrue(lines.get(2).endsWith("PLC boom | IllegalStateException: bad"));
        // Index 4 must be a stack frame from this test method, so the exception's trace is written
        // as lines after the error entry.
        assertTrue(lines.get(4).trim().startsWith("at com.yourcompany.usblibrary.LoggingTest"));
        assertEquals(lines.subList(lines.size() - 2, lines.size()), logger.readTailLines(2));
        assertTrue(logger.getLogFilePath().endsWith("plc_usb_debug.log"));
        assertTrue(logger.getLogFileSize() > 100);

        logger.clear();
        await(() -> tailHas("SYSTEM log cleared"));
        assertTrue(logger.readTailLines(10).get(0).endsWith("SYSTEM log cleared"));
    }

    @Test
    public void fileLoggerTrimsPast2MiB() throws Exception {
        byte[] line = "0123456789012345678901234567890123456789012345678901234567890123456789\n".getBytes();
        try (FileOutputStream out = new FileOutputStream(logger.getLogFilePath(), true)) {
            // Each line is 71 bytes. The loop runs 2,097,152 / 71 = 29,537 + 10 = 29,547 times,
            // writing 2,097,837 bytes, just over 2 MiB.
            for (int i = 0; i < 2 * 1024 * 1024 / line.length + 10; i++) {
                out.write(line);
            }
        }
        assertTrue(logger.getLogFileSize() > 2 * 1024 * 1024);
        UsbFileLogger.log("PLC", "after");
        await(() -> tailHas("PLC after"));
        long size = logger.getLogFileSize();
        // After the next log call the file must hold just over 1 MiB, less than 500 bytes above
        // it. Its last two lines must be the trim notice and then the new entry.
        assertTrue(size > 1024 * 1024 && size < 1024 * 1024 + 500);
        List<String> tail = logger.readTailLines(2);
        assertTrue(tail.get(0).contains("SYSTEM log trimmed"));
        assertTrue(tail.get(1).endsWith("PLC after"));
    }

    private static List<String> messages(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            out.add(item.msg);
        }
        return out;
    }

    @Test
    public void logUtilsFiltersByLevelAndSwitch() {
        LogUtils.setLogLevel(LogUtils.WARN);
        LogUtils.v("T", "v");
        LogUtils.d("T", "d");
        // This INFO call is dropped at the WARN level, even though it has format arguments.
        LogUtils.i("T", "%d", 4);
        LogUtils.w("T", "w %s", "formatted");
        LogUtils.e("T", "e");
        assertEquals(Arrays.asList("w formatted", "e"), messages("T"));

        LogUtils.setEnableLog(false);
        // With logging switched off, even an error entry is dropped.
        LogUtils.e("T", "off");
        LogUtils.setEnableLog(true);
        LogUtils.setLogLevel(LogUtils.VERBOSE);
        LogUtils.v("T", "v");
        // A message with a lone '%' and no arguments must come out unchanged, so it is not passed
        // through formatting when no arguments are given.
        LogUtils.d("T", "50%");
        assertEquals(Arrays.asList("w formatted", "e", "v", "50%"), messages("T"));
    }

    @Test
    public void logBytesCapsHexDumpAt64Bytes() {
        byte[] data = new byte[100];
        data[0] = (byte) 0xFF;
        LogUtils.logBytes("T", data, "rx");
        LogUtils.logBytes("T", new byte[] {1, 2}, "tx");
        String dump = messages("T").get(0);
        assertTrue(dump.startsWith("rx (100 bytes): FF 00 "));
        // Splitting on each "XX " pair and subtracting one counts the pairs, using limit -1 so
        // trailing empty parts are kept. For 100 bytes, 64 pairs must be printed.
        assertEquals(64, dump.substring(dump.indexOf(": ")).split("[0-9A-F]{2} ", -1).length - 1);
        // The capped dump ends with a note that gives the full length, 100. The 2-byte dump below
        // has no such note.
        assertTrue(dump.endsWith("\n... (总长度: 100)"));
        assertEquals("tx (2 bytes): 01 02 ", messages("T").get(1));
    }
}
