/*
 * Drives the Magic Bullet board protocol end to end over a simulated, encrypted BLE link, with a
 * fresh MpidDevice for each test instance. The device's factory token carries a pin table, and the
 * bridge's pin checks and request filters follow that table. Requests go out through ble.bridge
 * and are read back by decrypting what the peer saw on the TX characteristic. Board reports go the
 * other way: the device encrypts them and pushes them on RX, and they arrive as
 * MagicBulletResponse callbacks collected in responses. Tests then read the decoded value from the
 * response companions, so each check must follow its own report() call.
 */
package com.zalmefen.wellevex.blehelperlibrary.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zalmefen.wellevex.blehelperlibrary.generic.GenericDeviceService;
import com.zalmefen.wellevex.blehelperlibrary.generic.MagicBulletResponse;
import com.zalmefen.wellevex.blehelperlibrary.magicbullet.GPIOServiceHelper;
import com.zalmefen.wellevex.blehelperlibrary.magicbullet.GPIOServiceResponse;
import com.zalmefen.wellevex.blehelperlibrary.magicbullet.GeneralServiceHelper;
import com.zalmefen.wellevex.blehelperlibrary.magicbullet.GeneralServiceResponse;
import com.zalmefen.wellevex.blehelperlibrary.magicbullet.PWMChannel;
import com.zalmefen.wellevex.blehelperlibrary.magicbullet.VirtualServiceHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MagicBulletTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own link, board and
     * session through these fields.
     */
    private final Ble ble = new Ble(2);
    private final MpidDevice board = new MpidDevice();
    /**
     * Filled by the callback registered in the constructor; report() empties it before each frame,
     * so its single-callback check counts only that frame.
     */
    private final List<MagicBulletResponse> responses = new ArrayList<>();
    private final Peer peer;

    public MagicBulletTest() {
        // Pin 1 drives an output, pin 2 is an interrupt input, pin 3 is PWM0, the rest analog.
        byte[] table = new byte[46];
        // Entries 0 to 29 all get 57 before the first three are overwritten; entries 30 to 45 stay
        // zero.
        for (int i = 0; i < 30; i++) {
            table[i] = 57;
        }
        table[0] = 3;
        table[1] = 1;
        table[2] = 45;
        // The token is signed with the board's own manufacturing key, the case in which
        // MpidSessionTest shows a session starting. The board then derives the same key from the
        // 37 bytes the app wrote to SESSION.
        peer = ble.connectNordic(board, board.token(board.manufacturing, table));
        board.acceptSession(peer.written(Ble.SESSION));
        GenericDeviceService.getSingleton().setMagicBulletCallbacks(responses::add);
        // Clearing here drops the connection and session writes, so a test's received() sees only
        // frames that its own requests produced.
        peer.clear();
    }

    /** What the board received, decrypted; nothing when no frame was sent. */
    private byte[] received() {
        // written() joins every TX write since the last clear, so each request is read and cleared
        // on its own; two joined frames would fail the board's length check in decrypt().
        byte[] frame = peer.written(Ble.TX);
        peer.clear();
        return frame.length == 0 ? new byte[0] : board.decrypt(frame);
    }

    /**
     * Encrypts the plaintext as the board would and delivers it as a change on the RX
     * characteristic. The frame must produce exactly one callback, and fetchData() is called on it
     * before the test reads the decoded report through the response companions.
     */
    private MagicBulletResponse report(byte... plain) {
        responses.clear();
        peer.send(Ble.find(peer, Ble.RX), board.encrypt(plain));
        assertEquals(1, responses.size());
        responses.get(0).fetchData();
        return responses.get(0);
    }

    /**
     * Little-endian int as the frames carry it: 1000 is 0x03E8, so le(1000) is E8 03 00 00.
     */
    private static byte[] le(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    private static byte[] concat(byte[] head, byte... tail) {
        return MpidDevice.concat(head, tail);
    }

    /**
     * The answers follow the table in the token: pin 1 counts only as an output, pin 2 only as an
     * input, and pins 0 and 3 are not GPIO pins at all.
     */
    @Test
    public void pinChecksAnswerFromTheTokensTable() {
        assertTrue(ble.bridge.IsGpioPin(1));
        assertTrue(ble.bridge.IsGpioOutputPin(1));
        assertFalse(ble.bridge.IsGpioInputPin(1));
        assertTrue(ble.bridge.IsGpioInputPin(2));
        assertFalse(ble.bridge.IsGpioPin(3));
        assertFalse(ble.bridge.IsGpioPin(0));
    }

    @Test
    public void requestsReachTheBoardEncrypted() {
        ble.bridge.SendMagicBulletGeneralServiceRequest(2);
        assertArrayEquals(new byte[]{0, 2}, received());
        ble.bridge.SendMagicBulletGeneralServiceRequest(0);
        assertArrayEquals(new byte[]{0, 1, 1}, received());
        // Pin n is bit n of a little-endian mask, so after the 5 and the command byte, pin 1 goes
        // out as 02 00 00 00.
        ble.bridge.SendMagicBulletGPIOServiceRequest(0, 1);
        assertArrayEquals(new byte[]{5, 0, 2, 0, 0, 0}, received());
        // Both PWM calls pass the same 1000, 50 and true, yet only command 3 carries the 1000, as
        // a little-endian int after the channel. Command 1 sends the channel byte alone, and 50
        // and true appear in neither frame.
        ble.bridge.SendMagicBulletPWMServiceRequest(1, PWMChannel.PWM2, 1000, 50, true);
        assertArrayEquals(new byte[]{6, 1, 2}, received());
        ble.bridge.SendMagicBulletPWMServiceRequest(3, PWMChannel.PWM1, 1000, 50, true);
        assertArrayEquals(concat(new byte[]{6, 3, 1}, le(1000)), received());
    }

    @Test
    public void requestsForOtherPinsOrUnknownCommandsSendNothing() {
        ble.bridge.SendMagicBulletGPIOServiceRequest(0, 3);
        ble.bridge.SendMagicBulletGPIOServiceRequest(9, 1);
        ble.bridge.SendMagicBulletGeneralServiceRequest(9);
        // One check covers all three calls, because received() joins every TX write made since the
        // last clear; any frame from any of them would show here.
        assertEquals(0, received().length);
    }

    @Test
    public void generalReportsReachTheGame() {
        // Each report replaces what the companion holds, so every assert reads the report just
        // before it. Command 0 yields the text, command 2 one int, command 1 three ints in order,
        // and command 3 the raw bytes that follow it.
        report(concat(new byte[]{0, 0}, "1.2.3".getBytes()));
        assertEquals("1.2.3", GeneralServiceResponse.Companion.getReportData().report());
        report(concat(new byte[]{0, 2}, le(3600)));
        assertEquals(3600, GeneralServiceResponse.Companion.getReportData().report());
        report(concat(new byte[]{0, 1}, concat(le(4096), concat(le(1024), le(512)))));
        assertArrayEquals(new int[]{4096, 1024, 512}, (int[]) GeneralServiceResponse.Companion.getReportData().report());
        report(new byte[]{0, 3, 1});
        assertArrayEquals(new byte[]{1}, (byte[]) GeneralServiceResponse.Companion.getReportData().report());
    }

    @Test
    public void boardReportsNeedOnlyTheMagicBulletCallbacks() {
        // With the MCPP callbacks removed, the report still reaches the game through the Magic
        // Bullet callbacks set in the constructor.
        GenericDeviceService.getSingleton().setMcppBleCallbacks(null);
        report(concat(new byte[]{0, 2}, le(3600)));
        assertEquals(3600, GeneralServiceResponse.Companion.getReportData().report());
    }

    @Test
    public void commandStatusIsReadAgainstTheBaseCodes() {
        // The status is the little-endian int at the end of the 0x7f report. 1000 and 1 match
        // named status codes; 4242 matches none, so the code is null and getMStatus() keeps the
        // raw value.
        report(concat(new byte[]{0, 0x7f, 6, 3, 0}, le(1000)));
        GeneralServiceHelper.CommandReceived status = (GeneralServiceHelper.CommandReceived) GeneralServiceResponse.Companion.getReportData();
        assertEquals(GeneralServiceHelper.StatusCodes.MB_ERR_BAD_VSID, status.getMStatusCode());
        report(concat(new byte[]{0, 0x7f, 6, 3, 0}, le(1)));
        status = (GeneralServiceHelper.CommandReceived) GeneralServiceResponse.Companion.getReportData();
        assertEquals(GeneralServiceHelper.StatusCodes.MB_ERROR, status.getMStatusCode());
        report(concat(new byte[]{0, 0x7f, 6, 3, 0}, le(4242)));
        status = (GeneralServiceHelper.CommandReceived) GeneralServiceResponse.Companion.getReportData();
        assertEquals(4242, status.getMStatus());
        assertNull(status.getMStatusCode());
    }

    @Test
    public void gpioReportsReachTheGame() {
        // Command 3 carries one mask: 0x06 sets bits 1 and 2, so pins 1 and 2 read 1 and pins 0
        // and 3 read 0.
        report(new byte[]{5, 3, 0x06, 0, 0, 0});
        int[] pins = (int[]) GPIOServiceResponse.Companion.getReportData().report();
        assertEquals(0, pins[0]);
        assertEquals(1, pins[1]);
        assertEquals(1, pins[2]);
        assertEquals(0, pins[3]);

        // Command 4 carries two masks, 0x04 then 0x06; pin 2 is set in both and reads 1, and only
        // that pin is checked.
        report(new byte[]{5, 4, 0x04, 0, 0, 0, 0x06, 0, 0, 0});
        pins = (int[]) GPIOServiceResponse.Companion.getReportData().report();
        assertEquals(1, pins[2]);
    }

    @Test
    public void virtualServiceHandlerReadsBoardData() {
        // The handler returns string payloads as they are and renders command 2's int as decimal
        // text; a GPIO report gives null.
        VirtualServiceHandler handler = new VirtualServiceHandler(ble.activity);
        assertEquals("1.2.3", handler.processVirtualServiceData(concat(new byte[]{0, 0}, "1.2.3".getBytes())));
        assertEquals("3600", handler.processVirtualServiceData(concat(new byte[]{0, 2}, le(3600))));
        assertNull(handler.processVirtualServiceData(new byte[]{5, 3, 1, 0, 0, 0}));
    }

    @Test
    public void dioDataIsBroadcastAsPinMasks() {
        List<Intent> received = new ArrayList<>();
        // The receiver is registered before any data is handled, so it catches every broadcast of
        // the GPIO action.
        LocalBroadcastManager.getInstance(ble.activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(GPIOServiceHelper.Companion.getGPIO_INTENT()));

        GPIOServiceHelper.handleDIOData(new byte[]{3, 0x02, 0, 0, 0}, ble.activity);
        GPIOServiceHelper.handleDIOData(new byte[]{4, 0x04, 0, 0, 0, 0x06, 0, 0, 0}, ble.activity);
        // Only one mask byte follows the command here, short of a full four-byte mask, and the
        // count below shows that it produced no broadcast.
        GPIOServiceHelper.handleDIOData(new byte[]{3, 0x02}, ble.activity);
        // LocalBroadcastManager delivers through the main looper, which Robolectric holds until it
        // is idled, so the receiver gets nothing before this line.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, received.size());
        // A command 3 frame broadcasts its mask as the read pin state. A command 4 frame splits
        // its two masks: the first is the triggered pins and the second is their states.
        assertArrayEquals(new byte[]{2, 0, 0, 0}, received.get(0).getByteArrayExtra(GPIOServiceHelper.Companion.getREAD_PIN_STATE_MASK()));
        assertArrayEquals(new byte[]{4, 0, 0, 0}, received.get(1).getByteArrayExtra(GPIOServiceHelper.Companion.getTRIGGERED_PIN_MASK()));
        assertArrayEquals(new byte[]{6, 0, 0, 0}, received.get(1).getByteArrayExtra(GPIOServiceHelper.Companion.getTRIGGERED_PIN_STATE_MASK()));
    }
}
