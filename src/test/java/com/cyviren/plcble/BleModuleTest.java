package com.cyviren.plcble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;

import com.alibaba.fastjson.JSONObject;
import com.cyviren.plcble.peripheral.BlePeripheral;

import examples.UniAppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleModuleTest {

    private static final String PLC = "AA:BB:CC:DD:EE:01";

    private UniAppHost host;

    @Before
    public void setUp() throws Exception {
        shadowOf(BlePeripheral.adapter()).setEnabled(true);
        host = new UniAppHost(RuntimeEnvironment.getApplication());
    }

    private JSONObject call(String method, String options) throws Exception {
        host.call("plc-ble", method, options);
        return host.lastReply();
    }

    private List<JSONObject> events(String name) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject line : host.log) {
            if ("onBleEvent".equals(line.get("event"))) {
                JSONObject detail = line.getJSONObject("data").getJSONObject("detail");
                if (name.equals(detail.getString("event"))) {
                    found.add(detail);
                }
            }
        }
        return found;
    }

    private BlePeripheral connected() throws Exception {
        BlePeripheral plc = new BlePeripheral(PLC, "PLC-A01", -60, true, true);
        call("initialize", "{}");
        call("connect", "{\"deviceId\":\"" + PLC + "\"}");
        host.advance(200);
        return plc;
    }

    private BluetoothGatt link() {
        List<BluetoothGatt> gatts = shadowOf(BlePeripheral.adapter().getRemoteDevice(PLC)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    @Test
    public void initializeReportsBluetoothState() throws Exception {
        JSONObject r = call("initialize", "{}");
        assertEquals("initialized", r.getString("message"));
        assertTrue(r.getJSONObject("data").getBooleanValue("bluetoothEnabled"));
        shadowOf(BlePeripheral.adapter()).setEnabled(false);
        assertFalse(call("initialize", "{}").getJSONObject("data").getBooleanValue("bluetoothEnabled"));
    }

    @Test
    public void initializeFailsWithoutContextOrAdapter() throws Exception {
        List<Object> replies = new ArrayList<>();
        new BleModule().initialize(null, replies::add);
        assertEquals(1000, ((JSONObject) replies.get(0)).getIntValue("code"));

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(1001, call("initialize", "{}").getIntValue("code"));
    }

    @Test
    public void scanReportsNamedAdvertisersOnly() throws Exception {
        new BlePeripheral(PLC, "PLC-A01", -58, true, true);
        new BlePeripheral("AA:BB:CC:DD:EE:03", null, -64, true, true);
        call("initialize", "{}");
        assertEquals("scanning", call("startScan", "{}").getString("message"));
        new BlePeripheral("AA:BB:CC:DD:EE:02", "PLC-B07", -71, true, true);
        host.idle();

        List<JSONObject> found = events("deviceFound");
        assertEquals(2, found.size());
        JSONObject first = found.get(0);
        assertEquals(PLC, first.getString("deviceId"));
        assertEquals("PLC-A01", first.getString("name"));
        assertEquals("PLC-A01", first.getString("localName"));
        assertEquals(-58, first.getIntValue("RSSI"));
        assertEquals("AA:BB:CC:DD:EE:02", found.get(1).getString("deviceId"));
    }

    @Test
    public void scanWithBluetoothOffGivesErrorEvent() throws Exception {
        call("initialize", "{}");
        shadowOf(BlePeripheral.adapter()).setEnabled(false);
        call("startScan", "{}");
        assertEquals(1, events("error").size());
    }

    @Test
    public void stopScanEndsDeviceFound() throws Exception {
        call("initialize", "{}");
        call("startScan", "{}");
        assertEquals("stopped", call("stopScan", "{}").getString("message"));
        new BlePeripheral(PLC, "PLC-A01", -58, true, true);
        host.idle();
        assertTrue(events("deviceFound").isEmpty());
    }

    @Test
    public void callsBeforeInitializeGive1000() throws Exception {
        for (String method : Arrays.asList("startScan", "stopScan", "connect", "sendData",
                "getConnectionStatus", "disconnect")) {
            assertEquals(method, 1000, call(method, "{}").getIntValue("code"));
        }
    }

    @Test
    public void connectReplyCarriesIdsThenConnectedEvent() throws Exception {
        connected();
        JSONObject data = host.lastReply().getJSONObject("data");
        assertEquals(PLC, data.getString("deviceId"));
        assertEquals(BleGattClient.SERVICE_UUID, data.getString("serviceId"));
        assertEquals(BleGattClient.NOTIFY_UUID, data.getString("notifyCharacteristicId"));
        assertEquals(BleGattClient.WRITE_UUID, data.getString("writeCharacteristicId"));
        assertEquals(PLC, events("connected").get(0).getString("deviceId"));
        assertTrue(shadowOf(link()).isConnected());
    }

    @Test
    public void connectFailuresGive20030() throws Exception {
        call("initialize", "{}");
        assertEquals(20030, call("connect", "{}").getIntValue("code"));
        assertEquals(20030, call("connect", "{\"deviceId\":\"\"}").getIntValue("code"));
        assertEquals(20030, call("connect", "{\"deviceId\":\"not-an-address\"}").getIntValue("code"));

        new BlePeripheral(PLC, "PLC-A01", -60, false, true);
        call("connect", "{\"deviceId\":\"" + PLC + "\"}");
        host.advance(200);
        assertEquals(20030, host.lastReply().getIntValue("code"));
        assertTrue(host.lastReply().getString("message").contains("FFE0"));
    }

    @Test
    public void connectTimesOutAfter15Seconds() throws Exception {
        new BlePeripheral(PLC, "PLC-A01", -60, true, false);
        call("initialize", "{}");
        host.call("plc-ble", "connect", "{\"deviceId\":\"" + PLC + "\"}");
        host.advance(14_900);
        assertEquals("initialized", host.lastReply().getString("message"));
        host.advance(100);
        assertEquals(20030, host.lastReply().getIntValue("code"));
        assertTrue(shadowOf(link()).isClosed());
    }

    @Test
    public void sendDataWritesChunksOfMtuMinus3() throws Exception {
        BlePeripheral plc = connected();
        byte[] payload = new byte[500];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) i;
        }
        JSONObject r = call("sendData", "{\"data\":\"" + BleGattClient.toBase64(payload) + "\"}");
        assertEquals("written", r.getString("message"));
        List<byte[]> chunks = plc.written();
        assertEquals(3, chunks.size());
        assertEquals(244, chunks.get(0).length);
        assertEquals(244, chunks.get(1).length);
        assertEquals(12, chunks.get(2).length);
        assertEquals((byte) 244, chunks.get(1)[0]);
    }

    @Test
    public void chunksAre20BytesWithoutMtuExchange() throws Exception {
        BlePeripheral plc = new BlePeripheral(PLC, "PLC-A01", -60, true, true);
        plc.setMaxMtu(23);
        call("initialize", "{}");
        call("connect", "{\"deviceId\":\"" + PLC + "\"}");
        host.advance(200);
        call("sendData", "{\"data\":\"" + BleGattClient.toBase64(new byte[45]) + "\"}");
        assertEquals(Arrays.asList(20, 20, 5), Arrays.asList(plc.written().get(0).length,
                plc.written().get(1).length, plc.written().get(2).length));
    }

    @Test
    public void sendDataRejectsEmptyBadOrUnlinked() throws Exception {
        call("initialize", "{}");
        assertEquals(20040, call("sendData", "{\"data\":\"AQID\"}").getIntValue("code"));
        connected();
        assertEquals(20040, call("sendData", "{}").getIntValue("code"));
        assertEquals(20040, call("sendData", "{\"data\":\"\"}").getIntValue("code"));
        assertEquals(20040, call("sendData", "{\"data\":\"@@@\"}").getIntValue("code"));
    }

    @Test
    public void linkDroppedDuringWriteGives20040AndDisconnectedEvent() throws Exception {
        BlePeripheral plc = connected();
        plc.answerWrites(false);
        host.call("plc-ble", "sendData", "{\"data\":\"AQID\"}");
        plc.drop();
        host.idle();
        assertEquals(20040, host.lastReply().getIntValue("code"));
        JSONObject gone = events("disconnected").get(0);
        assertEquals(PLC, gone.getString("deviceId"));
        assertFalse(gone.getBooleanValue("connected"));
        assertFalse(call("getConnectionStatus", "{}").getJSONObject("data").getBooleanValue("connected"));
    }

    @Test
    public void sendWhileAnotherIsWritingFailsAndLeavesItAlone() throws Exception {
        BlePeripheral plc = connected();
        plc.answerWrites(false);
        host.call("plc-ble", "sendData", "{\"data\":\"" + BleGattClient.toBase64(new byte[500]) + "\"}");
        assertEquals(20040, call("sendData", "{\"data\":\"AQID\"}").getIntValue("code"));
        assertEquals(1, plc.written().size());
    }

    @Test
    public void lateDisconnectOfTheOldLinkLeavesAReconnectAlone() throws Exception {
        connected();
        BluetoothGatt old = link();
        host.call("plc-ble", "connect", "{\"deviceId\":\"" + PLC + "\"}");
        shadowOf(old).getGattCallback().onConnectionStateChange(old, 0, BluetoothGatt.STATE_DISCONNECTED);
        host.advance(200);
        assertEquals(PLC, host.lastReply().getJSONObject("data").getString("deviceId"));
        assertEquals(2, events("connected").size());
    }

    @Test
    public void secondConnectBeforeTheFirstStartsOpensOneLink() throws Exception {
        new BlePeripheral(PLC, "PLC-A01", -60, true, true);
        BleGattClient client = new BleGattClient(RuntimeEnvironment.getApplication());
        client.initialize();
        List<String> results = new ArrayList<>();
        for (String name : Arrays.asList("first", "second")) {
            client.connect(PLC, new BleGattClient.ResultCallback() {
                @Override
                public void onSuccess() {
                    results.add(name + " ok");
                }

                @Override
                public void onFailure(String message) {
                    results.add(name + " failed");
                }
            });
        }
        host.advance(200);
        assertEquals("second ok", results.get(results.size() - 1));
        assertEquals(1, shadowOf(BlePeripheral.adapter().getRemoteDevice(PLC)).getBluetoothGatts().size());
    }

    @Test
    public void notificationsReachJsAsData() throws Exception {
        BlePeripheral plc = connected();
        plc.notifyCentral(new byte[] {1, 3, 2, 0, 1});
        host.idle();
        JSONObject data = events("data").get(0);
        assertEquals(5, data.getIntValue("length"));
        assertArrayEquals(new byte[] {1, 3, 2, 0, 1}, BleGattClient.fromBase64(data.getString("data")));
    }

    @Test
    public void connectionStatusFollowsTheLink() throws Exception {
        connected();
        JSONObject status = call("getConnectionStatus", "{}").getJSONObject("data");
        assertTrue(status.getBooleanValue("connected"));
        assertEquals(PLC, status.getString("deviceId"));
    }

    @Test
    public void disconnectClosesLinkWithoutEvent() throws Exception {
        connected();
        assertEquals("disconnected", call("disconnect", "{}").getString("message"));
        assertTrue(shadowOf(link()).isClosed());
        assertTrue(events("disconnected").isEmpty());
        assertFalse(call("getConnectionStatus", "{}").getJSONObject("data").getBooleanValue("connected"));
    }

    @Test
    public void disconnectWhileConnectingAnswersTheConnect() throws Exception {
        new BlePeripheral(PLC, "PLC-A01", -60, true, true);
        call("initialize", "{}");
        host.call("plc-ble", "connect", "{\"deviceId\":\"" + PLC + "\"}");
        call("disconnect", "{}");
        host.advance(15_000);
        assertTrue(host.log.stream().anyMatch(line -> "plc-ble.connect".equals(line.get("reply"))
                && line.getJSONObject("data").getIntValue("code") == 20030));
    }

    @Test
    public void destroyStopsScanAndClosesLink() throws Exception {
        connected();
        call("startScan", "{}");
        BluetoothAdapter adapter = BlePeripheral.adapter();
        assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        host.destroy();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertTrue(shadowOf(link()).isClosed());
    }
}
