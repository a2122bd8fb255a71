/*
 * Drives UnityBridge under Robolectric against simulated BLE peripherals and checks three things:
 * the lines the game receives through the Events recorder, the requests each peripheral logs, and
 * the number GetBleState reports. A test usually starts a scan, advertises a device and connects
 * it through connectPlain or the Nordic and NXP helpers. It then exercises sends, reads,
 * notifications, link loss, retries or disposal. Assertions on peer.log depend on the exact order
 * of the manager's GATT requests, so peer.clear() drops setup requests where they would otherwise
 * lead the log. Adapter changes are injected as system broadcasts, and the main looper is idled so
 * receivers run before the asserts.
 */
package com.zalmefen.wellevex.blehelperlibrary.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;

import com.zalmefen.wellevex.blehelperlibrary.BLEConstants;
import com.zalmefen.wellevex.blehelperlibrary.generic.GenericHwidBleManager;
import com.zalmefen.wellevex.blehelperlibrary.generic.GenericNordicBleManager;
import com.zalmefen.wellevex.mpidlibrary.utils.ILogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleConnectionTest {
    /**
     * Second device address, distinct from Ble.ADDRESS; it is advertised alongside it in one test
     * and never advertised in unknownAddressConnectsNothing.
     */
    private static final String B = "66:77:88:99:AA:BB";
    /**
     * JUnit builds a new instance per test, so no fixture state carries over; argument 0 goes with
     * the Nordic manager the tests cast to, while the NXP tests build their own Ble(1).
     */
    private final Ble ble = new Ble(0);

    /** A Nordic device with TX and RX and any characteristics of its own, without MPID. */
    private Peer connectPlain(BluetoothGattCharacteristic... more) {
        // connectFoundPlain expects a running scan to have found the device already, so Scan and
        // advertise must come first.
        ble.bridge.Scan();
        ble.advertise(Ble.ADDRESS, "HW Plain", -40);
        return connectFoundPlain(more);
    }

    /** The game connects to the plain device that the running scan has found. */
    private Peer connectFoundPlain(BluetoothGattCharacteristic... more) {
        // TX as writable and RX as notifiable are always present, since a device lacking one is
        // dropped (see deviceWithoutRequiredCharacteristicsIsNotSupported); extra characteristics
        // join the same service.
        BluetoothGattService service = Peer.service(Ble.SERVICE, Peer.characteristic(Ble.TX, Ble.WRITE), Peer.characteristic(Ble.RX, Ble.NOTIFY));
        for (BluetoothGattCharacteristic characteristic : more) {
            service.addCharacteristic(characteristic);
        }
        return ble.connect(Ble.ADDRESS, service);
    }

    private void adapterBroadcast(int state) {
        // Sends the system ACTION_STATE_CHANGED broadcast with the new state in EXTRA_STATE;
        // idling the main looper delivers it to registered receivers before the caller asserts.
        ble.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void managerStateFollowsTheAdapter() {
        // Bluetooth is present here, so a new bridge starts POWERED_ON, and SetBLEManagerState
        // switches between the two powered states.
        assertEquals(UnityBridge.ManagerState.POWERED_ON, ble.bridge.GetBLEManagerState());
        ble.bridge.SetBLEManagerState(false);
        assertEquals(UnityBridge.ManagerState.POWERED_OFF, ble.bridge.GetBLEManagerState());
        ble.bridge.SetBLEManagerState(true);
        assertEquals(UnityBridge.ManagerState.POWERED_ON, ble.bridge.GetBLEManagerState());

        ((ShadowContextImpl) Shadow.extract(ble.activity.getBaseContext())).removeSystemService(Context.BLUETOOTH_SERVICE);
        // The Bluetooth service is removed from the base context before this bridge is built, so
        // it reports UNSUPPORTED even when asked to power on; ble.bridge was built before the
        // removal.
        UnityBridge withoutBluetooth = new UnityBridge(ble.activity, ble.events, Ble.APP_ID);
        withoutBluetooth.SetBLEManagerState(true);
        assertEquals(UnityBridge.ManagerState.UNSUPPORTED, withoutBluetooth.GetBLEManagerState());
    }

    @Test
    public void bluetoothTurnedOffAndOnReachesTheGame() {
        // A scan runs first; the expected lines show exactly one callback per adapter change, off
        // and then on.
        ble.bridge.Scan();
        adapterBroadcast(BluetoothAdapter.STATE_OFF);
        adapterBroadcast(BluetoothAdapter.STATE_ON);
        assertEquals(Arrays.asList("bluetooth false", "bluetooth true"), ble.events.lines());
    }

    @Test
    public void scanReportsEachDeviceOnce() {
        ble.bridge.Scan();
        // A Scan without arguments installs no filters, so every advertiser is reported; 0 is the
        // state reported while this scan runs.
        assertTrue(ble.lastScan().scanFilters().isEmpty());
        assertEquals(0, ble.bridge.GetBleState());

        ble.advertise(Ble.ADDRESS, "HW One", -40);
        // A repeat from the same address with a different RSSI adds no line, so only the first
        // reading, -40, is reported.
        ble.advertise(Ble.ADDRESS, "HW One", -42);
        // Service UUIDs follow the RSSI joined by '~'; a device with none leaves a trailing space,
        // as in the first expected line.
        ble.advertise(B, "HW Two", -70, Ble.SERVICE, BLEConstants.PRIMARY_BLE_SERVICE_UUID);
        assertEquals(Arrays.asList("discovered " + Ble.ADDRESS + " HW One -40 ",
                "discovered " + B + " HW Two -70 " + Ble.SERVICE + "~" + BLEConstants.PRIMARY_BLE_SERVICE_UUID), ble.events.lines());

        // Stopping clears lastScan and moves the state to 5, the same value seen after a
        // disconnect.
        ble.bridge.StopScanning();
        assertNull(ble.lastScan());
        assertEquals(5, ble.bridge.GetBleState());
    }

    @Test
    public void scanFiltersByServiceAndName() {
        // The blank service entry yields no filter: the two filters are the service UUID, then the
        // device name.
        ble.bridge.Scan(new String[]{Ble.SERVICE, ""}, new String[]{"HW One"});
        List<ScanFilter> filters = ble.lastScan().scanFilters();
        assertEquals(2, filters.size());
        assertEquals(ParcelUuid.fromString(Ble.SERVICE), filters.get(0).getServiceUuid());
        assertEquals("HW One", filters.get(1).getDeviceName());
    }

    @Test
    public void scanTimeoutWithNothingFoundReportsError() throws InterruptedException {
        // The timeout fires from another thread, so the test polls with events.await for up to
        // 5000 ms instead of idling the looper; with nothing found the game gets error 0 and the
        // state goes to 5.
        ble.bridge.SetScanTimeout(1);
        ble.bridge.Scan();
        assertTrue(ble.events.await("error 0", 5000));
        assertEquals(5, ble.bridge.GetBleState());
    }

    @Test
    public void connectRunsTheInitRequestsInOrder() {
        MpidDevice device = new MpidDevice();
        Peer peer = ble.connectNordic(device, device.token(device.manufacturing, new byte[0]));

        // State 3 is the connected value also asserted after reconnection.
        assertEquals(3, ble.bridge.GetBleState());
        assertTrue(ble.bridge.getBleManager().isConnected());
        // The init order is fixed: indications enabled on SESSION ([2, 0]), notifications on RX
        // ([1, 0]), an MTU request of 100, a read of Ble.MFG, and only then a write to SESSION.
        assertEquals(Arrays.asList("descriptor " + Ble.SESSION + " [2, 0]", "descriptor " + Ble.RX + " [1, 0]", "mtu 100",
                "read " + Ble.MFG), peer.log.subList(0, 4));
        // Only the target of the fifth request is checked, not its bytes.
        assertTrue(peer.log.get(4).startsWith("write " + Ble.SESSION));
    }

    @Test
    public void deviceWithoutMpidIsReadyAsNonMpid() {
        Peer peer = connectPlain();
        // Index 0 is the discovery line from connectPlain's advertisement. Without a SESSION
        // characteristic, connected is followed by connected without MPID.
        assertEquals(Arrays.asList("connected", "connected without MPID"), ble.events.lines().subList(1, 3));
        assertFalse(ble.bridge.IsDeviceMpidEnabled());
        // The only request the peripheral sees is the RX notification enable.
        assertEquals(Arrays.asList("descriptor " + Ble.RX + " [1, 0]"), peer.log);
    }

    @Test
    public void deviceWithoutRequiredCharacteristicsIsNotSupported() {
        ble.bridge.Scan();
        ble.advertise(Ble.ADDRESS, "HW Odd", -40);
        // The service lacks TX, so the connected callback is followed at once by disconnected, and
        // the peripheral gets no request at all.
        Peer peer = ble.connect(Ble.ADDRESS, Peer.service(Ble.SERVICE, Peer.characteristic(Ble.RX, Ble.NOTIFY)));
        assertEquals(Arrays.asList("connected", "disconnected"), ble.events.lines().subList(1, 3));
        assertFalse(ble.bridge.getBleManager().isConnected());
        assertTrue(peer.log.isEmpty());
    }

    @Test
    public void unknownAddressConnectsNothing() {
        ble.bridge.Scan();
        ble.advertise(Ble.ADDRESS, "HW One", -40);
        // B was never advertised, so ConnectTo opens no GATT client, even on the advertised
        // device, and the state stays at 0.
        ble.bridge.ConnectTo(B);
        assertTrue(shadowOf(ble.device(Ble.ADDRESS)).getBluetoothGatts().isEmpty());
        assertEquals(0, ble.bridge.GetBleState());
    }

    @Test
    public void disconnectReachesTheGame() {
        connectPlain();
        ble.bridge.Disconnect();
        // The last line must be disconnected, and the state moves to 5 as after StopScanning.
        assertEquals("disconnected", ble.events.lines().get(ble.events.lines().size() - 1));
        assertEquals(5, ble.bridge.GetBleState());
    }

    @Test
    public void lostLinkScansAgainWhenReconnectionIsAllowed() {
        // With reconnection allowed, a link the peripheral drops restarts scanning instead of
        // telling the game.
        ble.bridge.AllowReconnection(true);
        Peer peer = connectPlain();
        // The scan is stopped by hand, so the later non-null lastScan shows the link loss
        // restarted it.
        ble.bridge.StopScanning();
        assertNull(ble.lastScan());

        shadowOf(peer.gatt).notifyDisconnection(Ble.ADDRESS);
        assertFalse(ble.events.has("disconnected"));
        assertNotNull(ble.lastScan());
        assertEquals(0, ble.bridge.GetBleState());

        ble.events.clear();
        // The same address is reported as discovered again, unlike repeated advertisements within
        // one scan.
        ble.advertise(Ble.ADDRESS, "HW Plain", -40);
        assertEquals(Arrays.asList("discovered " + Ble.ADDRESS + " HW Plain -40 "), ble.events.lines());
        connectFoundPlain();
        // Two GATT clients on the device: the first link and the reconnection.
        assertEquals(2, shadowOf(ble.device(Ble.ADDRESS)).getBluetoothGatts().size());
        assertTrue(ble.events.has("connected"));
        assertEquals(3, ble.bridge.GetBleState());
    }

    @Test
    public void lostLinkAfterBluetoothWentOffIsReported() {
        ble.bridge.AllowReconnection(true);
        Peer peer = connectPlain();
        // With the adapter already off, the lost link is reported as disconnected with state 5,
        // and no reconnection scan starts.
        adapterBroadcast(BluetoothAdapter.STATE_OFF);
        shadowOf(peer.gatt).notifyDisconnection(Ble.ADDRESS);
        assertTrue(ble.events.has("disconnected"));
        assertEquals(5, ble.bridge.GetBleState());
    }

    @Test
    public void failedAttemptsAreRetriedThenReported() {
        // A limit of 2 retries means three attempts in all. Each attempt is failed through the
        // GATT callback with status 133 and STATE_DISCONNECTED, and error 1 may appear only after
        // the third.
        ble.bridge.SetMaxRetryOnConnectFailure(2);
        ble.bridge.Scan();
        ble.advertise(Ble.ADDRESS, "HW Far", -90);
        ble.bridge.ConnectTo(Ble.ADDRESS);
        // State 1 is what the bridge reports while an attempt is pending.
        assertEquals(1, ble.bridge.GetBleState());
        for (int attempt = 0; attempt < 3; attempt++) {
            assertFalse(ble.events.has("error 1"));
            BluetoothGatt gatt = ble.gatt(Ble.ADDRESS);
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        }
        assertEquals(3, shadowOf(ble.device(Ble.ADDRESS)).getBluetoothGatts().size());
        assertTrue(ble.events.has("error 1"));
        assertFalse(ble.events.has("connected"));
    }

    @Test
    public void plainCharacteristicsAreWrittenAndRead() {
        // The manager does not know this characteristic, so it announces it to the game with an
        // unknown line.
        BluetoothGattCharacteristic other = Peer.characteristic(Ble.OTHER, Ble.READ | Ble.WRITE | Ble.NOTIFY);
        Peer peer = connectPlain(other);
        assertTrue(ble.events.has("unknown " + Ble.OTHER));

        // SendData first writes without response; after SetShouldWriteToTXWithResponse(true) it
        // uses WRITE_TYPE_DEFAULT, even though the target is not TX.
        ble.bridge.SendData(new byte[]{1, 2}, Ble.OTHER);
        ble.bridge.SetShouldWriteToTXWithResponse(true);
        ble.bridge.SendData(new byte[]{3}, Ble.OTHER);
        // The value set here is what the read returns and what the game receives as an unknown
        // value.
        other.setValue(new byte[]{9, 8});
        ble.bridge.ReadData(Ble.OTHER);
        // This UUID is not in the service, so no request follows: the log ends with the single
        // read of Ble.OTHER.
        ble.bridge.ReadData("0000bbbb-0000-1000-8000-00805f9b34fb");

        assertEquals(Arrays.asList("descriptor " + Ble.RX + " [1, 0]",
                "write " + Ble.OTHER + " [1, 2] type " + BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE,
                "write " + Ble.OTHER + " [3] type " + BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                "read " + Ble.OTHER), peer.log);
        assertTrue(ble.events.has("unknown value " + Ble.OTHER + " [9, 8]"));
    }

    @Test
    public void notificationsReachTheGame() {
        BluetoothGattCharacteristic other = Peer.characteristic(Ble.OTHER, Ble.NOTIFY);
        Peer peer = connectPlain(other);
        // Clearing drops the setup's RX enable, so the log holds only the two toggles.
        peer.clear();
        ble.bridge.EnableNotifications(false);
        ble.bridge.EnableNotifications(true);
        peer.send(other, new byte[]{7});

        // EnableNotifications writes RX's descriptor, [0, 0] for false and [1, 0] for true, and a
        // notification sent on Ble.OTHER still reaches the game.
        assertEquals(Arrays.asList("descriptor " + Ble.RX + " [0, 0]", "descriptor " + Ble.RX + " [1, 0]"), peer.log);
        assertTrue(ble.events.has("unknown value " + Ble.OTHER + " [7]"));
    }

    @Test
    public void longTxDataGoesOutInChunksInOrder() {
        Peer peer = connectPlain();
        peer.clear();
        byte[] data = new byte[45];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        ((GenericNordicBleManager) ble.bridge.getBleManager()).send_uart_data(data);

        // 45 bytes over TX go out as 20 + 20 + 5, and the TX writes joined in order give back the
        // original bytes.
        assertEquals(Arrays.asList(20, 20, 5), Arrays.asList(peer.writes.get(0).length, peer.writes.get(1).length, peer.writes.get(2).length));
        assertArrayEquals(data, peer.written(Ble.TX));
    }

    @Test
    public void txWithoutWriteCommandTakesWriteRequests() {
        ble.bridge.Scan();
        ble.advertise(Ble.ADDRESS, "HW Plain", -40);
        // TX offers only PROPERTY_WRITE here, so every chunk uses WRITE_TYPE_DEFAULT; 25 bytes
        // still split as 20 and 5.
        Peer peer = ble.connect(Ble.ADDRESS, Peer.service(Ble.SERVICE,
                Peer.characteristic(Ble.TX, BluetoothGattCharacteristic.PROPERTY_WRITE), Peer.characteristic(Ble.RX, Ble.NOTIFY)));
        peer.clear();
        ((GenericNordicBleManager) ble.bridge.getBleManager()).send_uart_data(new byte[25]);
        assertEquals(Arrays.asList("write " + Ble.TX + " " + Arrays.toString(new byte[20]) + " type " + BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                "write " + Ble.TX + " " + Arrays.toString(new byte[5]) + " type " + BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT), peer.log);
    }

    @Test
    public void singleWritesLeaveAChunkedSendOnItsCharacteristic() {
        // A writable SESSION characteristic gives single writes a target other than TX.
        Peer peer = connectPlain(Peer.characteristic(Ble.SESSION, Ble.WRITE));
        peer.clear();
        byte[] data = new byte[45];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // While the peripheral holds its responses, a SESSION write is issued in the middle of the
        // chunked send. After respond, TX must hold the 45 bytes followed by [7], and SESSION only
        // [9].
        peer.hold();
        ((GenericNordicBleManager) ble.bridge.getBleManager()).send_uart_data(data);
        ble.bridge.SendData(new byte[]{9}, Ble.SESSION);
        peer.respond();
        ble.bridge.SendData(new byte[]{7}, Ble.TX);

        assertArrayEquals(MpidDevice.concat(data, new byte[]{7}), peer.written(Ble.TX));
        assertArrayEquals(new byte[]{9}, peer.written(Ble.SESSION));
    }

    @Test
    public void linkLostMidSendLeavesTheNextLinkFreeToSend() {
        Peer peer = connectPlain();
        // The link drops while a held chunked send is unfinished. connectPlain's scan is still
        // running, which connectFoundPlain relies on, and the new link must carry a fresh
        // three-byte send intact.
        peer.hold();
        ((GenericNordicBleManager) ble.bridge.getBleManager()).send_uart_data(new byte[45]);
        shadowOf(peer.gatt).notifyDisconnection(Ble.ADDRESS);

        Peer again = connectFoundPlain();
        ((GenericNordicBleManager) ble.bridge.getBleManager()).send_uart_data(new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, again.written(Ble.TX));
    }

    @Test
    public void nxpLinkLostMidSendLeavesTheNextLinkFreeToSend() {
        // The pending send is lost with the link; after reconnecting with the same token, the
        // session characteristic must have received exactly 37 bytes.
        Ble nxp = new Ble(1);
        MpidDevice device = new MpidDevice();
        byte[] token = device.token(device.manufacturing, new byte[0]);
        Peer peer = nxp.connectNxp(device, token);
        peer.hold();
        nxp.bridge.SendData("lost with the link".getBytes(), null);
        shadowOf(peer.gatt).notifyDisconnection(Ble.ADDRESS);

        Peer again = nxp.connectFoundNxp(token);
        assertEquals(37, again.written(BLEConstants.PRIMARY_CHAR_UUID_SESSION_KEY).length);
    }

    @Test
    public void nxpManagerWritesTheCharacteristicsItNames() {
        Ble nxp = new Ble(1);
        MpidDevice device = new MpidDevice();
        Peer peer = nxp.connectNxp(device, device.token(device.manufacturing, new byte[0]));
        peer.clear();
        GenericHwidBleManager manager = (GenericHwidBleManager) nxp.bridge.getBleManager();

        // writeData returns true when the service and characteristic exist, and the data
        // characteristic keeps write without response.
        assertTrue(manager.writeData(BLEConstants.PRIMARY_CHAR_UUID_OTAP_SERVICE_KEY, BLEConstants.PRIMARY_CHAR_UUID_OTAP_DATA_KEY,
                GenericHwidBleManager.RequestType.WRITE_NO_RESPONSE, new byte[]{5, 6}));
        // Neither asks a type its characteristic lacks: the control point takes no write command,
        // the data characteristic no signed write.
        manager.writeData(BLEConstants.PRIMARY_CHAR_UUID_OTAP_SERVICE_KEY, BLEConstants.PRIMARY_CHAR_UUID_OTAP_COMMAND_KEY,
                GenericHwidBleManager.RequestType.WRITE_NO_RESPONSE, new byte[]{7});
        manager.writeData(BLEConstants.PRIMARY_CHAR_UUID_OTAP_SERVICE_KEY, BLEConstants.PRIMARY_CHAR_UUID_OTAP_DATA_KEY,
                GenericHwidBleManager.RequestType.WRITE_WITH_AUTHEN, new byte[]{8});
        // Ble.SERVICE is not on the NXP device, so writeData returns false.
        assertFalse(manager.writeData(Ble.SERVICE, Ble.TX, GenericHwidBleManager.RequestType.WRITE, new byte[]{1}));
        manager.send(true);

        // The last expected write, [1] to PRIMARY_CHAR_UUID_DATA_KEY without response, is the only
        // one after the rejected call.
        assertEquals(Arrays.asList(
                "write " + BLEConstants.PRIMARY_CHAR_UUID_OTAP_DATA_KEY + " [5, 6] type " + BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE,
                "write " + BLEConstants.PRIMARY_CHAR_UUID_OTAP_COMMAND_KEY + " [7] type " + BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                "write " + BLEConstants.PRIMARY_CHAR_UUID_OTAP_DATA_KEY + " [8] type " + BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                "write " + BLEConstants.PRIMARY_CHAR_UUID_DATA_KEY + " [1] type " + BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE), peer.log);

        // An 80-byte session payload must arrive whole and in order on the session characteristic.
        byte[] session = new byte[80];
        Arrays.fill(session, (byte) 3);
        manager.send_session_data_uart(session);
        assertArrayEquals(session, peer.written(BLEConstants.PRIMARY_CHAR_UUID_SESSION_KEY));
    }

    @Test
    public void readRssiReachesTheGame() {
        Peer peer = connectPlain();
        // The RSSI set on the shadow GATT is what ReadRssi reports to the game.
        shadowOf(peer.gatt).setRssi(-61);
        ble.bridge.ReadRssi();
        assertTrue(ble.events.has("rssi -61"));
    }

    @Test
    public void debugLogCanBeSilenced() {
        // With the debug log off, Scan logs nothing under the UnityBridge tag; switching it on
        // again brings those lines back.
        ble.bridge.EnableMCPPDebugLog(false);
        ShadowLog.clear();
        ble.bridge.Scan();
        assertTrue(ShadowLog.getLogsForTag("UnityBridge").isEmpty());

        ble.bridge.EnableMCPPDebugLog(true);
        ble.bridge.Scan();
        assertFalse(ShadowLog.getLogsForTag("UnityBridge").isEmpty());
        // ILogger.enabled is static, so it is reset here and later tests in the same process start
        // with logging on.
        ILogger.enabled = true;
    }

    @Test
    public void disposeReleasesTheManager() {
        Peer peer = connectPlain();
        // Dispose closes the peripheral's GATT, and no later adapter broadcast reaches the game.
        ble.bridge.Dispose();
        assertTrue(shadowOf(peer.gatt).isClosed());
        ble.events.clear();
        adapterBroadcast(BluetoothAdapter.STATE_OFF);
        assertTrue(ble.events.lines().isEmpty());
    }
}
