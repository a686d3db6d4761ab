// Stand-in for a PLC's BLE peripheral (a device these machines lack), on Robolectric's Bluetooth shadows.
package com.cyviren.plcble.peripheral;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * A peripheral that advertises its name while a scan runs, accepts a GATT link, offers service
 * FFE0 with FFE1 (notify, with its CCC descriptor) and FFE2 (write, with response), keeps every
 * chunk written to FFE2, sends notifications on FFE1 once the CCC is enabled, and can drop the link.
 */
public final class BlePeripheral {

    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID OTHER_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String address;
    private final boolean acceptsLinks;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic notifyChar;
    private final BluetoothGattDescriptor ccc;
    private final List<byte[]> written = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback central;
    private boolean answerWrites = true;
    private int maxMtu = 517;

    /**
     * Starts advertising. name null sends no name; plcService false offers another service in
     * place of FFE0; acceptsLinks false never answers a connection attempt.
     */
    public BlePeripheral(String address, String name, int rssi, boolean plcService, boolean acceptsLinks) {
        this.address = address;
        this.acceptsLinks = acceptsLinks;
        service = new BluetoothGattService(plcService ? SERVICE : OTHER_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyChar = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        ccc = new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        notifyChar.addDescriptor(ccc);
        service.addCharacteristic(notifyChar);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));

        BluetoothAdapter adapter = adapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::onLinkRequested);
        ScanResult advert = new ScanResult(device, ScanRecord.parseFromBytes(advertisingData(name)),
                rssi, SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        shadowOf(scanner).addScanResult(advert);
        for (ScanCallback scan : shadowOf(scanner).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert);
        }
    }

    /** The phone's Bluetooth adapter, as the app gets it. */
    public static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    /** Each chunk the central wrote to FFE2, in order. */
    public List<byte[]> written() {
        return written;
    }

    /** The largest ATT MTU this peripheral agrees to; 23 keeps the default. */
    public void setMaxMtu(int mtu) {
        maxMtu = mtu;
    }

    /** false: writes reach the peripheral but their responses never come back. */
    public void answerWrites(boolean answer) {
        answerWrites = answer;
    }

    /** Sends bytes on FFE1; nothing goes out unless the central enabled the CCC. */
    public void notifyCentral(byte[] value) {
        if (gatt != null && Arrays.equals(ccc.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            central.onCharacteristicChanged(gatt, notifyChar, value);
        }
    }

    /** Drops the link from the peripheral's side. */
    public void drop() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    private void onLinkRequested(BluetoothGatt link) {
        if (!acceptsLinks) {
            return;
        }
        ShadowBluetoothGatt shadow = shadowOf(link);
        central = shadow.getGattCallback();
        shadow.setGattCallback(new Relay());
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifyChar);
        ccc.setValue(null);
        gatt = link;
        main.post(() -> shadow.notifyConnection(address));
    }

    private static byte[] advertisingData(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {2, 0x01, 0x06});
        if (name != null) {
            byte[] n = name.getBytes(StandardCharsets.UTF_8);
            out.write(n.length + 1);
            out.write(0x09);
            out.writeBytes(n);
        }
        return out.toByteArray();
    }

    /** Sits between the shadow GATT and the central's callback, to keep writes and hold answers. */
    private final class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                gatt = null;
            }
            central.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            central.onMtuChanged(g, Math.min(mtu, maxMtu), status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            central.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            central.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            written.add(c.getValue().clone());
            if (answerWrites) {
                central.onCharacteristicWrite(g, c, status);
            }
        }
    }
}
