/*
 * Drives a BLE link to a peripheral that exposes data, factory, session and optional OTAP control
 * characteristics. During service discovery the characteristics are found by UUID and cached,
 * their write types are set, and a 100-byte MTU is requested. The characteristics are reported as
 * complete only when data, factory and session are all present. After that, a queued setup
 * sequence enables indications and reads the factory value. Outgoing payloads share one buffer:
 * the first chunk is enqueued at send time and onCharacteristicWrite enqueues the rest, so only
 * one buffered send is in flight at a time. Incoming reads and indications are routed to the
 * manager, MCPP and OTA callbacks, and a disconnect clears the cached characteristics and the
 * pending buffer.
 */
package com.zalmefen.wellevex.blehelperlibrary.generic;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.zalmefen.wellevex.blehelperlibrary.BLEConstants;
import com.zalmefen.wellevex.blehelperlibrary.blemanager.BleManager;
import com.zalmefen.wellevex.blehelperlibrary.blemanager.MpidStyleBLEManagerCallbacks;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.ReadData;
import com.zalmefen.wellevex.blehelperlibrary.ota.nxp.NXPOTABleCallbacks;
import com.zalmefen.wellevex.blehelperlibrary.ota.nxp.OtapController;
import com.zalmefen.wellevex.blehelperlibrary.utils.ParserUtils;
import com.zalmefen.wellevex.mpidlibrary.utils.ILogger;

import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class GenericHwidBleManager extends BleManager<MpidStyleBLEManagerCallbacks> implements SharedBleManager {

    private static final String TAG = "GenericHwidBleManager";

    private final static int MAX_PACKET_SIZE = 50; // maximum number of bytes in BLE packet

    /**
     * Cached during discovery and null until then and after a disconnect; a method that finds its
     * characteristic null returns early or logs and returns.
     */
    private BluetoothGattCharacteristic mDataCharacteristic, mFactoryCharacteristic, mSessionCharacteristic, mOTAPControl;
    /**
     * Read only by getConfiguredWriteType, so by default write_characteristic writes without
     * response.
     */
    private boolean mShouldWriteWithResponse = false;

    /**
     * Must be set before an OTAP control indication arrives, because onCharacteristicIndicated
     * calls it without a null check.
     */
    private NXPOTABleCallbacks mNXPOTACallbacks;

    /**
     * Data of the write currently in progress, and the characteristic it goes to. Cleared when its
     * last chunk is written or the device disconnects; while it is set, further sends are skipped.
     */
    private byte[] mOutgoingBuffer;
    /**
     * A completed write sends the next chunk only when its characteristic is this one; a completed
     * write on any other characteristic clears the buffer instead.
     */
    private BluetoothGattCharacteristic mOutgoingCharacteristic;
    /**
     * Index of the first byte not yet enqueued; when it equals the buffer length, the next write
     * callback ends the transfer.
     */
    private int mBufferOffset;

    public GenericHwidBleManager(Context context) {
        super(context);
    }

    public void setNXPOTACallbacks(NXPOTABleCallbacks callbacks) {
        mNXPOTACallbacks = callbacks;
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return mGattCallback;
    }

    @Override
    protected boolean shouldAutoConnect() {
        // If you want to connect to the device using autoConnect flag = true, return true here.
        // This should be used with caution. Read the BluetoothGatt#connectGatt(...) documentation.
        return super.shouldAutoConnect();
    }

    /**
     * BluetoothGatt callbacks for connection/disconnection, service discovery, receiving indication, etc
     */
    private final BleManagerGattCallback mGattCallback = new BleManagerGattCallback() {

        @Override
        protected Deque<Request> initGatt(final BluetoothGatt gatt) {
            // The requests run in deque order from the head.
            final LinkedList<Request> requests = new LinkedList<>();
            requests.add(Request.newReadRequest(mFactoryCharacteristic));
            requests.add(Request.newEnableIndicationsRequest(mDataCharacteristic));
            requests.add(Request.newEnableIndicationsRequest(mOTAPControl));
            // push adds to the head, so enabling session indications comes before the factory read
            // and the data and OTAP indication requests, which add appends in that order.
            requests.push(Request.newEnableIndicationsRequest(mSessionCharacteristic));
            return requests;
        }

        @Override
        protected void onDeviceReady() {
            // isMpidAvailable was set in isRequiredServiceSupported, so a device without all three
            // required characteristics is reported here as a non-MPID peripheral.
            super.onDeviceReady();
            if (!isMpidEnabled()) {
                mMcppBLECallbacks.DidConnectToNonMpidPeripheralCallback();
            }
        }

        @Override
        public boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            // Holds the PROPERTY_WRITE bit of the last session characteristic found and is used
            // only in the summary log.
            boolean sessionWriteRequest = false;
            final List<BluetoothGattService> services = gatt.getServices();
            // Every characteristic of every service is checked; if a UUID appears in more than one
            // service, the last match overwrites the cached field.
            for (BluetoothGattService service : services) {
                final List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    ILogger.d(TAG, "isRequiredServiceSupported: Found Char, " + characteristic.getUuid().toString());
                    if (characteristic.getUuid().equals(BLEConstants.UUID_DATA_CHAR)) {
                        mDataCharacteristic = characteristic;
                        ILogger.i(TAG, "isRequiredServiceSupported: Found Data Characteristic!");
                        final int properties = mDataCharacteristic.getProperties();
                        final boolean writeRequest = (properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;
                        final boolean writeCommand = (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0;
                        ILogger.i(TAG, "isRequiredServiceSupported: mDataCharacteristic: writeRequest " +
                                writeRequest + ", writeCommand " + writeCommand);
                        // If both write properties are set, the second setWriteType wins. For
                        // example, properties with WRITE and WRITE_NO_RESPONSE leave the write
                        // type as NO_RESPONSE. With neither property set, the write type is left
                        // as it was.
                        if (writeRequest)
                            mDataCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        if (writeCommand)
                            mDataCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    } else if (characteristic.getUuid().equals(BLEConstants.MFG_CHAR_UUID)) {
                        ILogger.i(TAG, "isRequiredServiceSupported: Found Factory Characteristic!");
                        mFactoryCharacteristic = characteristic;
                    } else if (characteristic.getUuid().equals(BLEConstants.SESSION_CHAR_UUID)) {
                        ILogger.i(TAG, "isRequiredServiceSupported: Found Session Characteristic!");
                        mSessionCharacteristic = characteristic;
                        final int properties = characteristic.getProperties();
                        sessionWriteRequest = (properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;
                        final boolean writeCommand = (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0;
                        if (sessionWriteRequest)
                            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        ILogger.i(TAG, "isRequiredServiceSupported: mSessionCharacteristic: writeRequest " +
                                sessionWriteRequest + ", writeCommand " + writeCommand);
                    }
                    else if (characteristic.getUuid().equals(BLEConstants.UUID_NXP_OTAP_CONTROL)) {
                        ILogger.i(TAG, "isRequiredServiceSupported: Found OTAP Control Characteristic!");
                        mOTAPControl = characteristic;
                    } else {
                        // Any characteristic that matches none of the four UUIDs is passed on,
                        // including those of standard services.
                        mMcppBLECallbacks.DidDiscoverUnknownCharacteristicCallback(characteristic.getUuid().toString());
                    }
                }
            }

            ILogger.i(TAG, String.format("datChar / factory / session / write Request (%s / %s / %s / %s)",
                    mDataCharacteristic != null ? "true" : "false",
                    mFactoryCharacteristic != null ? "true" : "false",
                    mSessionCharacteristic != null ? "true" : "false",
                    !sessionWriteRequest ? "false" : "true"));

            // The MTU is requested whether or not the required characteristics were found.
            requestMtu(100);

            // The OTAP control characteristic is optional, so a device without it still counts as
            // available.
            isMpidAvailable = mDataCharacteristic != null && mFactoryCharacteristic != null && mSessionCharacteristic != null;
            return isMpidAvailable;
        }

        @Override
        protected void onDeviceDisconnected() {
            // Device disconnected. Release the characteristics.
            mDataCharacteristic = null;
            mFactoryCharacteristic = null;
            mSessionCharacteristic = null;
            mOTAPControl = null;
            mOutgoingBuffer = null;
            // The OTA controller singleton is told about every disconnect, whether or not an OTA
            // update was running.
            OtapController.getInstance().DidDisconnect();
        }

        @Override
        protected void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // A read of the data characteristic is only logged. The factory read queued in
            // initGatt delivers its value through onFactoryKeyReceived. Reads of any other
            // characteristic go to the unknown-characteristic callback.
            if (characteristic == mDataCharacteristic) {
                ILogger.i(TAG, "onCharacteristicRead: mDataCharacteristic: " + characteristic.getUuid().toString());

            } else if (characteristic == mDataCharacteristic) {
                ILogger.i(TAG, "onCharacteristicRead: mDataCharacteristic: " + characteristic.getUuid().toString());
                ILogger.i(TAG, "onCharacteristicRead: mDataCharacteristic (Value): " + ParserUtils.parse(characteristic));
                mCallbacks.onUartDataReceived(gatt.getDevice(), characteristic.getValue());
            } else if (characteristic == mFactoryCharacteristic) {
                ILogger.i(TAG, "onCharacteristicRead: mFactoryCharacteristic: " + characteristic.getUuid().toString());
                ILogger.i(TAG, "onCharacteristicRead: mFactoryCharacteristic (Value): " + ParserUtils.parse(characteristic));
                mCallbacks.onFactoryKeyReceived(characteristic.getValue());
            } else {
                ILogger.i(TAG, "onCharacteristicRead: UNRECOGNIZED: " + characteristic.getUuid().toString());
                ILogger.i(TAG, "onCharacteristicRead: UNRECOGNIZED (Value): " + ParserUtils.parse(characteristic));
                mMcppBLECallbacks.DidReadValueFromUnknownCharacteristicCallback(characteristic.getUuid().toString(), new ReadData(characteristic.getValue()));
            }
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt,
                                          final BluetoothGattCharacteristic characteristic) {
            // The rest of the outgoing buffer goes out in MAX_PACKET_SIZE chunks on its own
            // characteristic. Clearing the buffer after that, or on any other write, is what lets
            // the next send_uart_data or send_session_data_uart go out.
            final byte[] buffer = mOutgoingBuffer;
            if (buffer != null && characteristic == mOutgoingCharacteristic && mBufferOffset < buffer.length) {
                // For example, with a 120-byte buffer and the offset at 50, this enqueues bytes
                // 50..99 and sets the offset to 100. The next callback enqueues 100..119 and sets
                // it to 120. The callback after that finds nothing left and falls through to clear
                // the buffer.
                final int length = Math.min(buffer.length - mBufferOffset, MAX_PACKET_SIZE);
                // Continuation chunks use the characteristic's own write type, which discovery
                // set.
                enqueue(Request.newWriteRequest(characteristic, buffer, mBufferOffset, length, characteristic.getWriteType()));
                mBufferOffset += length;
                return;
            }
            mOutgoingBuffer = null;
            // This compares UUID strings ignoring case, unlike the UUID object comparisons in
            // onCharacteristicNotified.
            if (characteristic.getUuid().toString().equalsIgnoreCase(BLEConstants.PRIMARY_CHAR_UUID_DATA_KEY)) {
                ILogger.i(TAG, "onCharacteristicWrite: Data");
                mCallbacks.onUartDataSent(gatt.getDevice(), characteristic.getValue());
            } else if (characteristic.getUuid().toString().equalsIgnoreCase(BLEConstants.PRIMARY_CHAR_UUID_FACTORY_KEY)) {
                ILogger.i(TAG, "onCharacteristicWrite: Factory");
            }
        }

        @Override
        public void onCharacteristicNotified(final BluetoothGatt gatt,
                                             final BluetoothGattCharacteristic characteristic) {
            ILogger.i(TAG, "onCharacteristicNotified: " + characteristic.getUuid().toString());
            // Notifications on the data and factory characteristics are only logged. Only the
            // other characteristics forward their values.
            if (characteristic.getUuid().equals(BLEConstants.UUID_DATA_CHAR)) {
                ILogger.i(TAG, "onCharacteristicNotified: Data");
            } else if (characteristic.getUuid().equals(BLEConstants.MFG_CHAR_UUID)) {
                ILogger.i(TAG, "onCharacteristicNotified: Factory");
            } else {
                mMcppBLECallbacks.DidReadValueFromUnknownCharacteristicCallback(characteristic.getUuid().toString(),
                        new ReadData(characteristic.getValue()));
            }
        }

        @Override
        public void onCharacteristicIndicated(final BluetoothGatt gatt,
                                              final BluetoothGattCharacteristic characteristic) {
            ILogger.i(TAG, "onCharacteristicIndicated: " + characteristic.getUuid().toString());
            if (characteristic.getUuid().toString().equalsIgnoreCase(BLEConstants.PRIMARY_CHAR_UUID_DATA_KEY)) {
                ILogger.i(TAG, "onCharacteristicIndicated: Data");
                // When handleDataMessages is false, data indications are logged but not delivered.
                // Indications stay enabled on the device.
                if (handleDataMessages) {
                    mCallbacks.onUartDataReceived(gatt.getDevice(), characteristic.getValue());
                }
            } else if (characteristic.getUuid().toString().equalsIgnoreCase(BLEConstants.PRIMARY_CHAR_UUID_FACTORY_KEY)) {
                ILogger.i(TAG, "onCharacteristicIndicated: Factory");
            } else if (BLEConstants.PRIMARY_CHAR_UUID_OTAP_COMMAND_KEY.equals(characteristic.getUuid().toString())) {
                ILogger.i(TAG, "onCharacteristicIndicated: mOTAP Control: " + characteristic.getUuid().toString());
                ILogger.i(TAG, "onCharacteristicIndicated: mOTAP Control (Value): " + ParserUtils.parse(characteristic));
                mNXPOTACallbacks.onOtapControlReceived(characteristic.getValue());
            }
        }
    };

    /**
     * Writes one byte, 1 or 0, straight to the data characteristic through writeCharacteristic. It
     * bypasses the outgoing buffer, so it neither waits for nor blocks a chunked send.
     */
    public void send(final boolean value) {
        if (mDataCharacteristic == null)
            return;

        mDataCharacteristic.setValue(new byte[]{(byte) (value ? 1 : 0)});
        ILogger.w(TAG, "Turning LED " + (value ? "ON" : "OFF") + "...");
        writeCharacteristic(mDataCharacteristic);
    }

    /**
     * Gates delivery of data indications in onCharacteristicIndicated. The indication enable and
     * disable methods below do not change it.
     */
    boolean handleDataMessages = true;

    @Override
    public void send_uart_data(byte[] data) {
        ILogger.i(TAG, "send_uart_data: " + ParserUtils.parse(data));
        // A null data characteristic, for example before discovery or after a disconnect, is
        // logged and the data dropped inside send_uart_data_general.
        send_uart_data_general(mDataCharacteristic, data);
    }

    @Override
    public void send_session_data_uart(byte[] data) {
        if (mSessionCharacteristic == null)
            return;
        ILogger.i(TAG, "send_session_data_uart: " + ParserUtils.parse(data));

        // Unlike send_uart_data_general, a busy buffer drops the data without a log line. The
        // payload is always chunked, even when the session characteristic allows write requests.
        if (mOutgoingBuffer == null) {
            mBufferOffset = 0;
            mOutgoingBuffer = data;
            mOutgoingCharacteristic = mSessionCharacteristic;

            // Only the first MAX_PACKET_SIZE bytes are enqueued here. For example, 80 bytes sends
            // 0..49 and mBufferOffset ends at 50; onCharacteristicWrite sends 50..79.
            final int length_to_send = Math.min(data.length, MAX_PACKET_SIZE);

            mBufferOffset += length_to_send;

            // This request gives no write type, so the characteristic's current write type is not
            // passed explicitly here, unlike the continuation chunks.
            enqueue(Request.newWriteRequest(mSessionCharacteristic, data, 0, length_to_send));


        }
    }

    public void disableDataMessages() {
        ILogger.d(TAG, "Disable Data Char Indications");
        // Enqueued like any other request, so it runs after the requests already in the queue. It
        // does not change handleDataMessages.
        enqueue(Request.newDisableIndicationsRequest(mDataCharacteristic));
    }

    public void enableDataMessages() {
        ILogger.d(TAG, "Enable Data Char Indications");
        enqueue(Request.newEnableIndicationsRequest(mDataCharacteristic));
    }

    public void setMaxRetryOnConnectFailure(int retryAttempts) {
        // Sets the retry count kept by the BleManager base class.
        mConnectionMaxRetries = retryAttempts;
    }

    public BluetoothGattService getService(final String serviceUUID) {
        // Returns null when there is no GATT connection or no matching service. A malformed UUID
        // string makes UUID.fromString throw IllegalArgumentException.
        return mBluetoothGatt == null ? null : mBluetoothGatt.getService(UUID.fromString(serviceUUID));
    }

    @Override
    public void read_characteristic(String uuid) {
        BluetoothGattCharacteristic ch = findCharacteristic(uuid);
        if (ch == null) {
            ILogger.e(TAG, String.format("read_characteristic: Unable to find characteristic with uuid '%s'", uuid));
            return;
        }

        // The read result arrives later in onCharacteristicRead and is routed by which
        // characteristic it came from.
        enqueue(Request.newReadRequest(ch));
    }

    @Override
    public void write_characteristic(byte[] data, String uuid) {
        BluetoothGattCharacteristic ch= findCharacteristic(uuid);
        if (ch == null) {
            ILogger.e(TAG, String.format("write_characteristic: Unable to find characteristic with uuid '%s'", uuid));
            return;
        }
        // The whole array goes in one request, with no chunking and no use of the outgoing buffer.
        // The write type comes from setWriteWithResponse, not from the characteristic's
        // properties.
        enqueue(Request.newWriteRequest(ch, data, getConfiguredWriteType()));
    }

    @Override
    public boolean isMpidEnabled() {
        // Reflects the most recent service discovery.
        return isMpidAvailable;
    }

    public void setWriteWithResponse(boolean shouldWriteWithResponse) {
        mShouldWriteWithResponse = shouldWriteWithResponse;
    }

    /**
     * Returns true once the write is enqueued, not once it completes, and false when there is no
     * connection, service or characteristic. The data goes in one request outside the outgoing
     * buffer.
     */
    public boolean writeData(String service, String characteristic, int type, byte[] data) {
        if (mBluetoothGatt == null)
            return false;

        final BluetoothGattService s = getService(service);
        if (s == null) {
            return false;
        }

        final BluetoothGattCharacteristic c = s.getCharacteristic(UUID.fromString(characteristic));
        if (c == null) {
            return false;
        }

        final int charaProp = c.getProperties();
        final int writeType;

        // For example, type WRITE_NO_RESPONSE on a characteristic without
        // PROPERTY_WRITE_NO_RESPONSE falls back to a default write. Any type other than the two
        // checked here, including READ or NOTIFY, also writes with the default type.
        if(RequestType.WRITE_WITH_AUTHEN == type) {
            writeType = (charaProp & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) > 0
                    ? BluetoothGattCharacteristic.WRITE_TYPE_SIGNED
                    : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        } else if(RequestType.WRITE_NO_RESPONSE == type) {
            writeType = (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0
                    ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                        : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        } else {
            writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        }
        enqueue(Request.newWriteRequest(c, data, 0, data.length, writeType));
        return true;
    }

    @Override
    public void enable_data_notifications(boolean en) {
        // This does the same as enableDataMessages or disableDataMessages, chosen by the flag,
        // without their log lines.
        if (en) {
            enqueue(Request.newEnableIndicationsRequest(mDataCharacteristic));
        } else {
            enqueue(Request.newDisableIndicationsRequest(mDataCharacteristic));
        }
    }

    private int getConfiguredWriteType() {
        // The false default maps to WRITE_TYPE_NO_RESPONSE.
        return mShouldWriteWithResponse
                ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
    }

    public void send_uart_data_general(BluetoothGattCharacteristic characteristic, byte[] data) {
        ILogger.i(TAG, "send_uart_data_general: data_length: " + data.length + ",  data: " + ParserUtils.parse(data));
        if (characteristic == null) {
            ILogger.i(TAG, "send_uart_data_general: characteristic is NULL");
            return;
        }
        ILogger.i(TAG, String.format("send_uart_data_general: characteristic: %s", characteristic.getUuid().toString()));
        // Only one outgoing buffer at a time. While a write is pending, new data is logged and
        // dropped, not queued. The buffer is cleared in onCharacteristicWrite or on disconnect.
        if (mOutgoingBuffer == null) {
            mBufferOffset = 0;
            // The caller's array itself is kept, and later chunks are read from it. Changing it
            // before the last chunk is written changes what is sent.
            mOutgoingBuffer = data;
            mOutgoingCharacteristic = characteristic;

            final int data_length = mOutgoingBuffer.length;
            ILogger.i(TAG, String.format("send_uart_data_general: data_length: %s,  characteristic: %s", String.valueOf(data_length), characteristic.getUuid().toString()));

            final boolean writeRequest = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;
            // Without PROPERTY_WRITE, the payload goes in MAX_PACKET_SIZE chunks. For example, 120
            // bytes sends bytes 0..49 here and leaves mBufferOffset at 50; onCharacteristicWrite
            // sends the rest. With PROPERTY_WRITE, all 120 bytes go in one request and the offset
            // becomes 120.
            if (!writeRequest) {
                final int length_to_send = Math.min(data.length, MAX_PACKET_SIZE);

                mBufferOffset += length_to_send;

                enqueue(Request.newWriteRequest(characteristic, data, 0, length_to_send, characteristic.getWriteType()));
            } else {
                // Setting the offset to the full length means the next write callback finds
                // nothing left, clears the buffer and reports the data as sent.
                mBufferOffset = data.length;
                enqueue(Request.newWriteRequest(characteristic, data, 0, data.length, characteristic.getWriteType()));
            }

        } else {
            ILogger.i(TAG, "send_uart_data_general: mOutgoingBuffer is NOT NULL");
        }
    }

    /**
     * Integer codes for the type argument of writeData. In this class only WRITE_NO_RESPONSE and
     * WRITE_WITH_AUTHEN change the chosen write type.
     */
    public interface RequestType {
        int READ = 0;
        int WRITE = 1;
        int NOTIFY = 2;
        int INDICATE = 3;
        int WRITE_NO_RESPONSE = 4;
        int WRITE_WITH_AUTHEN = 5;
        int DISABLE_NOTIFY_INDICATE = 6;
    }


}
