/*
 * Drives the TCP client and the UDP discovery manager against a live PLC stub and against loopback
 * sockets the tests open themselves, and records every listener callback as a short string in one
 * shared list. Each test starts an operation, pumps the main looper with await until the expected
 * string shows up, and then checks the order and content of that list. setUp requires the stub's
 * host in LAN_PLC_HOST, and tearDown stops both managers so no link or probe carries over into the
 * next test.
 */
package com.yourcompany.usblibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import examples.LanLibraryExample;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/** Runs inside stubs/lan-plc.sh, whose PLC echoes TCP on 502 and answers discovery on 5020. */
@RunWith(RobolectricTestRunner.class)
public class LanManagersTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both listeners append here and count streams over it; a copy-on-write list lets that
     * iteration run while a callback adds an entry.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final LanTcpClientManager tcp = new LanTcpClientManager();
    private final LanUdpDiscoveryManager udp = new LanUdpDiscoveryManager();
    private String plc;

    private final LanTcpClientManager.TcpListener tcpListener = new LanTcpClientManager.TcpListener() {
        @Override
        public void onConnected(String host, int port) {
            heard.add("connected " + host + ":" + port);
        }

        @Override
        public void onDataReceived(byte[] data, int length) {
            heard.add("data " + Arrays.toString(Arrays.copyOf(data, length)));
        }

        @Override
        public void onDisconnected(String reason) {
            heard.add("disconnected");
        }

        @Override
        public void onError(String msg) {
            heard.add("error " + msg);
        }
    };

    private final LanUdpDiscoveryManager.DiscoveryListener udpListener = new LanUdpDiscoveryManager.DiscoveryListener() {
        @Override
        public void onDeviceFound(String ip, int port) {
            heard.add("found " + ip + ":" + port);
        }

        @Override
        public void onStopped() {
            heard.add("stopped");
        }

        @Override
        public void onError(String msg) {
            heard.add("error " + msg);
        }
    };

    @Before
    public void setUp() {
        // Without this variable the tests abort in setUp, because the expected host in the connect
        // and discovery assertions comes from it.
        plc = System.getenv("LAN_PLC_HOST");
        assertNotNull("run the tests inside stubs/lan-plc.sh", plc);
    }

    @After
    public void tearDown() {
        // stopQuiet is used rather than stop, which keeps the teardown from adding entries such as
        // a disconnect to heard after a test's assertions have run.
        tcp.stopQuiet();
        udp.stop();
    }

    /** Lets the main looper run, in step with real time, until done or 5 s have passed. */
    private void await(BooleanSupplier done) throws InterruptedException {
        LanLibraryExample.pump(5000, done);
    }

    private long count(String prefix) {
        return heard.stream().filter(s -> s.startsWith(prefix)).count();
    }

    @Test
    public void tcpConnectsSendsEchoesAndStopsOnPort502() throws Exception {
        // Port 0 is passed, yet the assertion below expects the event to report port 502, so this
        // test pins that defaulting.
        tcp.connect(context, plc, 0, 2000, tcpListener);
        await(() -> count("connected") > 0);
        assertEquals("connected " + plc + ":502", heard.get(0));
        tcp.send(new byte[] {1, 3, 0, 0, 0, 10});
        await(() -> count("data") > 0);
        assertEquals("data [1, 3, 0, 0, 0, 10]", heard.get(1));
        // The second stop is deliberate. The test requires a repeated stop to produce no second
        // disconnect event.
        tcp.stop();
        tcp.stop();
        // The predicate is never true, so this pumps for the full 5 s, giving any late duplicate
        // disconnect time to arrive before the count is checked.
        await(() -> false);
        assertEquals(1, count("disconnected"));
    }

    @Test
    public void tcpPeerClosingReportsDisconnected() throws Exception {
        // The port is ephemeral and bound to loopback with a backlog of 1, so the test needs no
        // stub.
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            tcp.connect(context, "127.0.0.1", peer.getLocalPort(), 2000, tcpListener);
            peer.accept().close();
            await(() -> count("disconnected") > 0);
        }
        assertEquals(Arrays.asList("connected 127.0.0.1:" + heard.get(0).split(":")[1], "disconnected"), heard);
    }

    @Test
    public void tcpKeepsReadingWhileASendWaitsOnAnEchoingPeer() throws Exception {
        // 16 << 20 is 16,777,216 bytes, far larger than the 64 KiB socket buffers set below. The
        // echo fills both directions long before the send finishes, so the send only completes if
        // the client keeps reading during it.
        byte[] frame = new byte[16 << 20];
        AtomicLong echoed = new AtomicLong();
        try (ServerSocket server = new ServerSocket()) {
            server.setReceiveBufferSize(1 << 16);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            tcp.connect(context, "127.0.0.1", server.getLocalPort(), 2000, new LanTcpClientManager.TcpListener() {
                @Override
                public void onConnected(String host, int port) {
                }

                @Override
                public void onDataReceived(byte[] data, int length) {
                    echoed.addAndGet(length);
                }

                @Override
                public void onDisconnected(String reason) {
                }

                @Override
                public void onError(String msg) {
                }
            });
            Socket peer = server.accept();
            peer.setSendBufferSize(1 << 16);
            new Thread(() -> {
                byte[] buf = new byte[4096];
                try {
                    for (int n; (n = peer.getInputStream().read(buf)) > 0; ) {
                        peer.getOutputStream().write(buf, 0, n);
                    }
                } catch (IOException closed) {
                }
            }).start();
            await(tcp::isConnected);
            Thread sender = new Thread(() -> {
                try {
                    tcp.send(frame);
                } catch (IOException failed) {
                }
            });
            sender.start();
            // The join gives up after 10 s. If the sender is still alive, send and the reader have
            // stalled each other, and the test skips waiting for the echo.
            sender.join(10_000);
            boolean stuck = sender.isAlive();
            if (!stuck) {
                await(() -> echoed.get() == frame.length);
            }
            // Closing the peer ends the echo thread's blocking read through an IOException, which
            // also unblocks a stuck sender before the assertions run.
            peer.close();
            assertFalse("send and read stuck on each other", stuck);
        }
        assertEquals(frame.length, echoed.get());
    }

    @Test
    public void tcpRefusedConnectReportsErrorAndSendThrows() throws Exception {
        int closedPort;
        // The port is bound and then released at once, so nothing should be listening on it when
        // connect runs.
        try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = gone.getLocalPort();
        }
        tcp.connect(context, "127.0.0.1", closedPort, 2000, tcpListener);
        await(() -> count("error") > 0);
        // The refused connect must produce exactly one event, an error, and no connect or
        // disconnect.
        assertEquals(1, heard.size());
        assertTrue(heard.get(0).startsWith("error"));
        try {
            tcp.send(new byte[] {1});
            fail("send without a link");
        } catch (IOException expected) {
        }
    }

    @Test
    public void discoveryProbesDerivedBroadcastAndFindsPlc() throws Exception {
        // Only a local address is given and the target is null. The test expects the manager to
        // work out a broadcast target from that address, and expects the reply to come from the
        // stub on port 5020.
        udp.start(context, "10.77.0.1", null, udpListener);
        await(() -> count("found") > 0);
        assertEquals("found " + plc + ":5020", heard.get(0));
        udp.stop();
        await(() -> count("stopped") > 0);
        assertEquals(1, count("stopped"));
    }

    @Test
    public void discoveryWithoutUsableAddressReportsError() throws Exception {
        // The string is not an address, so discovery has nothing to probe from. Exactly one error
        // event is expected.
        udp.start(context, "no-address", null, udpListener);
        await(() -> !heard.isEmpty());
        assertEquals(1, heard.size());
        assertTrue(heard.get(0).startsWith("error"));
    }

    @Test
    public void discoveryProbesEverySecondAndIgnoresLoopbackReplies() throws Exception {
        List<byte[]> probes = new CopyOnWriteArrayList<>();
        // The responder takes the discovery port on loopback, records each probe it receives and
        // answers each with one byte. That way probes can be counted, and replies coming from a
        // loopback source can be checked.
        try (DatagramSocket responder = new DatagramSocket(new InetSocketAddress("127.0.0.1", 5020))) {
            Thread echo = new Thread(() -> {
                byte[] buf = new byte[16];
                try {
                    while (true) {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        responder.receive(p);
                        probes.add(Arrays.copyOf(p.getData(), p.getLength()));
                        responder.send(new DatagramPacket(new byte[] {1}, 1, p.getSocketAddress()));
                    }
                } catch (IOException closed) {
                }
            });
            echo.start();
            udp.start(context, null, "127.0.0.1", udpListener);
            // A 5 s pump that sees at least three probes matches the test's name, which says a
            // probe goes out about every second.
            await(() -> probes.size() >= 3);
        }
        assertTrue(probes.size() >= 3);
        assertArrayEquals(new byte[] {(byte) 0xFA, (byte) 0xFB, (byte) 0xFC, (byte) 0xFD}, probes.get(0));
        // The responder answered every probe, yet no entry for a 127.x address may appear, so the
        // manager has to drop replies from loopback.
        assertTrue(heard.stream().noneMatch(s -> s.startsWith("found 127.")));
    }
}
