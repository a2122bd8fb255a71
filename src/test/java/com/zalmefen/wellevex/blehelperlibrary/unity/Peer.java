/*
 * Stands in for a remote GATT device. Robolectric's gatt reports to this callback, which records
 * each event and then passes it on to the app's own callback. Writes are logged as text, joined
 * per characteristic for written(), and kept one by one in writes. hold() and respond() let a test
 * delay the app's write confirmations, and send() pushes a value change from the device to the
 * app. clear() empties the records between steps of a test.
 */
package com.zalmefen.wellevex.blehelperlibrary.unity;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The device's side of one GATT connection: it stands between Robolectric's gatt and the app's
 * callback, and records what the app asks of the device.
 */
public class Peer extends BluetoothGattCallback {
    /**
     * The standard Client Characteristic Configuration descriptor UUID, 0x2902, which the app
     * writes to turn on notifications or indications.
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothGatt gatt;
    private final BluetoothGattCallback app;
    /** "read U", "write U [bytes] type T", "descriptor U [bytes]", "mtu N", in order. */
    public final List<String> log = new ArrayList<>();
    /**
     * Bytes written to each characteristic, joined in arrival order; writes holds the same values
     * one entry at a time.
     */
    private final Map<UUID, ByteArrayOutputStream> written = new HashMap<>();
    public final List<byte[]> writes = new ArrayList<>();
    /** Write responses the device holds back, while it holds them. */
    private List<Runnable> held;

    public Peer(BluetoothGatt gatt, BluetoothGattCallback app) {
        this.gatt = gatt;
        this.app = app;
    }

    public static BluetoothGattService service(String uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    public static BluetoothGattCharacteristic characteristic(String uuid, int properties) {
        // Permissions are 0. Only characteristics that can notify or indicate get a CCCD, so the
        // app has a descriptor to write for those alone.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, 0));
        }
        return characteristic;
    }

    /** Everything the app wrote to the characteristic, joined. */
    public byte[] written(String uuid) {
        ByteArrayOutputStream bytes = written.get(UUID.fromString(uuid));
        // The result is never null: a characteristic that was never written gives an empty array,
        // which received() in MagicBulletTest reads as no frame.
        return bytes == null ? new byte[0] : bytes.toByteArray();
    }

    public void clear() {
        // held is left alone, so a hold stays in force across clear().
        log.clear();
        written.clear();
        writes.clear();
    }

    /** The device takes writes but answers none of them until respond(). */
    public void hold() {
        // A non-null list switches onCharacteristicWrite to queuing the app's callback instead of
        // calling it.
        held = new ArrayList<>();
    }

    public void respond() {
        List<Runnable> answers = held;
        // held is reset before the answers run, so a write the app makes from inside an answer is
        // answered at once rather than added to the list being walked. Answers run in the order
        // the writes came.
        held = null;
        answers.forEach(Runnable::run);
    }

    /** The device changes a value it notifies or indicates. */
    public void send(BluetoothGattCharacteristic characteristic, byte[] value) {
        // The value is set on the characteristic object the app holds, and the change callback
        // runs at once on the calling thread.
        characteristic.setValue(value);
        app.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        app.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        app.onServicesDiscovered(g, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        log.add("read " + characteristic.getUuid());
        app.onCharacteristicRead(g, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        // The write is recorded before the app hears of it, so a held write still shows in log,
        // written and writes.
        byte[] value = characteristic.getValue();
        log.add("write " + characteristic.getUuid() + " " + Arrays.toString(value) + " type " + characteristic.getWriteType());
        written.computeIfAbsent(characteristic.getUuid(), u -> new ByteArrayOutputStream()).write(value, 0, value.length);
        writes.add(value);
        if (held != null) {
            // The lambda keeps this write's characteristic and status for respond() to deliver
            // later.
            held.add(() -> app.onCharacteristicWrite(g, characteristic, status));
        } else {
            app.onCharacteristicWrite(g, characteristic, status);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        log.add("descriptor " + descriptor.getCharacteristic().getUuid() + " " + Arrays.toString(descriptor.getValue()));
        app.onDescriptorWrite(g, descriptor, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
        log.add("mtu " + mtu);
        app.onMtuChanged(g, mtu, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
        app.onReadRemoteRssi(g, rssi, status);
    }
}
