/*
 * Builds and reads virtual-service byte messages. The first byte of each message is a
 * VirtualService id and the remaining bytes are that service's payload. Outgoing messages come
 * from prepareDataForService, which prefixes any service byte, or from the static UART builders,
 * which put a VSUartCmd byte after the UART id. processVirtualServiceData splits an incoming
 * message and dispatches on its id. The stored Context is used only to pass GENERAL payloads on to
 * GeneralServiceHelper.
 */
package com.zalmefen.wellevex.blehelperlibrary.magicbullet;

import android.content.Context;
import android.util.Log;

import com.zalmefen.wellevex.blehelperlibrary.utils.ParserUtils;
import com.zalmefen.wellevex.mpidlibrary.utils.ILogger;

import java.util.Arrays;

public class VirtualServiceHandler {
    private static final String TAG = VirtualServiceHandler.class.getSimpleName();

    /**
     * Used only by the GENERAL branch of processVirtualServiceData, which hands it to
     * GeneralServiceHelper.
     */
    private Context mContext;

    /**
     * Command byte placed second in a UART message, right after the UART service id.
     */
    public enum VSUartCmd {
        WRITE(0), ENABLE_PACKETS(1), DISABLE_PACKETS(2);

        public final byte id;

        VSUartCmd(int id) {
            this.id = (byte) id;
        }
    }

    /**
     * Service ids run from 0 to 11, and the first byte of an incoming message is compared against
     * them as a signed byte.
     */
    public enum VirtualService {
        GENERAL(0), SSI0(1), SSI1(2), UART(3), I2C(4), GPIO(5), LOCAL_PWM(6), LOCAL_ADC(7), LOCAL_COMPARATOR(8),
        LOCAL_CAP(9), LOCAL_BATTERY_MONITOR(10), LOCAL_SOUND(11);

        final byte id;

        public byte getId() {
            return id;
        }

        VirtualService(int id) {
            this.id = (byte) id;
        }
    }

    public VirtualServiceHandler(Context context) {
        mContext = context;
    }

    /**
     * Returns a new array one byte longer than data, with service at index 0. For example, service
     * 3 and {0x41, 0x42} give {3, 0x41, 0x42}, and empty data gives just {service}.
     */
    public byte[] prepareDataForService(byte service, byte[] data) {
        byte[] vsData = new byte[data.length + 1];
        for (int i = 1; i <= data.length; i++) {
            vsData[i] = data[i - 1];
        }
        vsData[0] = service;

        ILogger.d(TAG, String.format("Prepared VS Message: %s", ParserUtils.parse(vsData)));
        return vsData;
    }

    /**
     * Produces the UART id, the WRITE command and then the payload, so {7, 8} becomes {3, 0, 7,
     * 8}.
     */
    public static byte[] getUartSendDataMessage(byte[] data) {
        byte[] vsData = new byte[data.length + 2];
        vsData[0] = VirtualServiceHandler.VirtualService.UART.id;
        vsData[1] = VirtualServiceHandler.VSUartCmd.WRITE.id;
        System.arraycopy(data, 0, vsData, 2, data.length);
        return vsData;
    }

    /**
     * Builds the two-byte command {3, 1}; getUartDisablePacketsMessage builds {3, 2} the same way.
     */
    public static byte[] getUartEnablePacketsMessage() {
        byte[] data = new byte[2];
        data[0] = VirtualServiceHandler.VirtualService.UART.id;
        data[1] = VirtualServiceHandler.VSUartCmd.ENABLE_PACKETS.id;
        return data;
    }

    public static byte[] getUartDisablePacketsMessage() {
        byte[] data = new byte[2];
        data[0] = VirtualServiceHandler.VirtualService.UART.id;
        data[1] = VirtualServiceHandler.VSUartCmd.DISABLE_PACKETS.id;
        return data;
    }

    /**
     * Only a GENERAL message (id 0) yields a string, namely whatever GeneralServiceHelper returns.
     * Every other id, known or not, reaches return null. An empty array throws
     * ArrayIndexOutOfBoundsException at data[0], and a one-byte message gives an empty payload.
     */
    public String processVirtualServiceData(byte[] data) {
        /*
            The first byte gives the Virtual Service ID.
            The rest is the payload data.
        */
        byte virtualServiceId = data[0];
        byte[] payloadData = Arrays.copyOfRange(data, 1, data.length);

        Log.d(TAG, String.format("Virtual Service(%d) Data: %s", virtualServiceId, ParserUtils.parse(payloadData)));
        ILogger.d(TAG, String.format("Virtual Service(%d) Data: %s", virtualServiceId, ParserUtils.parse(payloadData)));

        if (virtualServiceId == VirtualService.GENERAL.id) {
            return GeneralServiceHelper.Companion.handleGeneralVirtualServiceData(payloadData, mContext);
        } else if (virtualServiceId == VirtualService.UART.id) {
            handleUARTData(payloadData);
        } else if (virtualServiceId == VirtualService.LOCAL_PWM.id) {
            handlePWMData(payloadData);
        } else if (virtualServiceId == VirtualService.GPIO.id) {
            // GPIO data is not processed here.
        } else if (virtualServiceId == VirtualService.SSI0.id) {
            handleSSI0Data(payloadData);
        }
        return null;
    }

    private void handleUARTData(byte[] data) {

    }

    private void handlePWMData(byte[] data) {

    }

    private void handleSSI0Data(byte[] data) {

    }
}
