/*
 * Runs one TCP client session at a time on a private HandlerThread. connect first tears down any
 * earlier session, then posts doConnect. doConnect opens the socket, bound to a Wi-Fi network when
 * one is found, marks the session connected and stays in readLoop until the stream ends or fails.
 * Listener callbacks are always posted to the main looper, using the listener held at post time.
 * Public methods are synchronized on the instance, while the worker reads the volatile flags and
 * stream fields without the lock. Each session has its own CountDownLatch; forceStopInternal waits
 * on it for up to 600 ms, and doConnect compares it with workerDoneLatch to learn whether it still
 * owns the shared state.
 */
package com.yourcompany.usblibrary;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 本机 LAN TCP 客户端：
 * <ul>
 *   <li>connect：无条件先 forceStopInternal(notify=false)。</li>
 *   <li>stop：无条件 forceStopInternal(true)，不按 running/stopping 等标志 gate。</li>
 *   <li>send：仅在连接态且 outputStream 非空时写帧。</li>
 *   <li>doConnect：stopping 期间产生的异常静默退出，不上报错误。</li>
 *   <li>Socket 绑定到 WiFi 网络，确保走 Wi‑Fi 而非 4G。</li>
 * </ul>
 */
public class LanTcpClientManager {

    private static final String TAG = "LanTcpClient";

    /**
     * Used by connect when the caller passes a timeout of zero or less.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT_MS = 3000;
    private static final int READ_BUF_SIZE = 4096;
    /**
     * Upper bound on how long forceStopInternal waits for the worker's latch; past it the stop
     * proceeds anyway and the late worker must see that it was replaced.
     */
    private static final int WORKER_JOIN_TIMEOUT_MS = 600;
    /**
     * Paid at the end of every forceStopInternal, so connect, stop and stopQuiet each block the
     * calling thread for a further 200 ms unless it is interrupted.
     */
    private static final int POST_STOP_SETTLE_MS = 200;

    /**
     * Callbacks run on the main thread; onDataReceived gets a fresh array trimmed to the bytes
     * read, so length always equals data.length.
     */
    public interface TcpListener {
        void onConnected(String host, int port);

        void onDataReceived(byte[] data, int length);

        void onDisconnected(String reason);

        void onError(String msg);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private HandlerThread workerThread;
    private Handler workerHandler;
    private TcpListener listener;

    /**
     * stopping is true only inside forceStopInternal and lets the worker tell a requested close
     * from a real failure; connected is set only after the socket connect succeeds.
     */
    private volatile boolean running;
    private volatile boolean stopping;
    private volatile boolean connected;

    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;

    private String activeHost;
    private int activePort;

    /**
     * Null between sessions; forceStopInternal clears it after its wait.
     */
    private volatile CountDownLatch workerDoneLatch;

    /**
     * Replaces any existing session without telling the old listener, then starts a fresh worker.
     * The stop inside can hold the caller for about 600 ms plus 200 ms. A null or unresolvable
     * host is not checked here; it fails in the worker and arrives as onError.
     */
    public synchronized void connect(Context context, String host, int port, int connectTimeoutMs, TcpListener listener) {
        forceStopInternal(false);

        this.listener = listener;
        this.activeHost = host;
        // A port of zero or less falls back to 502, and the worker is given activePort, so
        // connect(..., 0, ...) dials 502 and onConnected reports 502.
        this.activePort = port > 0 ? port : 502;
        final int timeoutMs = connectTimeoutMs > 0 ? connectTimeoutMs : DEFAULT_CONNECT_TIMEOUT_MS;
        this.running = true;
        this.stopping = false;
        // One latch per session, counted down once by that session's doConnect, which also tells
        // by it whether its session is still the current one.
        final CountDownLatch doneLatch = new CountDownLatch(1);
        this.workerDoneLatch = doneLatch;

        // A new thread per session, because the previous one was quit in forceStopInternal.
        workerThread = new HandlerThread("lan-tcp-client");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        // context, host and timeoutMs are captured now; the latch lets the worker check later
        // whether this session is still the current one.
        workerHandler.post(() -> doConnect(context, host, activePort, timeoutMs, doneLatch));
    }

    public synchronized void stop() {
        forceStopInternal(true);
    }

    public synchronized void stopQuiet() {
        forceStopInternal(false);
    }

    /**
     * Combines the flag with the live socket state, so it turns false as soon as the worker's
     * cleanup nulls the socket, before onDisconnected reaches the main thread.
     */
    public synchronized boolean isConnected() {
        return connected && socket != null && socket.isConnected() && !socket.isClosed();
    }

    /**
     * Writes the whole array on the caller's thread while holding the instance lock, so a stop or
     * connect from another thread waits until the write returns. Throws before the connect has
     * finished, after any stop, and once the read side has ended and cleanup has run.
     */
    public synchronized void send(byte[] data) throws IOException {
        if (!isConnected() || outputStream == null) {
            throw new IOException("TCP 未连接");
        }
        outputStream.write(data);
        outputStream.flush();
    }

    /**
     * Runs on the worker thread for one session and is its only task.
     */
    private void doConnect(Context context, String host, int port, int timeoutMs, CountDownLatch doneLatch) {
        try {
            Socket s = new Socket();
            // 先挂到字段上，stop 时可直接关闭以打断正在进行的 connect
            this.socket = s;
            // Binding must come before connect. If no Wi-Fi network is found, the socket stays
            // unbound and the system chooses the route.
            bindSocketToWifiNetwork(context, s);
            // Blocks for up to timeoutMs. A stop that closes the socket field makes this throw,
            // and the catch stays quiet because stopping is true at that time.
            s.connect(new InetSocketAddress(host, port), timeoutMs);
            s.setTcpNoDelay(true);
            s.setKeepAlive(true);
            this.inputStream = s.getInputStream();
            this.outputStream = s.getOutputStream();
            // Set after both streams are stored, so a send that sees connected true also sees this
            // session's streams.
            this.connected = true;
            LogUtils.i(TAG, "TCP connected " + host + ":" + port);
            notifyConnected(host, port);
            // Returns when the peer closes, a read fails or a stop clears the flags; reaching the
            // finally block with connected still true is what produces onDisconnected.
            readLoop();
        } catch (Exception e) {
            // 主动 stop 过程中关闭 socket 引起的异常不上报，已被取代的会话也不上报
            if (!stopping && workerDoneLatch == doneLatch) {
                LogUtils.e(TAG, "connect fail: " + e.getMessage(), e);
                notifyError("TCP 连接失败: " + e.getMessage());
            }
        } finally {
            // A worker still busy past its stop's 600 ms wait finds another latch, or none, here,
            // and leaves the socket, flags, latch and listener of a newer session alone.
            if (workerDoneLatch == doneLatch) {
                // Read before cleanup clears the flags. Example: the peer closes after a good
                // connect, leaving running true, stopping false and connected true, so one
                // onDisconnected is sent; a failed connect leaves connected false, so only onError
                // fires.
                boolean notifyDisc = running && !stopping && connected;
                // Passed false so the listener stays set for the disconnect notice that follows.
                cleanupWorkerSession(false);
                if (notifyDisc) {
                    notifyDisconnected("局域网 TCP 已断开");
                }
                // Counts down this session's latch, releasing a stop that may be waiting on it.
                signalWorkerDone();
            }
        }
    }

    /**
     * Reuses one 4096-byte buffer and hands each chunk to the listener as its own copy. TCP keeps
     * no message boundaries, so a chunk may hold part of a frame or several frames.
     */
    private void readLoop() {
        byte[] buf = new byte[READ_BUF_SIZE];
        // The flags are read without the lock, which a send blocked on a full peer holds.
        while (running && connected) {
            InputStream is = inputStream;
            if (is == null) {
                break;
            }
            try {
                int len = is.read(buf);
                // -1 means the peer closed its side; the loop ends without onError and doConnect
                // reports the disconnect.
                if (len < 0) {
                    break;
                }
                if (len == 0) {
                    continue;
                }
                notifyDataReceived(Arrays.copyOf(buf, len), len);
            } catch (IOException e) {
                // Errors caused by a stop are silenced by the flags, and those after the socket
                // was nulled or closed by the socket check, so only live-socket failures reach
                // onError.
                if (running && !stopping) {
                    String msg = e.getMessage() != null ? e.getMessage() : e.toString();
                    if (socket != null && !socket.isClosed()) {
                        LogUtils.w(TAG, "read fail: " + msg);
                        notifyError("TCP 读异常: " + msg);
                    }
                }
                break;
            }
        }
    }

    /**
     * 应用层 TCP 退出：无条件执行，不按 socket 或 running/stopping 等标志 gate。
     * <p>
     * 关闭 socket、退出 worker thread、等待 worker 结束并清状态，防止重连时残留 socket 和 callback。
     */
    private void forceStopInternal(boolean notifyListener) {
        // Flags drop first so the worker's loop and catch see a requested stop before the socket
        // is closed under them.
        stopping = true;
        running = false;
        connected = false;
        CountDownLatch doneLatch = workerDoneLatch;
        if (workerHandler != null) {
            // Drops a doConnect that was posted but had not started. Its latch then never counts
            // down, so the wait below runs the full 600 ms.
            workerHandler.removeCallbacksAndMessages(null);
        }
        // Closing the socket unblocks a worker stuck in connect or read.
        closeSocketForcefully();
        if (workerThread != null) {
            // quitSafely lets a doConnect that is already running finish before the looper exits.
            workerThread.quitSafely();
        }
        // The fields below are reset whether or not the worker finished within the wait.
        awaitWorkerDone(doneLatch);
        workerThread = null;
        workerHandler = null;
        workerDoneLatch = null;
        // Cleared only after the wait, so a worker failing during it still sees stopping true and
        // stays silent.
        stopping = false;

        // With notify true, the stopped session's listener gets onDisconnected on the main thread;
        // with false, as from connect or stopQuiet, it is dropped silently.
        if (notifyListener) {
            final TcpListener l = listener;
            listener = null;
            if (l != null) {
                mainHandler.post(() -> l.onDisconnected("用户主动断开"));
            }
        } else {
            listener = null;
        }
        sleepQuietly(POST_STOP_SETTLE_MS);
        LogUtils.i(TAG, "TCP forceStop done notify=" + notifyListener);
    }

    /**
     * Worker-side cleanup: clears the flags and closes the socket but leaves the thread, handler
     * and latch to forceStopInternal. doConnect calls it with false.
     */
    private void cleanupWorkerSession(boolean notifyListener) {
        running = false;
        connected = false;
        closeSocketForcefully();
        if (notifyListener) {
            final TcpListener l = listener;
            listener = null;
            if (l != null) {
                mainHandler.post(() -> l.onDisconnected("用户主动断开"));
            }
        }
    }

    /**
     * close 全链防御性 cleanup：outputStream -> shutdownOutput -> inputStream -> socket。
     * 每步 try/catch 防御，close 失败也要清 ref，防重连时僵端残留。
     */
    private void closeSocketForcefully() {
        // Called from both the caller's thread and the worker; each field is nulled even when its
        // close throws.
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Exception e) {
            // ignore
        }
        outputStream = null;
        try {
            if (socket != null && !socket.isClosed()) {
                try {
                    // Caught on its own so shutdownInput is still tried when shutdownOutput fails.
                    socket.shutdownOutput();
                } catch (Exception e) {
                    // ignore
                }
                socket.shutdownInput();
            }
        } catch (Exception e) {
            // ignore
        }
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception e) {
            // ignore
        }
        inputStream = null;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            // ignore
        }
        socket = null;
    }

    /**
     * A null latch, as on the first connect, returns at once.
     */
    private void awaitWorkerDone(CountDownLatch doneLatch) {
        if (doneLatch == null) {
            return;
        }
        try {
            doneLatch.await(WORKER_JOIN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; the stop then goes on without waiting
            // further.
            Thread.currentThread().interrupt();
        }
    }

    private void signalWorkerDone() {
        CountDownLatch doneLatch = workerDoneLatch;
        if (doneLatch != null) {
            doneLatch.countDown();
        }
    }

    private void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void notifyConnected(final String host, final int port) {
        // Copies the field first, so a stop that nulls the listener cannot turn this post into a
        // call on null; a post made before the stop still reaches the old listener.
        final TcpListener l = listener;
        if (l == null) {
            return;
        }
        mainHandler.post(() -> l.onConnected(host, port));
    }

    private void notifyDataReceived(final byte[] data, final int length) {
        final TcpListener l = listener;
        if (l == null) {
            return;
        }
        mainHandler.post(() -> l.onDataReceived(data, length));
    }

    private void notifyDisconnected(final String reason) {
        final TcpListener l = listener;
        if (l == null) {
            return;
        }
        mainHandler.post(() -> l.onDisconnected(reason));
    }

    private void notifyError(final String msg) {
        final TcpListener l = listener;
        if (l == null) {
            return;
        }
        mainHandler.post(() -> l.onError(msg));
    }

    /**
     * 将 socket 绑定到 WiFi 网络，确保走 Wi-Fi 而非 4G。
     */
    private void bindSocketToWifiNetwork(Context context, Socket socket) {
        // Tries the active network first, then every known network in order, and binds to the
        // first with Wi-Fi transport. Each failure is logged and swallowed, leaving the socket
        // unbound.
        try {
            if (context == null) {
                return;
            }
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return;
            }

            // 尝试当前活跃网络
            Network activeNet = cm.getActiveNetwork();
            if (tryBindNetwork(cm, activeNet, socket, "active")) {
                return;
            }

            // 遍历所有网络查找 WiFi
            Network[] allNetworks = cm.getAllNetworks();
            if (allNetworks != null) {
                for (int i = 0; i < allNetworks.length; i++) {
                    if (tryBindNetwork(cm, allNetworks[i], socket, "all[" + i + "]")) {
                        return;
                    }
                }
            }

            LogUtils.w(TAG, "未能 bindSocket 到 WiFi");
        } catch (Exception e) {
            LogUtils.w(TAG, "bindSocketToWifiNetwork fail: " + e.getMessage());
        }
    }

    private boolean tryBindNetwork(ConnectivityManager cm, Network network, Socket socket, String label) {
        if (network == null) {
            return false;
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        // Networks without capabilities or without Wi-Fi transport are skipped; a bindSocket
        // failure returns false so the caller moves on to the next network.
        if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            try {
                network.bindSocket(socket);
                LogUtils.i(TAG, "TCP socket 已绑定 WiFi Network (" + label + ")");
                return true;
            } catch (IOException e) {
                LogUtils.w(TAG, "bindSocket fail (" + label + "): " + e.getMessage());
            }
        }
        return false;
    }
}
