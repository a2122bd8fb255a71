/*
 * Robolectric tests for the game's static native helpers: audio muting, broadcast reception, deep
 * links, Flurry events, NativeACRCloud music recognition, the NativeShare utilities and
 * UniWebViewActivity's lifecycle. Each test instance first builds a UnityPlayerActivity through
 * create, start and resume, then calls the helpers with no context argument and checks services,
 * started intents and files through that activity. What a helper sends to the game is read back
 * from log entries tagged "Unity" with unityMessages(). Work that a helper posts to the main
 * looper is only checked after idle() has drained it. Two ContentProvider subclasses are
 * registered under the MediaStore authority, so the saveMedia tests can inspect the inserted rows
 * and make writes to a row's content succeed or fail.
 */
package com.jalveto.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.database.Cursor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DeviceHelpersTest {
    /**
     * Built again for every test instance, before any helper is called; the assertions read system
     * services, started activities and directories from this activity.
     */
    private final Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

    /** What the game received through UnitySendMessage. */
    static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        // Entries keep the order they were logged in, and each msg keeps its "Receiver.Method: "
        // prefix, so assertions compare whole strings such as "DeepLinkService.ReceiveMessage:
        // <uri>".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static void idle() {
        // Runs every task already posted to the main looper; without it, results posted from
        // callbacks would not yet be logged when the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void muteSilencesMusicAndUnmuteGivesItsVolumeBack() {
        AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
        // Setting 7 rather than the stream's default makes the final assertion meaningful: UnMute
        // must put back the volume that was set before Mute, not a fixed level.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        assertTrue(NativeAudio.Mute());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(NativeAudio.UnMute());
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void broadcastReceptionHoldsAMulticastLock() {
        WifiManager wifi = (WifiManager) game.getSystemService(Context.WIFI_SERVICE);
        NativeBroadcast.enableBroadcastReception();
        // The shadow counts held Wi-Fi locks, so 1 after enabling and 0 after disabling shows that
        // one enable holds exactly one lock and that disable releases it.
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        NativeBroadcast.disableBroadcastReception();
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }

    @Test
    public void deepLinkSendsItsUriToTheGame() {
        // The VIEW intent carries a URI and must be forwarded; the MAIN intent on the next line
        // carries none and must send nothing, which is why exactly one message is expected.
        Robolectric.buildActivity(NativeDeepLink.class, new Intent(Intent.ACTION_VIEW, Uri.parse("hwaugmoto://level/3"))).setup();
        Robolectric.buildActivity(NativeDeepLink.class, new Intent(Intent.ACTION_MAIN)).setup();
        assertEquals(Arrays.asList("DeepLinkService.ReceiveMessage: hwaugmoto://level/3"), unityMessages());
    }

    @Test
    public void flurryRecordsEventsAfterInit() {
        // Every overload of event, eventStart and eventEnd is called; a throw from any of them
        // fails the test.
        NativeFlurry.init("TESTKEY1234567890ABC");
        NativeFlurry.setUserId("player-1");
        NativeFlurry.event("level_start");
        NativeFlurry.event("level_end", "score", "10");
        NativeFlurry.event("purchase", "item", "sword", "price", "5");
        NativeFlurry.eventStart("session");
        NativeFlurry.eventEnd("session");
        NativeFlurry.eventStart("menu");
        NativeFlurry.eventEnd("menu", "choice", "play");
        // The probe is logged straight through FlurryAgent, so kFlurryEventRecorded shows that the
        // init above left the agent ready to record events.
        assertEquals(FlurryEventRecordStatus.kFlurryEventRecorded, FlurryAgent.logEvent("probe"));
    }

    @Test
    public void musicRecognitionReportsItsResultWithATimestamp() {
        assertTrue(NativeACRCloud.start("host.example", "key", "secret"));
        assertTrue(NativeACRCloud.isRunning());
        assertTrue(NativeACRCloud.start("host.example", "key", "secret")); // replaces the first client
        idle();
        List<String> results = unityMessages();
        // start ran twice, yet exactly one result reaches the game after idling.
        assertEquals(1, results.size());
        // The regex requires timestamp_ms as the first key, with the recognizer's status object
        // after it; the digits of the timestamp are not checked.
        assertTrue(results.get(0), results.get(0).matches(
                "ACRCloudService\\.OnResult: \\{\"timestamp_ms\":\\d+,\"status\":\\{\"msg\":\"No result\",\"code\":1001,\"version\":\"1\\.0\"}}"));

        // stop returns true only while a client is running; the second stop finds none and returns
        // false.
        assertTrue(NativeACRCloud.stop());
        assertFalse(NativeACRCloud.isRunning());
        assertFalse(NativeACRCloud.stop());
        // A null host makes start return false.
        assertFalse(NativeACRCloud.start(null, "key", "secret"));
        // Called without checking its result, so nothing started on the line above stays running.
        NativeACRCloud.stop();
    }

    @Test
    public void wifiNameOnlyWhileConnected() {
        WifiManager wifi = (WifiManager) game.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);

        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        // The name comes back wrapped in double quotes, exactly as the test asserts.
        assertEquals("\"Home\"", NativeShare.getWifiName());
        shadowOf(info).setSupplicantState(SupplicantState.SCANNING);
        // With the state set to SCANNING the SSID is still present, yet the result is null, so the
        // name is only given while the supplicant state is COMPLETED.
        assertNull(NativeShare.getWifiName());
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        // Wi-Fi off gives null even with the state back at COMPLETED, so both conditions are
        // needed.
        wifi.setWifiEnabled(false);
        assertNull(NativeShare.getWifiName());
    }

    @Test
    public void languageSpaceAndPermissionGetters() {
        Locale before = Locale.getDefault();
        // The default locale is shared across the whole JVM, so it is restored right after the
        // check; "fr_FR" is the language_COUNTRY form of Locale.FRANCE.
        Locale.setDefault(Locale.FRANCE);
        assertEquals("fr_FR", NativeShare.getDeviceLanguage());
        Locale.setDefault(before);

        // Registers 100 blocks in total, with 10 free and 10 available, for the external files
        // directory.
        ShadowStatFs.registerStats(game.getExternalFilesDir(null), 100, 10, 10);
        // The block size is read back from StatFs rather than assumed; with 4096-byte blocks, for
        // example, 10 blocks give 40960 bytes.
        long available = 10L * new android.os.StatFs(game.getExternalFilesDir(null).getPath()).getBlockSizeLong();
        // Exactly the available amount passes and one byte more fails, so the check is inclusive.
        assertTrue(NativeShare.isSpaceAvailable((int) available));
        assertFalse(NativeShare.isSpaceAvailable((int) available + 1));

        // Only CAMERA is granted, on the application; RECORD_AUDIO is never granted, so the second
        // check must be false.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(NativeShare.hasPermission(Manifest.permission.CAMERA));
        assertFalse(NativeShare.hasPermission(Manifest.permission.RECORD_AUDIO));
    }

    @Test
    public void clearPreferencesKeepsLibPreferencesAndWebView() {
        // The cache directory's parent is the app's data directory, where the folders below are
        // created.
        File data = new File(game.getCacheDir().getParent());
        // "files/saves" makes "files" a non-empty directory, so removing it needs a recursive
        // delete.
        for (String folder : new String[]{"lib", "shared_prefs", "app_webview", "files/saves", "databases"}) {
            new File(data, folder).mkdirs();
        }
        NativeShare.clearPreferences();
        List<String> left = Arrays.asList(data.list());
        assertTrue(left.containsAll(Arrays.asList("lib", "shared_prefs", "app_webview")));
        assertFalse(left.contains("files"));
        assertFalse(left.contains("databases"));
        // getCacheDir() above created "cache", so its absence shows that clearPreferences removed
        // it as well.
        assertFalse(left.contains("cache"));
    }

    @Test
    public void toastAlertAndClipboard() {
        NativeShare.showToast("Saved!");
        assertEquals("Saved!", ShadowToast.getTextOfLatestToast());

        NativeShare.showAlert("Update ready");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog title is a fixed app name; only the message comes from the argument.
        assertEquals("HW Augmoto", shadowOf(alert).getTitle().toString());
        assertEquals("Update ready", shadowOf(alert).getMessage().toString());

        NativeShare.copyToClipboard("code 42");
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the first item of the primary clip.
        assertEquals("code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * The system's media store as an app targeting SDK 28 sees it: rows keep the file path they
     * are given, and a row's content is that file.
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * The two lists grow together: entry i holds the table URI and the values of the i-th
         * insert.
         */
        final List<Uri> tables = new ArrayList<>();
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            tables.add(uri);
            rows.add(values);
            // Row ids start at 1, so the second insert returns the table URI with /2 appended.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Reverses the id given by insert: id 2 reads rows.get(1), and the file opened is the
            // path stored in that row's DATA column, so content written through the row's URI
            // lands at that path.
            File file = new File(rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.DATA));
            // parseMode turns the mode string, such as "w" or "rw", into the flags
            // ParcelFileDescriptor.open expects.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }

        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void saveMediaWritesTheFileUnderAUniqueNameAndInsertsARow() throws Exception {
        // Registered under MediaStore.AUTHORITY, so the helper's inserts and openFile calls on
        // media URIs reach this provider instead of the framework's.
        LegacyMediaStore media = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        File source = new File(game.getFilesDir(), "song.mp3");
        Files.write(source.toPath(), new byte[]{1, 2, 3});

        // The first call copies an existing file and the second writes bytes; both must return
        // true.
        assertTrue(NativeShare.saveMedia(source.getAbsolutePath(), "My Song", "mp3"));
        assertTrue(NativeShare.saveMedia(new byte[]{4, 5}, "Clip", "a clip", "mp4"));
        // An extension the helper doesn't recognise returns false, and no row is inserted for it:
        // the next assertion expects only two table URIs.
        assertFalse(NativeShare.saveMedia(new byte[]{4, 5}, "Odd", "no type", "xyz"));

        // The mp3 row goes to the audio table and the mp4 row to the video table, in call order.
        assertEquals(Arrays.asList(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI), media.tables);
        File song = new File(media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), song.getParentFile());
        // "My Song" becomes "mysong", followed by an underscore and a run of digits, then the
        // extension.
        assertTrue(song.getName(), song.getName().matches("mysong_\\d+\\.mp3"));
        // The MIME type is "audio/" followed by the extension as given.
        assertEquals("audio/mp3", media.rows.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // The bytes were written through the provider's openFile, so finding them at the DATA path
        // shows the helper copied the content after inserting the row.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(song.toPath()));
        File clip = new File(media.rows.get(1).getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), clip.getParentFile());
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(clip.toPath()));
    }

    /** A media store on full storage: every write to a row's content fails. */
    public static class FullMediaStore extends LegacyMediaStore {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opening /dev/full succeeds, but every write to it fails for lack of space, so
            // saveMedia meets the failure while copying, after its row was inserted.
            return ParcelFileDescriptor.open(new File("/dev/full"), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Test
    public void saveMediaOnFullStorageFails() {
        Robolectric.setupContentProvider(FullMediaStore.class, MediaStore.AUTHORITY);
        // The copy failure must make saveMedia return false rather than report a saved file.
        assertFalse(NativeShare.saveMedia(new byte[]{4, 5}, "Clip", "a clip", "mp4"));
    }

    @Test
    public void shareMediaOffersFilesAndBytesThroughTheChooser() throws Exception {
        File shot = new File(game.getFilesDir(), "shot.png");
        Files.write(shot.toPath(), new byte[]{1});
        // The arguments are the path, the extension, the chooser title, the subject and the text.
        NativeShare.shareMedia(shot.getAbsolutePath(), "png", "Share with", "My score", "Look!");

        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // A file in getFilesDir() is shared as a content URI under the "files" path of the app's
        // provider, not as a file URI.
        assertEquals(Uri.parse("content://com.wellevex.hwaugmoto.trigger.provider/files/shot.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("My score", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Look!", send.getStringExtra(Intent.EXTRA_TEXT));

        // Bytes go through a temp file; temp files older than 7 days are purged.
        File temp = new File(game.getExternalCacheDir(), "tmp");
        temp.mkdirs();
        File old = new File(temp, "media-old.png");
        File recent = new File(temp, "media-recent.png");
        Files.write(old.toPath(), new byte[]{1});
        Files.write(recent.toPath(), new byte[]{1});
        // 8L * 24 * 3600 * 1000 is 691,200,000 ms, eight days before now, past the seven-day
        // limit; the next line's six days are inside it.
        old.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
        recent.setLastModified(System.currentTimeMillis() - 6L * 24 * 3600 * 1000);

        // The byte overload writes the bytes to a new file in the tmp folder and purges old files
        // there during the same call.
        NativeShare.shareMedia(new byte[]{7, 7}, "png", "Share with", "Subject", "Text");

        // getNextStartedActivity returns the chooser, and the ACTION_SEND intent is its
        // EXTRA_INTENT.
        send = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.wellevex.hwaugmoto.trigger.provider", stream.getAuthority());
        // The URI's last segment is the temp file's name inside tmp, which is how the test finds
        // the written bytes.
        File shared = new File(temp, stream.getLastPathSegment());
        assertArrayEquals(new byte[]{7, 7}, Files.readAllBytes(shared.toPath()));
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    @Test
    public void settingsScreensOpen() {
        NativeShare.openPrivacySettings();
        Intent details = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The details screen is opened for this app's own package through a "package:" URI.
        assertEquals(Uri.parse("package:com.wellevex.hwaugmoto"), details.getData());
        NativeShare.openWifiSettings();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());
    }

    @Test
    public void webViewActivityRunsItsLifecycleAsTheGame() {
        // Runs the full lifecycle once with a stop and restart in between, so onRestart, onStart
        // and onResume appear a second time.
        UniWebViewActivity activity = Robolectric.buildActivity(UniWebViewActivity.class).setup().pause().stop().restart()
                .resume().pause().stop().destroy().get();
        // After onDestroy, UnityPlayer.currentActivity still refers to this activity.
        assertSame(activity, UnityPlayer.currentActivity);
        List<String> calls = new ArrayList<>();
        // Each lifecycle callback logs its own name under this tag, so the list below is the exact
        // order the callbacks ran in.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UniWebViewActivity")) {
            calls.add(item.msg);
        }
        assertEquals(Arrays.asList("onCreate", "onStart", "onResume", "onPause", "onStop", "onRestart", "onStart", "onResume",
                "onPause", "onStop", "onDestroy"), calls);
    }
}
