/*
 * Finds devices on the local network by broadcasting a fixed four-byte probe to port 5020 about
 * once a second and reporting each IPv4 sender that answers, apart from 127.x and 0.x addresses.
 * start ends any earlier run, works out the broadcast address and posts openSocketAndRun to a new
 * HandlerThread. That method opens a broadcast DatagramSocket, bound to Wi-Fi when one is found,
 * takes a multicast lock, sends the first probe, chains the rest on the same handler and starts a
 * separate receive thread. stopInternal closes the shared socket and clears running, which ends
 * both the probe chain and the receive loop. Listener calls are posted to the main looper.
 */
package com.yourcompany.usblibrary;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

/**
 * 本机 LAN UDP 发现：
 * <ul>
 *   <li>stopInternal(notify)：无条件执行，依次 removeCallbacksAndMessages -> closeSocket
 *       -> releaseMulticastLock -> quitSafely -> onStopped。</li>
 *   <li>bindSocket 到 WiFi Network，保证 UDP 在 WiFi 上。</li>
 * </ul>
 */
public class LanUdpDiscoveryManager {

    private static final String TAG = "LanUdpDiscovery";

    private static final int DISCOVERY_PORT = 5020;
    /**
     * Lets the receive thread wake twice a second to recheck running even when no reply arrives.
     */
    private static final int RECEIVE_TIMEOUT_MS = 500;
    private static final int SEND_INTERVAL_MS = 1000;
    /**
     * Longer replies are cut to 2048 bytes, which does not matter because only the sender address
     * and port are used.
     */
    private static final int RECV_BUF_SIZE = 2048;

    private static final byte[] PROBE_BYTES = new byte[]{(byte) 0xFA, (byte) 0xFB, (byte) 0xFC, (byte) 0xFD};

    /** The setting lan.globalBroadcast points this probe elsewhere, such as a test network's broadcast. */
    private static final String GLOBAL_BROADCAST = System.getProperty("lan.globalBroadcast", "255.255.255.255");

    /**
     * Callbacks run on the main thread. onDeviceFound fires for every reply, so a device that
     * answers each probe is reported about once a second, and removing repeats is left to the
     * listener.
     */
    public interface DiscoveryListener {
        void onDeviceFound(String ip, int port);

        void onStopped();

        void onError(String msg);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private HandlerThread workerThread;
    private Handler workerHandler;

    private DatagramSocket socket;
    private WifiManager.MulticastLock multicastLock;

    /**
     * Volatile because the probe chain and the receive thread both poll it to decide when to stop.
     */
    private volatile boolean running;
    private DiscoveryListener listener;
    private String subnetBroadcast;

    /**
     * Replaces any current run without sending onStopped to the old listener. A non-empty
     * subnetBroadcast is used as given, and otherwise an address is derived from currentIp. When
     * neither gives an address, onError is posted and no thread starts, leaving running false.
     */
    public synchronized void start(Context context, String currentIp, String subnetBroadcast, DiscoveryListener listener) {
        stopInternal(false);

        this.listener = listener;
        this.subnetBroadcast = resolveBroadcastAddr(currentIp, subnetBroadcast);
        if (this.subnetBroadcast == null) {
            notifyError("无法解析广播地址");
            return;
        }
        this.running = true;

        workerThread = new HandlerThread("lan-udp-discovery");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        // Socket setup happens on the worker, so start does no network I/O on the caller's thread.
        workerHandler.post(() -> openSocketAndRun(context));
    }

    public synchronized void stop() {
        stopInternal(true);
    }

    /**
     * Does not wait for the workers: closing the socket makes a blocked receive throw, and
     * removing posts ends the probe chain.
     */
    private void stopInternal(boolean notifyStopped) {
        running = false;
        if (workerHandler != null) {
            // Removes queued probe sends and an openSocketAndRun that has not run yet.
            workerHandler.removeCallbacksAndMessages(null);
        }
        closeSocket();
        releaseMulticastLock();
        if (workerThread != null) {
            workerThread.quitSafely();
            workerThread = null;
        }
        workerHandler = null;
        if (notifyStopped) {
            final DiscoveryListener l = listener;
            listener = null;
            if (l != null) {
                // onStopped reaches only the listener of the run being stopped, since start passes
                // false.
                mainHandler.post(l::onStopped);
            }
        } else {
            listener = null;
        }
    }

    private String resolveBroadcastAddr(String currentIp, String subnetBroadcast) {
        if (subnetBroadcast != null && !subnetBroadcast.isEmpty()) {
            return subnetBroadcast;
        }
        if (currentIp == null || currentIp.isEmpty()) {
            return null;
        }
        String[] parts = currentIp.split("\\.");
        if (parts.length != 4) {
            return null;
        }
        return parts[0] + "." + parts[1] + "." + parts[2] + ".255";
    }

    private void openSocketAndRun(Context context) {
        try {
            // A stop between the post and this run may already have cleared running.
            if (!running) {
                return;
            }
            // Created unbound so address reuse and network binding are applied before bind.
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            // bindSocket 到 WiFi Network，保证 UDP 在 WiFi 上收发
            bindSocketToWifiNetwork(context, socket);
            // Port 0 takes a free local port, which is the source port of every probe and so where
            // devices reply.
            socket.bind(new InetSocketAddress(0));
            socket.setBroadcast(true);
            socket.setSoTimeout(RECEIVE_TIMEOUT_MS);
            // A lock failure is only logged, and discovery continues without it.
            acquireMulticastLock(context);

            LogUtils.i(TAG, "started broadcast=" + subnetBroadcast + " port=" + DISCOVERY_PORT);

            sendProbeOnce();
            // Each later probe reposts itself after sending, so the chain runs on the worker until
            // it is stopped.
            workerHandler.postDelayed(this::scheduleSendProbe, SEND_INTERVAL_MS);
            // Receives on a thread of its own, so the worker stays free for the probe every second.
            new Thread(this::receiveLoop, "lan-udp-receive").start();
        } catch (Exception e) {
            LogUtils.e(TAG, "start fail: " + e.getMessage(), e);
            synchronized (this) {
                // A worker that a later start or stop replaced, whose socket was closed under it,
                // leaves the newer session and its listener alone.
                if (Thread.currentThread() == workerThread) {
                    // Posts onError and then, through stopInternal, onStopped to the same
                    // listener, in that order.
                    notifyError("UDP 发现启动失败: " + e.getMessage());
                    stopInternal(true);
                }
            }
        }
    }

    /**
     * 将 socket 绑定到 WiFi 网络，确保 UDP 走 Wi-Fi 而非 4G。
     */
    private void bindSocketToWifiNetwork(Context context, DatagramSocket socket) {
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

    private boolean tryBindNetwork(ConnectivityManager cm, Network network, DatagramSocket socket, String label) {
        if (network == null) {
            return false;
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            try {
                network.bindSocket(socket);
                LogUtils.i(TAG, "socket 已绑定 WiFi Network (" + label + ")");
                return true;
            } catch (IOException e) {
                LogUtils.w(TAG, "bindSocket fail (" + label + "): " + e.getMessage());
            }
        }
        return false;
    }

    private void scheduleSendProbe() {
        // Ends the chain once stopped or once the socket is gone.
        if (!running || socket == null || socket.isClosed()) {
            return;
        }
        sendProbeOnce();
        workerHandler.postDelayed(this::scheduleSendProbe, SEND_INTERVAL_MS);
    }

    /**
     * Sends to the subnet address and, when it differs, to GLOBAL_BROADCAST as well; a failure on
     * the first skips the second, and every failure is only logged.
     */
    private void sendProbeOnce() {
        if (socket == null || socket.isClosed()) {
            return;
        }
        try {
            sendProbeTo(subnetBroadcast);
            if (!GLOBAL_BROADCAST.equals(subnetBroadcast)) {
                sendProbeTo(GLOBAL_BROADCAST);
            }
        } catch (Exception e) {
            LogUtils.w(TAG, "send probe fail: " + e.getMessage());
        }
    }

    private void sendProbeTo(String broadcastAddr) throws Exception {
        // Resolved again for each probe, on the worker thread.
        InetAddress addr = InetAddress.getByName(broadcastAddr);
        DatagramPacket packet = new DatagramPacket(PROBE_BYTES, PROBE_BYTES.length, addr, DISCOVERY_PORT);
        socket.send(packet);
    }

    private void receiveLoop() {
        byte[] buf = new byte[RECV_BUF_SIZE];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        // Re-reads the socket field on each pass, so the loop ends once stopInternal nulls it.
        while (running && socket != null && !socket.isClosed()) {
            try {
                // Restores the full capacity, because each receive shrinks the packet length to
                // the size of the last datagram.
                packet.setLength(buf.length);
                socket.receive(packet);
                InetAddress from = packet.getAddress();
                if (from == null) {
                    continue;
                }
                String ip = from.getHostAddress();
                // Rejects text containing a colon, which drops IPv6 senders, as well as 127.x and
                // 0.x senders.
                if (!isValidReplyHost(ip)) {
                    continue;
                }
                int port = packet.getPort();
                LogUtils.i(TAG, "收到应答 " + ip + ":" + port);
                notifyDeviceFound(ip, port);
            } catch (SocketTimeoutException e) {
                // 无应答继续
            } catch (Exception e) {
                if (!running) {
                    break;
                }
                String msg = e.getMessage() != null ? e.getMessage() : e.toString();
                // A closed socket is recognised only by its message text and ends the loop; other
                // errors are logged and receiving goes on.
                if (msg.contains("closed") || msg.contains("Closed")) {
                    break;
                }
                LogUtils.w(TAG, "receive fail: " + msg);
            }
        }
        LogUtils.i(TAG, "receive loop exit");
    }

    private boolean isValidReplyHost(String ip) {
        if (ip == null || ip.isEmpty()) {
            return false;
        }
        if (ip.contains(":")) {
            return false;
        }
        return !ip.startsWith("127.") && !ip.startsWith("0.");
    }

    /**
     * Releases any earlier lock first, so one lock at most is held; with reference counting on,
     * this single acquire is matched by the single release in releaseMulticastLock.
     */
    private void acquireMulticastLock(Context context) {
        try {
            if (context == null) {
                return;
            }
            releaseMulticastLock();
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                multicastLock = wm.createMulticastLock("plc_lan_udp_discovery");
                multicastLock.setReferenceCounted(true);
                multicastLock.acquire();
            }
        } catch (Exception e) {
            LogUtils.w(TAG, "MulticastLock fail: " + e.getMessage());
            multicastLock = null;
        }
    }

    private void releaseMulticastLock() {
        try {
            // isHeld keeps release from being called on a lock that is not held.
            if (multicastLock != null && multicastLock.isHeld()) {
                multicastLock.release();
            }
        } catch (Exception ignored) {
        }
        multicastLock = null;
    }

    private void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception ignored) {
        }
        socket = null;
    }

    private void notifyDeviceFound(final String ip, final int port) {
        // Reads the listener at post time; a stop clears it, so replies received afterwards are
        // not passed on.
        final DiscoveryListener l = listener;
        if (l == null) {
            return;
        }
        mainHandler.post(() -> l.onDeviceFound(ip, port));
    }

    private void notifyError(final String msg) {
        final DiscoveryListener l = listener;
        if (l == null) {
            return;
        }
        mainHandler.post(() -> l.onError(msg));
    }
}
