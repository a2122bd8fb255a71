/*
 * Test fixture that builds a game activity with Bluetooth turned on and a UnityBridge set up as
 * the game sets it up, then acts as the remote device through Robolectric's Bluetooth shadows.
 * advertise feeds a scan result to the bridge's running scan; connect adds services to the GATT
 * client the bridge opened and installs a Peer as its callback; find looks a characteristic up
 * among the discovered services. The constructor resets static fields of BleManager, UnityBridge
 * and ILogger, so each instance starts from the same state. Calls must follow the game's order:
 * Scan, then advertise, then connect, because advertise reads the newest active scan and gatt
 * reads the device that advertise stored.
 */
package com.zalmefen.wellevex.blehelperlibrary.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.unity3d.player.UnityPlayerActivity;
import com.zalmefen.wellevex.blehelperlibrary.BLEConstants;
import com.zalmefen.wellevex.blehelperlibrary.blemanager.BleManager;
import com.zalmefen.wellevex.blehelperlibrary.utils.PublicKeys;
import com.zalmefen.wellevex.mpidlibrary.utils.ILogger;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The game and the air around it: the game's activity and UnityBridge, as the game creates them,
 * and devices that advertise and connect.
 */
public class Ble {
    public static final String APP_ID = "com.wellevex.hwaugmoto";
    public static final String SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String TX = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String RX = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String MFG = "6e400004-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String SESSION = "6e400005-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String OTHER = "0000aaaa-0000-1000-8000-00805f9b34fb";
    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final int KEY_ID = 7;

    /**
     * Sets both write bits, so the characteristic accepts writes with and without a response.
     */
    static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
    static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    static final int INDICATE = BluetoothGattCharacteristic.PROPERTY_INDICATE;

    public final Activity activity;
    public final BluetoothAdapter adapter;
    public final Events events = new Events();
    public final UnityBridge bridge;
    /**
     * Keyed by address, so advertising the same address again reuses one BluetoothDevice and its
     * list of GATT clients.
     */
    private final Map<String, BluetoothDevice> devices = new HashMap<>();

    public Ble(int deviceType) {
        BleManager.allowReconnection = false;
        UnityBridge.mMpidSessionStatus = null;
        UnityBridge.scanTimeout = 0;
        UnityBridge.isDfuMode = false;
        ILogger.enabled = true;
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // events is the listener the bridge is created with.
        bridge = new UnityBridge(activity, events, APP_ID);
        bridge.SetDeviceType(deviceType);
        // The default data, receive, factory and session characteristics; connectNxp replaces them
        // with its own UUIDs.
        bridge.SetMPIDCharacteristic(TX, RX, MFG, SESSION);
    }

    public ShadowBluetoothLeScanner.ScanParams lastScan() {
        List<ShadowBluetoothLeScanner.ScanParams> scans = shadowOf(adapter.getBluetoothLeScanner()).getActiveScans();
        // The newest active scan, or null when none is running; advertise then fails on it, so
        // bridge.Scan() must come first.
        return scans.isEmpty() ? null : scans.get(scans.size() - 1);
    }

    /** The device advertises its name and 128-bit service UUIDs to the running scan. */
    public void advertise(String address, String name, int rssi, String... serviceUuids) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // The length byte counts the type byte plus the name: "HW Test" gives 8, then type 0x09
        // (complete local name) and 7 name bytes.
        record.write(name.length() + 1);
        record.write(0x09);
        record.writeBytes(name.getBytes());
        if (serviceUuids.length > 0) {
            // One structure holds all UUIDs at 16 bytes each plus the type byte, so two UUIDs give
            // 33, followed by type 0x07 (complete list of 128-bit UUIDs).
            record.write(16 * serviceUuids.length + 1);
            record.write(0x07);
            for (String uuid : serviceUuids) {
                UUID u = UUID.fromString(uuid);
                // 128-bit UUIDs are sent little-endian, so the low 64 bits go first and each half
                // is written little-endian, which reverses all 16 bytes.
                record.writeBytes(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                        .putLong(u.getLeastSignificantBits()).putLong(u.getMostSignificantBits()).array());
            }
        }
        BluetoothDevice device = devices.computeIfAbsent(address, adapter::getRemoteDevice);
        shadowOf(device).setName(name);
        ScanCallback callback = lastScan().scanCallback();
        // The result goes straight to the callback of the newest scan, with the given RSSI and a
        // timestamp of 0.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), rssi, 0));
    }

    public BluetoothDevice device(String address) {
        return devices.get(address);
    }

    /** The newest GATT client the app opened to the device. */
    public BluetoothGatt gatt(String address) {
        List<BluetoothGatt> gatts = shadowOf(devices.get(address)).getBluetoothGatts();
        // The newest client, since each connection attempt adds one to the device's list.
        return gatts.get(gatts.size() - 1);
    }

    /** The game connects to the advertised device, which accepts the link with these services. */
    public Peer connect(String address, BluetoothGattService... services) {
        // The bridge opens a GATT client on the device that advertise stored, which gatt() below
        // reads.
        bridge.ConnectTo(address);
        BluetoothGatt gatt = gatt(address);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        for (BluetoothGattService service : services) {
            // These services become visible when the bridge runs service discovery.
            shadow.addDiscoverableService(service);
        }
        // Peer receives the bridge's callback and is installed in its place; the swap must come
        // before notifyConnection so that Peer gets the connection event.
        Peer peer = new Peer(gatt, shadow.getGattCallback());
        shadow.setGattCallback(peer);
        shadow.notifyConnection(address);
        return peer;
    }

    /**
     * Scans and connects to a Nordic device with the four MPID characteristics, whose factory
     * characteristic holds the token; the device's manufacturing key is registered first.
     */
    public Peer connectNordic(MpidDevice device, byte[] token) {
        // The manufacturing key is registered under KEY_ID before scanning.
        PublicKeys.SetPublicKey(KEY_ID, MpidDevice.raw(device.manufacturing));
        bridge.Scan();
        advertise(ADDRESS, "HW Test", -50);
        BluetoothGattCharacteristic mfg = Peer.characteristic(MFG, READ);
        // The token becomes the factory characteristic's value, for the app to read after
        // connecting.
        mfg.setValue(token);
        // Receive notifies, transmit is writable, and the session characteristic takes writes and
        // indications.
        return connect(ADDRESS, Peer.service(SERVICE, Peer.characteristic(TX, WRITE), Peer.characteristic(RX, NOTIFY),
                mfg, Peer.characteristic(SESSION, WRITE | INDICATE)));
    }

    /**
     * Scans and connects to an NXP device (data, factory and session characteristics, and the
     * OTAP service), whose factory characteristic holds the token.
     */
    public Peer connectNxp(MpidDevice device, byte[] token) {
        // The same UUID is given for transmit and receive, so one data characteristic carries both
        // directions.
        bridge.SetMPIDCharacteristic(BLEConstants.PRIMARY_CHAR_UUID_DATA_KEY, BLEConstants.PRIMARY_CHAR_UUID_DATA_KEY,
                BLEConstants.PRIMARY_CHAR_UUID_FACTORY_KEY, BLEConstants.PRIMARY_CHAR_UUID_SESSION_KEY);
        PublicKeys.SetPublicKey(KEY_ID, MpidDevice.raw(device.manufacturing));
        bridge.Scan();
        advertise(ADDRESS, "HWi Test", -45);
        return connectFoundNxp(token);
    }

    /**
     * The game connects to the NXP device that the scan found. Its data characteristic is written
     * without response, its OTAP control point with a request.
     */
    public Peer connectFoundNxp(byte[] token) {
        // The token goes into the factory characteristic before the services are attached.
        BluetoothGattCharacteristic factory = Peer.characteristic(BLEConstants.PRIMARY_CHAR_UUID_FACTORY_KEY, READ);
        factory.setValue(token);
        return connect(ADDRESS,
                Peer.service(BLEConstants.PRIMARY_BLE_SERVICE_UUID,
                        Peer.characteristic(BLEConstants.PRIMARY_CHAR_UUID_DATA_KEY, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | INDICATE),
                        factory, Peer.characteristic(BLEConstants.PRIMARY_CHAR_UUID_SESSION_KEY, WRITE | INDICATE)),
                Peer.service(BLEConstants.PRIMARY_CHAR_UUID_OTAP_SERVICE_KEY,
                        Peer.characteristic(BLEConstants.PRIMARY_CHAR_UUID_OTAP_COMMAND_KEY, BluetoothGattCharacteristic.PROPERTY_WRITE | INDICATE),
                        Peer.characteristic(BLEConstants.PRIMARY_CHAR_UUID_OTAP_DATA_KEY, WRITE)));
    }

    /** The characteristic of the connected device. */
    public static BluetoothGattCharacteristic find(Peer peer, String uuid) {
        // Searches every discovered service and returns the first match; null when none matches,
        // which is also the case before discovery has run.
        for (BluetoothGattService service : peer.gatt.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }
}
