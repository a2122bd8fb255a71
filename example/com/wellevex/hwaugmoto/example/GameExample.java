/*
 * Runs the plug-in end to end from one test method. It builds and sets up the game activity, puts
 * storage stats and a granted permission on the test device, calls the NativeShare helpers and
 * prints each result. It then creates a UnityBridge whose callbacks print whatever arrives, starts
 * its scan, and hands one built advertisement to every scan callback the shadow scanner holds
 * before stopping the scan, so the discovery path runs without a radio. The steps run in a fixed
 * order: the activity and device state come first, and Scan must come before the callback lookup,
 * since the loop reaches only callbacks registered by then.
 */
package com.wellevex.hwaugmoto.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ClipboardManager;
import android.content.Context;

import com.jalveto.core.NativeShare;
import com.unity3d.player.UnityPlayerActivity;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.McppBleCallbacks;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.ReadData;
import com.zalmefen.wellevex.blehelperlibrary.unity.UnityBridge;
import com.zalmefen.wellevex.mpidlibrary.utils.ILogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The start: plays the game's part under Robolectric, Android's stand-in here. It opens the game's
 * activity, calls device helpers and the BLE helper as the game does and prints what the game
 * gets back. Run it with: mvn -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /**
     * Prints one line per call as "[game] call -> result"; the result goes through string
     * concatenation, so a null prints as null.
     */
    private static void print(String call, Object result) {
        System.out.println("[game] " + call + " -> " + result);
    }

    @Test
    public void play() {
        // Set before the activity is built, so the flag is already off for every library call
        // below.
        ILogger.enabled = false;
        // setup() drives the activity through create, start, postCreate, resume and visible, so
        // game is a resumed activity when the helpers run.
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The device as Android sets it up: storage with free blocks, the manifest's normal
        // permissions granted at install.
        ShadowStatFs.registerStats(game.getExternalFilesDir(null), 1000, 500, 500);
        // The test application holds only the permissions granted through its shadow, so INTERNET
        // is granted explicitly before hasPermission is asked.
        shadowOf(game.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);

        print("NativeShare.getDeviceLanguage()", NativeShare.getDeviceLanguage());
        // The directory registered above reports 1000 blocks, 500 of them free and 500 available;
        // 1024 is the amount asked about.
        print("NativeShare.isSpaceAvailable(1024)", NativeShare.isSpaceAvailable(1024));
        print("NativeShare.hasPermission(INTERNET)", NativeShare.hasPermission(android.Manifest.permission.INTERNET));
        NativeShare.showToast("Hello from the plug-in");
        // ShadowToast records shown toasts, so the latest one's text is read back instead of
        // looking at a screen.
        print("NativeShare.showToast: toast shown", ShadowToast.getTextOfLatestToast());
        NativeShare.copyToClipboard("text for the clipboard");
        // The clipboard is read back through the activity's own ClipboardManager; the next line
        // needs a primary clip with at least one item.
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        print("NativeShare.copyToClipboard: clipboard holds", clipboard.getPrimaryClip().getItemAt(0).getText());

        // PrintingCallbacks turns each callback the bridge makes into a printed line.
        UnityBridge bridge = new UnityBridge(game, new PrintingCallbacks(), "com.wellevex.hwaugmoto");
        print("UnityBridge.GetBLEManagerState()", bridge.GetBLEManagerState());
        bridge.SetBLEManagerState(true);
        // Read again after SetBLEManagerState(true), so the output shows the state both before and
        // after.
        print("UnityBridge.SetBLEManagerState(true); GetBLEManagerState()", bridge.GetBLEManagerState());
        print("UnityBridge.GetMpidSessionState()", bridge.GetMpidSessionState());
        bridge.SetDeviceType(0);
        // The delivery loop below reaches only scan callbacks registered with the shadow scanner
        // by the time it runs.
        bridge.Scan();
        print("UnityBridge.Scan(); GetBleState()", bridge.GetBleState());

        // A device advertises; Android reports it to the scan the bridge started.
        BluetoothAdapter adapter = ((BluetoothManager) game.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The shadow keeps the ScanCallbacks passed to startScan, which is how the bridge's
        // callback is found.
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // One advertising data structure: the length byte 8 counts the type byte plus the seven
        // name bytes, and type 0x09 is the complete local name, so the parsed record names the
        // device HW Demo.
        byte[] advertisement = {8, 0x09, 'H', 'W', ' ', 'D', 'e', 'm', 'o'};
        // -58 is the RSSI in dBm and 0 the timestamp in nanoseconds; getRemoteDevice accepts only
        // a well-formed MAC address and throws IllegalArgumentException otherwise.
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(advertisement), -58, 0);
        // Each registered callback gets the same result; with none registered the loop delivers
        // nothing.
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // Stopping after delivery lets the last line show the state the bridge reports once
        // scanning has ended.
        bridge.StopScanning();
        print("UnityBridge.StopScanning(); GetBleState()", bridge.GetBleState());
    }

    /**
     * The game's McppBleCallbacks: prints each callback it receives.
     */
    private static class PrintingCallbacks implements McppBleCallbacks {
        /**
         * Common output path for every callback, so each line is marked as received and stands
         * apart from the "[game] call" lines.
         */
        private static void received(String callback) {
            System.out.println("[game] received " + callback);
        }

        public void DidDiscoverPeripheralCallback(String address, String name, int rssi, String uuids) {
            // uuids is wrapped in quotes so its exact bounds show in the output.
            received("DidDiscoverPeripheralCallback(" + address + ", " + name + ", " + rssi + ", \"" + uuids + "\")");
        }

        public void DidConnectToPeripheralCallback() { received("DidConnectToPeripheralCallback()"); }

        public void DidConnectToNonMpidPeripheralCallback() { received("DidConnectToNonMpidPeripheralCallback()"); }

        public void DidSetMPIDSessionCallback() { received("DidSetMPIDSessionCallback()"); }

        public void DidDisconnectFromPeripheralCallback() { received("DidDisconnectFromPeripheralCallback()"); }

        public void DidBLEManagerStateChangeCallback(boolean isOn) { received("DidBLEManagerStateChangeCallback(" + isOn + ")"); }

        public void DidReceiveErrorCallback(int errorType) { received("DidReceiveErrorCallback(" + errorType + ")"); }

        public void DidReceiveRssiCallback(int rssi) { received("DidReceiveRssiCallback(" + rssi + ")"); }

        public void DidDiscoverUnknownCharacteristicCallback(String uuid) { received("DidDiscoverUnknownCharacteristicCallback(" + uuid + ")"); }

        public void DidReadValueFromUnknownCharacteristicCallback(String uuid, ReadData readData) {
            // Arrays.toString prints the bytes as signed decimals, so 0xFF shows as -1; a null
            // Buffer prints as null.
            received("DidReadValueFromUnknownCharacteristicCallback(" + uuid + ", " + Arrays.toString(readData.Buffer) + ")");
        }

        public void DidReceiveDataCallback(ReadData readData) { received("DidReceiveDataCallback(" + Arrays.toString(readData.Buffer) + ")"); }

        public void OTAUpdateDidSucceedCallback() { received("OTAUpdateDidSucceedCallback()"); }

        /**
         * The float prints with Java's default formatting, so a progress of 50 shows as 50.0.
         */
        public void OTAUpdateProgressCallback(float otaProgress) { received("OTAUpdateProgressCallback(" + otaProgress + ")"); }
    }
}
