/*
 * Exercises the bridge's firmware update paths under Robolectric. On the Nordic path,
 * StartOTAWithFile and StartSecureOTA start DfuService, and progress comes back as local
 * broadcasts. On the NXP OTAP path, the manager trades commands on the peripheral's control
 * characteristic and streams the image to its data characteristic. Nordic tests inspect the
 * service Intent the shadow Application recorded; NXP tests play the device by sending control
 * notifications with peer.send and read peer.log and peer.writes. Results reach the game as Events
 * lines, and the main looper is idled so delayed work runs before the asserts.
 */
package com.zalmefen.wellevex.blehelperlibrary.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.unity3d.player.UnityPlayerActivity;
import com.zalmefen.wellevex.blehelperlibrary.BLEConstants;
import com.zalmefen.wellevex.blehelperlibrary.ota.nrf.DfuService;
import com.zalmefen.wellevex.blehelperlibrary.ota.nrf.NotificationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.spongycastle.crypto.AsymmetricCipherKeyPair;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Advances the main looper clock by the given time, running the posted and delayed tasks due
     * in it.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Ble connectedNordic() {
        Ble ble = new Ble(0);
        MpidDevice device = new MpidDevice();
        ble.connectNordic(device, device.token(device.manufacturing, new byte[0]));
        // Drops the setup callbacks and any service start recorded so far, so each test sees only
        // what its own call produces.
        ble.events.clear();
        shadowOf(application).clearStartedServices();
        return ble;
    }

    private Intent startedDfu() {
        // Takes the oldest recorded start; DFU must target the connected device by both address
        // and name.
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(DfuService.class.getName(), started.getComponent().getClassName());
        assertEquals(Ble.ADDRESS, started.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals("HW Test", started.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
        return started;
    }

    /** What DFU's service broadcasts about its progress. */
    private void dfuProgress(int percent) {
        // Mimics one progress broadcast of a single-part update on LocalBroadcastManager, and
        // idling lets the receiver run.
        LocalBroadcastManager.getInstance(application).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, Ble.ADDRESS).putExtra(DfuBaseService.EXTRA_DATA, percent)
                .putExtra(DfuBaseService.EXTRA_PART_CURRENT, 1).putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 1));
        idle(10);
    }

    @Test
    public void nordicDfuStartsWithTheZipAndReportsProgressAndSuccess() throws Exception {
        Ble ble = connectedNordic();
        File zip = new File(application.getFilesDir(), "update.zip");
        Files.write(zip.toPath(), new byte[]{1});

        ble.bridge.StartOTAWithFile(zip.getAbsolutePath());
        // The zip exists at this path, so DFU gets the path unchanged, and the static
        // UnityBridge.isDfuMode is set.
        assertEquals(zip.getAbsolutePath(), startedDfu().getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        assertTrue(UnityBridge.isDfuMode);

        // The percent reaches the game as a float, 40 becoming ota progress 40.0.
        dfuProgress(40);
        dfuProgress(DfuBaseService.PROGRESS_COMPLETED);
        ble.bridge.StopScanning();
        shadowOf(ble.gatt(Ble.ADDRESS)).notifyDisconnection(Ble.ADDRESS); // the device restarts
        idle(500);
        // PROGRESS_COMPLETED alone ends nothing: once the restarted device drops the link,
        // disconnected comes first and then ota succeeded, with state 0.
        assertEquals(Arrays.asList("ota progress 40.0", "disconnected", "ota succeeded"), ble.events.lines());
        assertEquals(0, ble.bridge.GetBleState());
    }

    @Test
    public void missingZipTakesTheAssetOfThatNameOrFails() throws Exception {
        Ble ble = connectedNordic();
        // A path that does not exist falls back to the same file name under getFilesDir, here
        // fw.zip.
        ble.bridge.StartOTAWithFile("/sdcard/none/fw.zip");
        assertEquals(new File(application.getFilesDir(), "fw.zip").getAbsolutePath(),
                startedDfu().getStringExtra(DfuBaseService.EXTRA_FILE_PATH));

        Files.write(new File(application.getFilesDir(), "other.zip").toPath(), new byte[]{9}); // left by an earlier copy
        ble.bridge.StartOTAWithFile("/sdcard/none/other.zip");
        // With other.zip already in the files directory, that fallback fails with error 3. An
        // empty path starts no service and records no error.
        assertEquals(Arrays.asList("error 3"), ble.events.lines());
        ble.bridge.StartOTAWithFile("");
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void otaBeforeAnyScanStartsNothing() throws Exception {
        Ble ble = new Ble(0);
        AsymmetricCipherKeyPair signer = MpidDevice.keyPair();
        // Before any scan, neither entry point starts a service, even with a valid signature.
        ble.bridge.StartOTAWithFile("fw.zip");
        ble.bridge.StartSecureOTA(new byte[]{1}, MpidDevice.pem(signer), MpidDevice.signDer(signer, new byte[]{1}));
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void dfuAbortFailsAndPausedGameHearsNothing() {
        Ble ble = connectedNordic();
        ble.bridge.StartOTAWithFile("fw.zip");
        // Progress that arrives while the game is paused is not reported; after resuming,
        // PROGRESS_ABORTED becomes error 3 and clears isDfuMode.
        ble.bridge.IsUnityActivityPaused(true);
        dfuProgress(10);
        ble.bridge.IsUnityActivityPaused(false);
        dfuProgress(DfuBaseService.PROGRESS_ABORTED);
        idle(200);
        assertEquals(Arrays.asList("error 3"), ble.events.lines());
        assertFalse(UnityBridge.isDfuMode);
    }

    @Test
    public void notificationBringsTheGameBack() {
        new Ble(0);
        ActivityController<NotificationActivity> controller = Robolectric.buildActivity(NotificationActivity.class,
                new Intent().putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, Ble.ADDRESS));
        // As task root, the activity starts UnityPlayerActivity with the same device address and
        // finishes itself.
        shadowOf(controller.get()).setIsTaskRoot(true);
        NotificationActivity activity = controller.setup().get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Ble.ADDRESS, started.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void secureDfuHandsDfuTheBinAndInitFiles() throws Exception {
        Ble ble = connectedNordic();
        AsymmetricCipherKeyPair signer = MpidDevice.keyPair();
        byte[] payload = "application image".getBytes();

        // The payload is written to mcpp-bin-file and a 128-byte init_file under the files
        // directory, and both go to DFU as content URIs under the app's file provider authority.
        ble.bridge.StartSecureOTA(payload, MpidDevice.pem(signer), MpidDevice.signDer(signer, payload));
        Intent started = startedDfu();
        String authority = "content://" + Ble.APP_ID + ".mcpp.blesdk.fileprovider/";
        assertEquals(Uri.parse(authority + "files/mcpp-bin-file"), started.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI));
        assertEquals(Uri.parse(authority + "files/init_file"), started.getParcelableExtra(DfuBaseService.EXTRA_INIT_FILE_URI));
        assertArrayEquals(payload, Files.readAllBytes(new File(application.getFilesDir(), "mcpp-bin-file").toPath()));
        byte[] init = Files.readAllBytes(new File(application.getFilesDir(), "init_file").toPath());
        assertEquals(128, init.length);
        // The init file's first 64 bytes equal MpidDevice.raw(signer).
        assertArrayEquals(MpidDevice.raw(signer), Arrays.copyOf(init, 64));
    }

    @Test
    public void secureOtaWithoutPayloadSignatureOrKeyStartsNothing() throws Exception {
        Ble ble = connectedNordic();
        String key = MpidDevice.pem(MpidDevice.keyPair());
        // An empty payload, an empty signature or a null key each gives error 8 and starts
        // nothing.
        ble.bridge.StartSecureOTA(new byte[0], key, new byte[]{1});
        ble.bridge.StartSecureOTA(new byte[]{1}, key, new byte[0]);
        ble.bridge.StartSecureOTA(new byte[]{1}, null, new byte[]{1});
        assertEquals(Arrays.asList("error 8", "error 8", "error 8"), ble.events.lines());
        assertNull(shadowOf(application).getNextStartedService());
    }

    // NXP OTAP

    private static final String CONTROL = BLEConstants.PRIMARY_CHAR_UUID_OTAP_COMMAND_KEY;
    private static final String DATA = BLEConstants.PRIMARY_CHAR_UUID_OTAP_DATA_KEY;

    /** An OTAP image file: its header (image id 0x0102, version 1..8), then the image's bytes. */
    private static byte[] otapImage(int size) {
        // Little-endian header fields fill the first 58 bytes: image id 0x0102, the eight version
        // bytes that imageInfo also uses, and the total size last, so otapImage(100) declares 100.
        ByteBuffer image = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        image.putInt(0x0B1EF11E).putShort((short) 0x0100).putShort((short) 58).putShort((short) 0).putShort((short) 0x01FF)
                .putShort((short) 0x0102).put(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}).put(new byte[32]).putInt(size);
        // Each remaining byte holds its own offset, so a misplaced chunk changes the reassembled
        // array.
        while (image.hasRemaining()) {
            image.put((byte) image.position());
        }
        return image.array();
    }

    private static byte[] blockRequest(int start, int size, int chunkSize) {
        // 16 bytes, little-endian: command 0x04, image id 0x0102, start offset, length and chunk
        // size, then zero fields.
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x04).putShort((short) 0x0102)
                .putInt(start).putInt(size).putShort((short) chunkSize).put((byte) 0).putShort((short) 0).array();
    }

    private Peer connectedNxp(Ble ble) {
        MpidDevice device = new MpidDevice();
        Peer peer = ble.connectNxp(device, device.token(device.manufacturing, new byte[0]));
        ble.events.clear();
        peer.clear();
        return peer;
    }

    private static String imageInfo(int commandId, int size) {
        // The expected control write announcing the image is 15 bytes: command id, image id,
        // version bytes and size, with type 2, which is WRITE_TYPE_DEFAULT.
        byte[] info = ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN).put((byte) commandId).putShort((short) 0x0102)
                .put(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}).putInt(size).array();
        return "write " + CONTROL + " " + Arrays.toString(info) + " type 2";
    }

    @Test
    public void nxpOtapSendsTheImageBlockByBlock() throws Exception {
        Ble ble = new Ble(1);
        Peer peer = connectedNxp(ble);
        byte[] image = otapImage(100);
        File file = new File(application.getFilesDir(), "image.otap");
        Files.write(file.toPath(), image);

        ble.bridge.StartOTAWithFile(file.getAbsolutePath());
        // Starting sends the image info with command 1; the device's 0x02 reply below makes the
        // manager send it again with command 3.
        assertEquals(Arrays.asList(imageInfo(1, 100)), peer.log);

        peer.clear();
        peer.send(Ble.find(peer, CONTROL), new byte[]{0x02, 0x02, 0x01, 0, 0, 0, 0, 0, 0, 0, 0});
        assertEquals(Arrays.asList(imageInfo(3, 100)), peer.log);

        peer.clear();
        // Chunks are 30 bytes of data each. The first block yields 30 + 30 + 4, and the second,
        // with only 36 bytes left, yields 30 + 6, so sequence numbers restart per block.
        peer.send(Ble.find(peer, CONTROL), blockRequest(0, 64, 30));
        peer.send(Ble.find(peer, CONTROL), blockRequest(64, 64, 30));
        List<Integer> sequence = new ArrayList<>();
        for (byte[] chunk : peer.writes) {
            assertEquals(0x05, chunk[0]);
            sequence.add((int) chunk[1]);
        }
        assertEquals(Arrays.asList(0, 1, 2, 0, 1), sequence);
        ByteBuffer sent = ByteBuffer.allocate(100);
        for (byte[] chunk : peer.writes) {
            sent.put(chunk, 2, chunk.length - 2);
        }
        assertArrayEquals(image, sent.array());
        // Progress is the share of the image sent: 64 of 100 bytes after the first block, then
        // 100.0.
        assertEquals(Arrays.asList("ota progress 64.0", "ota progress 100.0"), ble.events.lines());

        // After a 0x06 report and the restart's link loss, ota succeeded comes before
        // disconnected, the reverse of the Nordic order, and the state returns to 0.
        peer.send(Ble.find(peer, CONTROL), new byte[]{0x06, 0x02, 0x01, 0});
        ble.bridge.StopScanning();
        shadowOf(peer.gatt).notifyDisconnection(Ble.ADDRESS); // the device restarts
        idle(500);
        assertEquals(Arrays.asList("ota succeeded", "disconnected"), ble.events.lines().subList(2, 4));
        assertEquals(0, ble.bridge.GetBleState());
    }

    @Test
    public void nxpOtapFailsOnMissingFileBadHeaderOrDeviceError() throws Exception {
        Ble ble = new Ble(1);
        Peer peer = connectedNxp(ble);
        ble.bridge.StartOTAWithFile("/sdcard/none/image.otap");
        File notOtap = new File(application.getFilesDir(), "plain.bin");
        Files.write(notOtap.toPath(), new byte[100]);
        ble.bridge.StartOTAWithFile(notOtap.getAbsolutePath());
        // A missing file gives error 4, and a file without the OTAP header gives error 3, both
        // before anything is written to the device.
        assertEquals(Arrays.asList("error 4", "error 3"), ble.events.lines());
        assertTrue(peer.log.isEmpty());

        ble.events.clear();
        File image = new File(application.getFilesDir(), "image.otap");
        Files.write(image.toPath(), otapImage(100));
        ble.bridge.StartOTAWithFile(image.getAbsolutePath());
        // A report starting 0x07 fails the transfer with error 3, and the block request after it
        // adds no further event.
        peer.send(Ble.find(peer, CONTROL), new byte[]{0x07, 0x04, 0x0A});
        peer.send(Ble.find(peer, CONTROL), blockRequest(0, 64, 30));
        assertEquals(Arrays.asList("error 3"), ble.events.lines());
    }

    @Test
    public void secureNxpOtaSendsOnlyAPayloadWhoseSignatureChecksOut() throws Exception {
        Ble ble = new Ble(1);
        Peer peer = connectedNxp(ble);
        AsymmetricCipherKeyPair signer = MpidDevice.keyPair();
        byte[] payload = otapImage(80);
        String key = MpidDevice.pem(signer);

        // A signature from another key pair is refused with error 8 and nothing is written; with
        // the matching signer the image info for size 80 goes out.
        ble.bridge.StartSecureOTA(payload, key, MpidDevice.signDer(MpidDevice.keyPair(), payload));
        assertEquals(Arrays.asList("error 8"), ble.events.lines());
        assertTrue(peer.log.isEmpty());

        ble.bridge.StartSecureOTA(payload, key, MpidDevice.signDer(signer, payload));
        assertEquals(Arrays.asList(imageInfo(1, 80)), peer.log);
    }
}
