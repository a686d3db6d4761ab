// The LAN library's short example, for a caller: a TCP link to a PLC, discovery on the LAN, the
// file log and LogUtils, printed as they happen. Run it beside the LAN PLC stand-in:
//   stubs/lan-plc.sh mvn -q test -Dtest=LanLibraryExample -Dlan.host=10.77.0.2 -Dlan.send=010300000001
// Settings: lan.host, lan.port (0: 502), lan.send (hex), lan.broadcast, lan.level (2 verbose … 6 error).
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.yourcompany.usblibrary.LanTcpClientManager;
import com.yourcompany.usblibrary.LanUdpDiscoveryManager;
import com.yourcompany.usblibrary.LogUtils;
import com.yourcompany.usblibrary.UsbFileLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LanLibraryExample {

    private static final String TAG = "LanExample";

    private boolean received;
    private boolean disconnected;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String host = System.getProperty("lan.host", "10.77.0.2");
        int port = Integer.getInteger("lan.port", 502);
        byte[] send = UniAppHostExample.hex(System.getProperty("lan.send", "010300000001"));
        String broadcast = System.getProperty("lan.broadcast", "10.77.0.255");
        ShadowLog.stream = System.out;
        LogUtils.setLogLevel(Integer.getInteger("lan.level", LogUtils.INFO));
        UsbFileLogger.init(context);

        LanTcpClientManager tcp = new LanTcpClientManager();
        tcp.connect(context, host, port, 3000, new LanTcpClientManager.TcpListener() {
            @Override
            public void onConnected(String h, int p) {
                say("tcp connected " + h + ":" + p);
                try {
                    LogUtils.logBytes(TAG, send, "tcp send");
                    tcp.send(send);
                } catch (Exception e) {
                    say("tcp send failed: " + e.getMessage());
                }
            }

            @Override
            public void onDataReceived(byte[] data, int length) {
                LogUtils.logBytes(TAG, data, "tcp received");
                say("tcp received " + length + " bytes: " + toHex(data, length));
                received = true;
            }

            @Override
            public void onDisconnected(String reason) {
                say("tcp disconnected: " + reason);
                disconnected = true;
            }

            @Override
            public void onError(String msg) {
                say("tcp error: " + msg);
                disconnected = true;
            }
        });
        pump(3000, () -> received || disconnected);
        tcp.stop();
        pump(1000, () -> disconnected);

        LanUdpDiscoveryManager udp = new LanUdpDiscoveryManager();
        udp.start(context, null, broadcast, new LanUdpDiscoveryManager.DiscoveryListener() {
            @Override
            public void onDeviceFound(String ip, int p) {
                say("udp device found " + ip + ":" + p);
            }

            @Override
            public void onStopped() {
                say("udp discovery stopped");
            }

            @Override
            public void onError(String msg) {
                say("udp error: " + msg);
            }
        });
        pump(3000, () -> false);
        udp.stop();
        // onStopped arrives, and the file logger writes its line after what is queued
        UsbFileLogger logger = UsbFileLogger.get();
        pump(1000, () -> logger.readTailLines(1).toString().contains("udp discovery stopped"));
        System.out.println("log file " + logger.getLogFilePath() + " (" + logger.getLogFileSize() + " bytes), tail:");
        for (String line : logger.readTailLines(10)) {
            System.out.println("  " + line);
        }
    }

    private static void say(String line) {
        System.out.println(line);
        UsbFileLogger.log(TAG, line);
    }

    /** Lets the main looper run, in step with real time, for at most millis or until done. */
    public static void pump(long millis, BooleanSupplier done) throws InterruptedException {
        for (long t = 0; t < millis && !done.getAsBoolean(); t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static String toHex(byte[] data, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(String.format("%02X", data[i]));
        }
        return sb.toString();
    }
}
