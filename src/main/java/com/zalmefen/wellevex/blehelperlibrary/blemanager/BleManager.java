/*
 * Owns one GATT client at a time and the rules for using it. connect opens the link, a failed
 * attempt before the link is up is retried up to mConnectionMaxRetries times, and an established
 * link is followed by service discovery. For a supported device requests then run strictly one
 * after another, requests from enqueue always ahead of the rest of the subclass's initGatt list,
 * whose end fires onDeviceReady; each GATT completion callback frees the queue for the next one.
 * Link, adapter and error events go to the E callbacks, RSSI readings and the final connect
 * failure to the McppBleCallbacks, and a dropped link clears every queue.
 */
package com.zalmefen.wellevex.blehelperlibrary.blemanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zalmefen.wellevex.blehelperlibrary.BLEConstants;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.McppBleCallbacks;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.McppBleErrorCode;
import com.zalmefen.wellevex.mpidlibrary.utils.ILogger;

import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.UUID;

/**
 * GATT connection manager both BLE managers extend. It connects (retrying failed attempts), runs
 * service discovery, then runs GATT requests one at a time, each when the one before has
 * completed, and reports link and adapter events to the callbacks.
 */
public abstract class BleManager<E extends BleManagerCallbacks> {
    private static final String TAG = "BleManager";

    /**
     * Read by the callbacks manager when a link drops: true starts a new scan instead of reporting
     * the disconnect.
     */
    public static boolean allowReconnection = false;

    protected final Context mContext;
    /**
     * Must be set through setGattCallbacks before connect or any adapter broadcast, since both
     * call it without a null check.
     */
    protected E mCallbacks;
    /**
     * Used for RSSI readings and the final connection failure; set through setMcppBleCallbacks.
     */
    protected McppBleCallbacks mMcppBLECallbacks;
    protected BluetoothGatt mBluetoothGatt;
    /**
     * Never written in this class; left to the managers that extend it.
     */
    protected boolean isMpidAvailable;
    /**
     * Retries allowed after a failed connection attempt; 0 unless a subclass sets it.
     */
    protected int mConnectionMaxRetries;

    private BluetoothDevice mDevice;
    /**
     * True only between a successful STATE_CONNECTED and the next disconnect or dispose; it
     * decides whether a disconnect counts as a dropped link or a failed attempt.
     */
    private boolean mConnected;
    /**
     * Set by disconnect, cleared by connect; while set, a drop is not reported as link loss and a
     * failed attempt is not retried.
     */
    private boolean mUserDisconnected;
    private int mConnectionAttempts;
    /** True from a supported service discovery until the link drops: requests may run. */
    private boolean mServicesReady;
    /**
     * True while a started request waits for its completion callback, so at most one request is
     * outstanding.
     */
    private boolean mOperationInProgress;
    /**
     * Requests from enqueue; they wait here through service discovery and are emptied only by
     * clearRequests.
     */
    private final Deque<Request> mTaskQueue = new LinkedList<>();
    /**
     * The initGatt list of the current discovery; null before discovery and once its last request
     * has run, the moment onDeviceReady fires.
     */
    private Deque<Request> mInitQueue;
    /**
     * UUIDs whose latest notification-type request was ENABLE_INDICATIONS; onCharacteristicChanged
     * uses it to tell indications from notifications.
     */
    private final Set<UUID> mIndicatedCharacteristics = new HashSet<>();

    private final BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as STATE_OFF; the turning-on and turning-off states match
            // neither branch and are ignored.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            if (state == BluetoothAdapter.STATE_ON) {
                mCallbacks.onBluetoothEnabled();
            } else if (state == BluetoothAdapter.STATE_OFF) {
                mCallbacks.onBluetoothDisabled();
            }
        }
    };

    public BleManager(final Context context) {
        mContext = context;
        // Stays registered for the manager's life; only dispose unregisters it.
        context.registerReceiver(mBluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public void setGattCallbacks(E callbacks) {
        mCallbacks = callbacks;
    }

    public void setMcppBleCallbacks(McppBleCallbacks mcppBleCallbacks) {
        mMcppBLECallbacks = mcppBleCallbacks;
    }

    protected abstract BleManagerGattCallback getGattCallback();

    /**
     * The autoConnect flag of BluetoothDevice#connectGatt.
     */
    protected boolean shouldAutoConnect() {
        return false;
    }

    public void connect(final BluetoothDevice device) {
        mDevice = device;
        mUserDisconnected = false;
        // Resetting the count gives each connect call its full set of retries.
        mConnectionAttempts = 0;
        mCallbacks.onDeviceConnecting(device);
        // The client is kept in mBluetoothGatt, where execute, disconnect, readRssiLevel and
        // dispose all find it.
        mBluetoothGatt = device.connectGatt(mContext, shouldAutoConnect(), getGattCallback());
    }

    public void disconnect() {
        // Set even when no link is up yet, so a pending attempt that then fails is reported as an
        // error rather than retried.
        mUserDisconnected = true;
        // Only a live link is asked to disconnect; the later STATE_DISCONNECTED callback does the
        // cleanup.
        if (mConnected && mBluetoothGatt != null) {
            mCallbacks.onDeviceDisconnecting(mDevice);
            mBluetoothGatt.disconnect();
        }
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isMpidAvailable() {
        return isMpidAvailable;
    }

    /**
     * The level arrives through McppBleCallbacks#DidReceiveRssiCallback.
     */
    public void readRssiLevel() {
        if (mBluetoothGatt != null) {
            // Not queued: the level comes back through onReadRemoteRssi, and a failed read reports
            // nothing.
            mBluetoothGatt.readRemoteRssi();
        }
    }

    /**
     * Stops listening to the adapter and releases the GATT client.
     */
    public void dispose() {
        try {
            // A second dispose makes unregisterReceiver throw IllegalArgumentException, which is
            // logged and ignored.
            mContext.unregisterReceiver(mBluetoothStateReceiver);
        } catch (IllegalArgumentException e) {
            ILogger.w(TAG, "dispose: receiver already unregistered");
        }
        if (mBluetoothGatt != null) {
            // dispose itself calls no callbacks; the connection state is reset directly below.
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mConnected = false;
        // Requests still pending are discarded here, not completed.
        clearRequests();
    }

    protected void enqueue(final Request request) {
        // Before services are ready the request only waits; it runs after the next supported
        // discovery, ahead of any initGatt request, unless a disconnect clears it first.
        mTaskQueue.add(request);
        nextRequest();
    }

    protected void requestMtu(final int mtu) {
        enqueue(Request.newMtuRequest(mtu));
    }

    /**
     * Looks the characteristic up in every service of the connected device; null when there is
     * none or no connection.
     */
    protected BluetoothGattCharacteristic findCharacteristic(final String uuid) {
        if (mBluetoothGatt == null) {
            return null;
        }
        // Parsed only when a client exists; a malformed string then throws
        // IllegalArgumentException.
        final UUID characteristicUuid = UUID.fromString(uuid);
        // Services are searched in the order getServices returns them and the first match wins, so
        // a UUID found in two services yields the first service's characteristic.
        for (BluetoothGattService service : mBluetoothGatt.getServices()) {
            final BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    /**
     * Writes the characteristic's current value with its own write type.
     */
    protected void writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
        // Value and write type are taken at enqueue time; execute sets them back on the
        // characteristic right before the write.
        enqueue(Request.newWriteRequest(characteristic, characteristic.getValue(), characteristic.getWriteType()));
    }

    /**
     * Runs the next request when none is in progress: those enqueued since discovery first, then
     * the initGatt queue, whose end makes the device ready. A request that cannot start, such as
     * one for a characteristic the device lacks, is skipped.
     */
    private void nextRequest() {
        // Stops while a request is outstanding or before a supported discovery; until then
        // requests wait in their queues.
        while (!mOperationInProgress && mServicesReady) {
            Request request = mTaskQueue.poll();
            // Example: task queue empty, init list [A, B]. A starts and the loop stops; A's
            // completion runs B; B's completion finds both empty, nulls the init list, fires
            // onDeviceReady once and returns. An empty initGatt list fires onDeviceReady at once,
            // while a null one never fires it.
            if (request == null && mInitQueue != null) {
                request = mInitQueue.poll();
                if (request == null) {
                    mInitQueue = null;
                    // Called through getGattCallback so a subclass's onDeviceReady runs; the loop
                    // then runs anything that enqueued, or returns.
                    getGattCallback().onDeviceReady();
                    continue;
                }
            }
            if (request == null) {
                return;
            }
            mOperationInProgress = true;
            // A false return means no completion callback will follow, so the flag is cleared at
            // once and the loop tries the next request instead of stalling.
            if (!execute(request)) {
                ILogger.w(TAG, "Request skipped: " + request.type);
                mOperationInProgress = false;
            }
        }
    }

    private void requestCompleted() {
        // Completion handlers call this whatever their status, so a failed read or write still
        // lets the next request run.
        mOperationInProgress = false;
        nextRequest();
    }

    private boolean execute(final Request request) {
        final BluetoothGatt gatt = mBluetoothGatt;
        final BluetoothGattCharacteristic characteristic = request.characteristic;
        // Without a client every request fails to start and is skipped.
        if (gatt == null) {
            return false;
        }
        // MTU requests carry no characteristic, so they are handled before the null check all
        // other types need.
        if (request.type == Request.Type.MTU) {
            return gatt.requestMtu(request.mtu);
        }
        if (characteristic == null) {
            return false;
        }
        switch (request.type) {
            case READ:
                return gatt.readCharacteristic(characteristic);
            case WRITE:
                // Each queued write sends the value and write type it was created with, even if
                // the characteristic changed meanwhile.
                characteristic.setValue(request.value);
                characteristic.setWriteType(request.writeType);
                return gatt.writeCharacteristic(characteristic);
            default:
                // ENABLE_INDICATIONS gives indicate and enable true and writes
                // ENABLE_INDICATION_VALUE; ENABLE_NOTIFICATIONS writes ENABLE_NOTIFICATION_VALUE;
                // both DISABLE types give enable false and write DISABLE_NOTIFICATION_VALUE.
                final boolean indicate = request.type == Request.Type.ENABLE_INDICATIONS;
                final boolean enable = indicate || request.type == Request.Type.ENABLE_NOTIFICATIONS;
                if (indicate) {
                    // The set changes before the descriptor check, so it is updated even when the
                    // request is then skipped.
                    mIndicatedCharacteristics.add(characteristic.getUuid());
                } else {
                    mIndicatedCharacteristics.remove(characteristic.getUuid());
                }
                final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BLEConstants.UUID_CLIENT_CONFIGURATION);
                // Without the client configuration descriptor the device cannot be told, so the
                // request is skipped.
                if (descriptor == null) {
                    return false;
                }
                // setCharacteristicNotification only turns local delivery on or off; the
                // descriptor write tells the device, and onDescriptorWrite completes the request.
                gatt.setCharacteristicNotification(characteristic, enable);
                descriptor.setValue(indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        : enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(descriptor);
        }
    }

    private void clearRequests() {
        // After this, enqueued requests wait again for the next supported service discovery.
        mServicesReady = false;
        mOperationInProgress = false;
        mTaskQueue.clear();
        mInitQueue = null;
        mIndicatedCharacteristics.clear();
    }

    /**
     * A GATT request, created through the factories and run by {@link #enqueue(Request)}.
     */
    protected static final class Request {
        enum Type {
            READ, WRITE, ENABLE_NOTIFICATIONS, DISABLE_NOTIFICATIONS, ENABLE_INDICATIONS, DISABLE_INDICATIONS, MTU
        }

        private final Type type;
        private final BluetoothGattCharacteristic characteristic;
        private final byte[] value;
        private final int writeType;
        private final int mtu;

        private Request(Type type, BluetoothGattCharacteristic characteristic, byte[] value, int writeType, int mtu) {
            this.type = type;
            this.characteristic = characteristic;
            this.value = value;
            this.writeType = writeType;
            this.mtu = mtu;
        }

        /**
         * Shared by the types that need only a characteristic: value null, write type 0, mtu 0.
         */
        private static Request of(Type type, BluetoothGattCharacteristic characteristic) {
            return new Request(type, characteristic, null, 0, 0);
        }

        public static Request newReadRequest(BluetoothGattCharacteristic characteristic) {
            return of(Type.READ, characteristic);
        }

        public static Request newWriteRequest(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
            return new Request(Type.WRITE, characteristic, value, writeType, 0);
        }

        /**
         * Writes value[offset, offset + length) with the characteristic's write type.
         */
        public static Request newWriteRequest(BluetoothGattCharacteristic characteristic, byte[] value, int offset, int length) {
            return newWriteRequest(characteristic, value, offset, length, characteristic.getWriteType());
        }

        public static Request newWriteRequest(BluetoothGattCharacteristic characteristic, byte[] value, int offset, int length, int writeType) {
            // copyOfRange pads past the end with zeros: a 10-byte value with offset 8 and length 4
            // gives value[8], value[9], 0, 0. A negative length throws IllegalArgumentException,
            // and an offset past the end throws ArrayIndexOutOfBoundsException.
            return newWriteRequest(characteristic, Arrays.copyOfRange(value, offset, offset + length), writeType);
        }

        public static Request newEnableNotificationsRequest(BluetoothGattCharacteristic characteristic) {
            return of(Type.ENABLE_NOTIFICATIONS, characteristic);
        }

        public static Request newDisableNotificationsRequest(BluetoothGattCharacteristic characteristic) {
            return of(Type.DISABLE_NOTIFICATIONS, characteristic);
        }

        public static Request newEnableIndicationsRequest(BluetoothGattCharacteristic characteristic) {
            return of(Type.ENABLE_INDICATIONS, characteristic);
        }

        public static Request newDisableIndicationsRequest(BluetoothGattCharacteristic characteristic) {
            return of(Type.DISABLE_INDICATIONS, characteristic);
        }

        public static Request newMtuRequest(int mtu) {
            // Has no characteristic; execute sends it with requestMtu, and onMtuChanged completes
            // it.
            return new Request(Type.MTU, null, null, 0, mtu);
        }
    }

    /**
     * The GATT callback of a manager: it drives the connection and the request queue, and leaves
     * the device's services and values to the hooks the managers override.
     */
    protected abstract class BleManagerGattCallback extends BluetoothGattCallback {

        /**
         * The requests that set the device up once its services are known.
         */
        protected abstract Deque<Request> initGatt(BluetoothGatt gatt);

        /**
         * False makes onServicesDiscovered report the device as unsupported and disconnect.
         */
        protected abstract boolean isRequiredServiceSupported(BluetoothGatt gatt);

        /**
         * The link is down: release what belongs to the device.
         */
        protected abstract void onDeviceDisconnected();

        /**
         * Runs once the initGatt list is used up; an override that skips super leaves
         * onDeviceReady unreported.
         */
        protected void onDeviceReady() {
            mCallbacks.onDeviceReady(mDevice);
        }

        /**
         * Called only for a successful read; the queue moves on either way.
         */
        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        /**
         * Chosen for any UUID not in mIndicatedCharacteristics, including characteristics never
         * set up through the queue.
         */
        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            ILogger.d(TAG, "onConnectionStateChange: status " + status + ", state " + newState);
            // A STATE_CONNECTED report with a failure status matches neither branch and is
            // ignored.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                mConnected = true;
                mCallbacks.onDeviceConnected(mDevice);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // mConnected separates the drop of an established link from a failed connection
                // attempt.
                if (mConnected) {
                    mConnected = false;
                    // Pending requests are discarded before any callback runs, so requests
                    // enqueued from those callbacks wait for the next discovery.
                    clearRequests();
                    if (!mUserDisconnected) {
                        // A drop that disconnect did not ask for is reported as link loss first,
                        // then as a disconnect.
                        mCallbacks.onLinklossOccur(mDevice);
                    }
                    onDeviceDisconnected();
                    gatt.close();
                    mCallbacks.onDeviceDisconnected(mDevice);
                } else if (!mUserDisconnected && mConnectionAttempts < mConnectionMaxRetries) {
                    mConnectionAttempts++;
                    ILogger.w(TAG, "Connection attempt failed, retry " + mConnectionAttempts + "/" + mConnectionMaxRetries);
                    gatt.close();
                    // The retry passes this callback object, and the new client replaces the
                    // closed one in mBluetoothGatt.
                    mBluetoothGatt = mDevice.connectGatt(mContext, shouldAutoConnect(), this);
                } else {
                    gatt.close();
                    mCallbacks.onError(mDevice, "Failed to connect", status);
                    // Both callback sets are told, so mMcppBLECallbacks must be set by the time a
                    // connection can fail.
                    mMcppBLECallbacks.DidReceiveErrorCallback(McppBleErrorCode.FAILED_CONNECT_PERIPHERAL);
                }
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            // A failed discovery leaves the link up with no init list and no requests running.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onError(mDevice, "Service discovery failed", status);
                return;
            }
            if (isRequiredServiceSupported(gatt)) {
                mCallbacks.onServicesDiscovered(mDevice, false);
                // The init list is stored before mServicesReady is set, so the nextRequest below
                // sees it: requests already enqueued run first, then this list.
                mInitQueue = initGatt(gatt);
                mServicesReady = true;
                nextRequest();
            } else {
                mCallbacks.onDeviceNotSupported(mDevice);
                // disconnect sets mUserDisconnected, so this drop is not reported as link loss.
                disconnect();
            }
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onCharacteristicRead(gatt, characteristic);
            }
            // Completes the request whatever the status, keeping the queue moving.
            requestCompleted();
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onCharacteristicWrite(gatt, characteristic);
            }
            requestCompleted();
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            // Completes enable and disable requests, also on a failure status.
            requestCompleted();
        }

        @Override
        public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
            // Completes MTU requests; the negotiated value is not stored.
            requestCompleted();
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Unsolicited values leave the queue alone; routing is by UUID only, so same-UUID
            // characteristics in two services share it.
            if (mIndicatedCharacteristics.contains(characteristic.getUuid())) {
                onCharacteristicIndicated(gatt, characteristic);
            } else {
                onCharacteristicNotified(gatt, characteristic);
            }
        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only successful readings are passed on; RSSI reads run outside the request
                // queue.
                mMcppBLECallbacks.DidReceiveRssiCallback(rssi);
            }
        }
    }
}
