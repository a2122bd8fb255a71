/*
 * Drives a GATT link to a peripheral that has TX, RX, factory and session characteristics, on top
 * of the request-queue BleManager base. Discovery in isRequiredServiceSupported records these
 * characteristics by UUID and decides whether the link is usable; it also sets isMpidAvailable,
 * which controls which setup requests initGatt queues. Outgoing TX and session data is split into
 * 20-byte writes. The send method enqueues the first chunk, and each write completion in
 * onCharacteristicWrite enqueues the next until the buffer is done. The characteristic fields and
 * the single in-flight buffer are shared by the public methods and the GATT callbacks, and
 * disconnection clears them.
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
import com.zalmefen.wellevex.blehelperlibrary.utils.ParserUtils;
import com.zalmefen.wellevex.mpidlibrary.utils.ILogger;

import java.util.Deque;
import java.util.LinkedList;

/**
 * Provide generic BLE interface functions.
 */
public class GenericNordicBleManager extends BleManager<MpidStyleBLEManagerCallbacks> implements SharedBleManager {

    private final static String TAG = GenericNordicBleManager.class.getSimpleName();
    /**
     * isRequiredServiceSupported fills these from the discovered services, and
     * onDeviceDisconnected sets them back to null. Until discovery has run, each one is null.
     */
    private BluetoothGattCharacteristic mSessionCharacteristic, mFactoryCharacteristic, mTXCharacteristic, mRXCharacteristic;
    /**
     * mOutgoingBuffer is the one buffer in flight for both TX and session sends, and
     * mOutgoingCharacteristic the one it goes to. mBufferOffset is the index past the last chunk
     * already enqueued, not the last chunk acknowledged.
     */
    private byte[] mOutgoingBuffer;
    private BluetoothGattCharacteristic mOutgoingCharacteristic;
    private int mBufferOffset;
    /**
     * The chunk size for TX and session writes is fixed and not tied to mRequestMTU. A 45-byte
     * buffer goes out as writes of 20, 20 and 5 bytes.
     */
    private final static int MAX_PACKET_SIZE = 20;
    /**
     * getConfiguredWriteType reads this flag. False selects write without response and true
     * selects a write request.
     */
    private boolean mShouldWriteWithResponse = false;
    /**
     * initGatt requests this MTU, and only when isMpidAvailable is true.
     */
    private int mRequestMTU = 100;

    /**
     * getGattCallback hands this object to the base class. Its methods run on GATT events and read
     * and write this manager's fields.
     */
    private final BleManagerGattCallback mGattCallback = new BleManagerGattCallback() {
		/**
		 * This method is called after services discovery process. This is the place to set notifications/Indications callbacks,
		 * write initial data to characteristics, etc.
		 */

		@Override
		protected Deque <Request> initGatt(final BluetoothGatt gatt) {
            final LinkedList <Request> requests = new LinkedList <>();
            requests.add(Request.newEnableNotificationsRequest(mRXCharacteristic));
            if (isMpidAvailable) {
                requests.add(Request.newMtuRequest(mRequestMTU));
                requests.add(Request.newReadRequest(mFactoryCharacteristic));
                // add appends but push inserts at the head. So when isMpidAvailable is true the
                // order is session indications, RX notifications, MTU request, then factory read.
                // Otherwise only RX notifications are queued.
                requests.push(Request.newEnableIndicationsRequest(mSessionCharacteristic));
            }
            return requests;
		}

        @Override
        protected void onDeviceReady() {
            // The base implementation runs first. After it, when isMpidAvailable is false, the
            // MCPP callbacks get DidConnectToNonMpidPeripheralCallback.
            super.onDeviceReady();
            if (!isMpidEnabled()) {
                mMcppBLECallbacks.DidConnectToNonMpidPeripheralCallback();
            }
        }

        @Override
		public boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            boolean writeRequest = false;
            boolean writeCommand = false;

            // Walks every characteristic of every service. A later characteristic with the same
            // UUID overwrites the field set by an earlier one, and each unmatched UUID is reported
            // to the MCPP callbacks.
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    ILogger.d(TAG, "isRequiredServiceSupported: Found Char, " + characteristic.getUuid().toString());

                    if (characteristic.getUuid().equals(BLEConstants.TX_CHAR_UUID))
                    {
                        ILogger.i(TAG, "isRequiredServiceSupported: Found TX Characteristic!");
                        mTXCharacteristic = characteristic;

                        // PROPERTIES
                        final int txProperties = mTXCharacteristic.getProperties();
                        // These flags come from the TX characteristic only and decide the return
                        // value. TX chunks pass the write type from getConfiguredWriteType when TX
                        // supports write without response.
                        writeRequest = (txProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;
                        writeCommand = (txProperties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0;
                        // Only the write-request property sets TX's write type here. A TX that
                        // supports only write without response keeps the type it already had.
                        if (writeRequest)
                            mTXCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    }
                    else if (characteristic.getUuid().equals(BLEConstants.RX_CHAR_UUID))
                    {
                        ILogger.i(TAG, "isRequiredServiceSupported: Found RX Characteristic!");
                        mRXCharacteristic = characteristic;
                    }
                    else if (characteristic.getUuid().equals(BLEConstants.MFG_CHAR_UUID))
                    {
                        ILogger.i(TAG, "isRequiredServiceSupported: Found Factory Characteristic!");
                        mFactoryCharacteristic = characteristic;
                    }
                    else if (characteristic.getUuid().equals(BLEConstants.SESSION_CHAR_UUID))
                    {
                        ILogger.i(TAG, "isRequiredServiceSupported: Found Session Characteristic!");
                        mSessionCharacteristic = characteristic;
                        
                        // PROPERTIES
                        final int properties = mSessionCharacteristic.getProperties();

                        final boolean sessionWriteRequest = (properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;
                        final boolean sessionWriteCommand = (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0;

                        //Use write request when available.
                        if(sessionWriteRequest)
                            mSessionCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                        //A write command, when available, takes precedence.
                        if(sessionWriteCommand)
                            mSessionCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    }
                    else
                    {
                        mMcppBLECallbacks.DidDiscoverUnknownCharacteristicCallback(characteristic.getUuid().toString());
                    }
                }
            }

            // isMpidAvailable needs all four characteristics, but the return value needs only TX
            // and RX plus a writable TX. A peripheral without factory or session characteristics
            // therefore still passes, with isMpidAvailable false.
            isMpidAvailable = mSessionCharacteristic != null && mFactoryCharacteristic != null && mTXCharacteristic != null && mRXCharacteristic != null;
            ILogger.d(TAG, "isRequiredServiceSupported: isMpidAvailable = " + isMpidEnabled());

            return mTXCharacteristic != null && mRXCharacteristic != null && (writeRequest || writeCommand);
        }

		@Override
		protected void onDeviceDisconnected() {
            // clear references to the characteristics and the send in flight
            mTXCharacteristic = null;
            mRXCharacteristic = null;
            mFactoryCharacteristic = null;
            mSessionCharacteristic = null;
            // Clearing the buffer lets the next send start. mBufferOffset and
            // mOutgoingCharacteristic stay as they are because both send methods reset them before
            // use.
            mOutgoingBuffer = null;
		}

        @Override
        protected void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Matching is by object identity against the stored fields. Factory values go to
            // onFactoryKeyReceived and reads of RX are dropped. Any other read goes to the MCPP
            // unknown-characteristic callback together with its value.
            if (characteristic == mFactoryCharacteristic) {

                ILogger.i(TAG, "onCharacteristicRead: mFactoryCharacteristic: " + characteristic.getUuid().toString());
                ILogger.i(TAG, "onCharacteristicRead: mFactoryCharacteristic (Value): " + ParserUtils.parse(characteristic));

                mCallbacks.onFactoryKeyReceived(characteristic.getValue());
            } else if (characteristic != mRXCharacteristic) {
                mMcppBLECallbacks.DidReadValueFromUnknownCharacteristicCallback(characteristic.getUuid().toString(),
                                                                                new ReadData(characteristic.getValue()));
            }

        }

		/**
		 * Called when a write has completed; sends the next chunk of the outgoing buffer, if any.
		 */
		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            ILogger.i(TAG, "[uart_profile] onCharacteristicWrite: " + characteristic.getUuid().toString());
            // Only a write to the characteristic that carries the outgoing buffer moves it on. A
            // write from write_characteristic while no buffer is in flight, or to another
            // characteristic, leaves it alone.
            if (mOutgoingBuffer == null || characteristic != mOutgoingCharacteristic) {
                return;
            }

            // Example with a 45-byte buffer: the send method enqueued bytes 0 to 19 and set the
            // offset to 20. The first completion enqueues bytes 20 to 39 (offset 40), and the
            // second enqueues bytes 40 to 44 (offset 45). The third sees the offset equal to the
            // length, so it reports onUartDataSent and frees the buffer. An empty buffer sends one
            // zero-length write and finishes on its first completion.
            if (characteristic.getUuid().equals(BLEConstants.TX_CHAR_UUID)) {
                ILogger.i(TAG, "onCharacteristicWrite: TX_CHAR_KEY");
                final byte[] buffer = mOutgoingBuffer;
                if (mBufferOffset == buffer.length) {
                    //This packet is complete.
                    ILogger.d(TAG, "[uart_profile] buffer sent: " + ParserUtils.parse(buffer));
                    mCallbacks.onUartDataSent(gatt.getDevice(), buffer);
                    mOutgoingBuffer = null;
                } else {
                    //Increment the amount sent and prepare the next chunk.
                    final int length = Math.min(buffer.length - mBufferOffset, MAX_PACKET_SIZE);
                    // TX chunks use the configured write type when TX supports write without
                    // response, else a write request. Session chunks below use the
                    // characteristic's own write type set during discovery.
                    enqueue(Request.newWriteRequest(characteristic, buffer, mBufferOffset, length, getConfiguredWriteType(characteristic)));
                    mBufferOffset += length;
                }

            } else if(characteristic.getUuid().equals(BLEConstants.SESSION_CHAR_UUID)){
                    // The stepping and the completion report match the TX branch; only the write
                    // type differs.
                    ILogger.i(TAG, "onCharacteristicWrite: SESSION_CHAR_KEY");
                    final byte[] buffer = mOutgoingBuffer;
                    if (mBufferOffset == buffer.length) {
                        //This packet is complete.
                        ILogger.d(TAG, "[uart_profile] buffer sent: " + ParserUtils.parse(buffer));
                        mCallbacks.onUartDataSent(gatt.getDevice(), buffer);
                        mOutgoingBuffer = null;
                    } else {
                        //Increment the amount sent and prepare the next chunk.
                        final int length = Math.min(buffer.length - mBufferOffset, MAX_PACKET_SIZE);
                        enqueue(Request.newWriteRequest(characteristic, buffer, mBufferOffset, length));
                        mBufferOffset += length;
                    }

            }
		}

		@Override
		public void onCharacteristicNotified(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            ILogger.i(TAG, "onCharacteristicNotified: " + characteristic.getUuid().toString());
            ILogger.i(TAG, "\"" + ParserUtils.parse(characteristic.getValue()) + "\" received");
            // Every notification or indication reaches onUartDataReceived, whatever its UUID. The
            // checks below only log, except that any UUID other than TX, RX or factory, the
            // session characteristic included, is also reported to
            // DidReadValueFromUnknownCharacteristicCallback.
            mCallbacks.onUartDataReceived(gatt.getDevice(), characteristic.getValue());

            if(characteristic.getUuid().equals(BLEConstants.TX_CHAR_UUID))
                ILogger.i(TAG, "onCharacteristicNotified: TX_CHAR_UUID");
            else if(characteristic.getUuid().equals(BLEConstants.RX_CHAR_UUID))
                ILogger.i(TAG, "onCharacteristicNotified: RX_CHAR_UUID");
            else if(characteristic.getUuid().equals(BLEConstants.MFG_CHAR_UUID))
                ILogger.i(TAG, "onCharacteristicNotified: MFG_CHAR_UUID");
            else {
                mMcppBLECallbacks.DidReadValueFromUnknownCharacteristicCallback(characteristic.getUuid().toString(),
                        new ReadData(characteristic.getValue()));
            }

		}
    };

    public GenericNordicBleManager(final Context context) {
		super(context);
	}

	@Override
	protected BleManagerGattCallback getGattCallback() {
		return mGattCallback;
	}

	/**
	 * Sets whether the device should be automatically connected to the device once it's discovered.
	 *
	 * @return true to automatically connect to the device, false to manually handle re-connection to device.
	 */
    @Override
	protected boolean shouldAutoConnect() {
		return super.shouldAutoConnect();
	}

    //call this method before calling connect();
    public void setRequestMTU(final int maxMTU) {
        // Only initGatt reads this value, so a change made after initGatt has run does not affect
        // the current link.
        this.mRequestMTU = maxMTU;
    }

	@Override
    public void send_uart_data (final byte[] data) {
        ILogger.i(TAG, "send_uart_data: " + ParserUtils.parse(data));
        // Before discovery or after a disconnect, mTXCharacteristic is null.
        // send_uart_data_general then drops the data and only logs.
        send_uart_data_general(this.mTXCharacteristic, data);
    }

    @Override
    public void read_characteristic(final String a_characteristic_uuid) {
        // An unknown UUID is only logged. Nothing is queued and the caller gets no signal.
        BluetoothGattCharacteristic characteristic = findCharacteristic(a_characteristic_uuid);
        if (characteristic == null) {
            ILogger.e(TAG, String.format("read_characteristic: Unable to find characteristic with uuid '%s'", a_characteristic_uuid));
            return;
        }

        enqueue(Request.newReadRequest(characteristic));
    }

    @Override
    public void write_characteristic(final byte[] data, final String a_characteristic_uuid) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(a_characteristic_uuid);
        if (characteristic == null) {
            ILogger.e(TAG, String.format("write_characteristic: Unable to find characteristic with uuid '%s'", a_characteristic_uuid));
            return;
        }

        // The whole array goes out as one request: it is not chunked and not tracked as the
        // outgoing buffer. The write type comes from mShouldWriteWithResponse alone, not from the
        // characteristic's properties.
        enqueue(Request.newWriteRequest(characteristic, data, getConfiguredWriteType()));
    }

    @Override
    public void enable_data_notifications(final boolean a_is_notify_on) {
        // Toggles RX only. The session indications that initGatt enabled are left as they are.
        if (a_is_notify_on)
            enqueue(Request.newEnableNotificationsRequest(mRXCharacteristic));
        else
            enqueue(Request.newDisableNotificationsRequest(mRXCharacteristic));
    }

    @Override
    public boolean isMpidEnabled() { return isMpidAvailable; }

    public void setWriteWithResponse(boolean isResponseRequired){
        // Affects TX chunks only when TX supports write without response, and affects every
        // write_characteristic request. Session writes ignore this flag.
        mShouldWriteWithResponse = isResponseRequired;
    }

    public void send_uart_data_general(final BluetoothGattCharacteristic characteristic, final byte[] data) {
        ILogger.i(TAG, "send_uart_data_general: data_length: " + data.length + ",  data: " + ParserUtils.parse(data));

        if(characteristic == null) {
            ILogger.i(TAG, "send_uart_data_general: characteristic is NULL");
            return;
        } else 
            ILogger.i(TAG, String.format("send_uart_data_general: characteristic: %s", characteristic.getUuid().toString()));

        // While a buffer is in flight, new data is dropped with a log line, not queued. The caller
        // must wait for onUartDataSent before sending again. The array is kept by reference, so
        // changing it before the last chunk is written changes what gets sent.
        if(mOutgoingBuffer == null) {

            mBufferOffset = 0;
            mOutgoingBuffer = data;
            mOutgoingCharacteristic = characteristic;

            int data_length = mOutgoingBuffer.length;

            ILogger.i(TAG, String.format("send_uart_data_general: data_length: %s,  characteristic: %s", String.valueOf(data_length), characteristic.getUuid().toString()));

            // Only the first chunk is enqueued here, and onCharacteristicWrite sends the rest. The
            // offset moves to the end of this chunk before the write completes: 20 for a 45-byte
            // array, 7 for a 7-byte one.
            final int length = Math.min(data.length, MAX_PACKET_SIZE);
            mBufferOffset += length;
            enqueue(Request.newWriteRequest(characteristic, data, 0, length, getConfiguredWriteType(characteristic)));
        }else {
            ILogger.i(TAG, "send_uart_data_general: mOutgoingBuffer is NOT NULL");
        }
    }

    @Override
    public void send_session_data_uart(final byte[] data) {
        // With no session characteristic the data is discarded without a log line. The same
        // happens below when a buffer is already in flight.
        if(mSessionCharacteristic == null) {
            return;
        }

        ILogger.i(TAG, "send_session_data_uart: " + ParserUtils.parse(data));

        final BluetoothGattCharacteristic characteristic = mSessionCharacteristic;
        if(mOutgoingBuffer == null) {
            mBufferOffset = 0;
            mOutgoingBuffer = data;
            mOutgoingCharacteristic = characteristic;

            final int length = Math.min(data.length, MAX_PACKET_SIZE);
            mBufferOffset += length;
            // No write type is passed, so the session characteristic's type from discovery
            // applies, as in the session branch of onCharacteristicWrite.
            enqueue(Request.newWriteRequest(characteristic, data, 0, length));
        }
    }


    /**
     * The configured write type where the characteristic takes write without response, else a
     * write request.
     */
    private int getConfiguredWriteType(final BluetoothGattCharacteristic characteristic) {
        // Example: a characteristic that supports write without response gets
        // WRITE_TYPE_NO_RESPONSE when mShouldWriteWithResponse is false, and WRITE_TYPE_DEFAULT
        // when it is true. A characteristic without that property always gets WRITE_TYPE_DEFAULT.
        return (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0
                ? getConfiguredWriteType() : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
    }

    private int getConfiguredWriteType(){
        return mShouldWriteWithResponse? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT: BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
    }

    public void setMaxRetryOnConnectFailure(final int max_failed_counts) {
        this.mConnectionMaxRetries = max_failed_counts;
    }
}
