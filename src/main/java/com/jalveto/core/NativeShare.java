/*
 * Static device helpers for Unity that act through UnityPlayer.currentActivity: Wi-Fi and locale
 * queries, toasts and alerts, clipboard, free-space and permission checks, wiping app data, and
 * saving or sharing media. Media calls first build a NativeMediaInfo from the extension, which
 * picks the MediaStore collection, public directory, MIME type and kind. saveMedia copies a file
 * or streams bytes into a new MediaStore row, then for images and videos stores a small thumbnail
 * and asks the media scanner to index the file. shareMedia writes bytes to a temp file when no
 * path is given, exposes the file through TriggerFileProvider, opens a chooser and prunes week-old
 * temp files.
 */
package com.jalveto.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public abstract class NativeShare {
    /**
     * Returns null when Wi-Fi is off, there is no connection info, or the link is not connected;
     * otherwise the SSID as the platform reports it, which may be wrapped in double quotes.
     */
    public static String getWifiName() {
        WifiManager wifiManager = (WifiManager) UnityPlayer.currentActivity.getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled())
            return null;

        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        if (connectionInfo == null)
            return null;

        // OBTAINING_IPADDR is accepted too, so a name is returned while the address is still being
        // assigned.
        NetworkInfo.DetailedState connectionState = WifiInfo.getDetailedStateOf(connectionInfo.getSupplicantState());
        if (connectionState != NetworkInfo.DetailedState.CONNECTED
                && connectionState != NetworkInfo.DetailedState.OBTAINING_IPADDR)
            return null;

        return connectionInfo.getSSID();
    }

    public static String getDeviceLanguage() {
        // Locale.toString joins language and country with an underscore, e.g. "en_US".
        return Locale.getDefault().toString();
    }

    //Clears the app's internal data directory, keeping lib, shared_prefs and app_webview
    public static void clearPreferences() {
        File cacheDirectory = UnityPlayer.currentActivity.getCacheDir();

        // The cache directory's parent is the app's own data directory, whose entries are scanned
        // below.
        File tempLoc = new File(cacheDirectory.getParent()); // "/data/data/APP_PACKAGE/"
        if (tempLoc.exists()) {
            // list() gives bare entry names; every entry other than the three kept names is
            // deleted recursively.
            for (String filesDir : tempLoc.list()) {
                if (!filesDir.equals("lib") && !filesDir.equals("shared_prefs") && !filesDir.equals("app_webview")) {
                    File tmpFile = new File(tempLoc, filesDir);
                    deleteDir(tmpFile); // Deleting folder should also delete files
                    Log.i("TAG", "**************** File /data/data/APP_PACKAGE/" + filesDir + " DELETED *******************");
                }
            }
        }
    }

    public static void showToast(String message) {
        Activity activity = UnityPlayer.currentActivity;
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    public static void showAlert(String message) {
        Activity activity = UnityPlayer.currentActivity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The dialog title is the app's label resource; the dialog has no buttons.
        builder.setTitle(activity.getString(activity.getApplicationInfo().labelRes));
        builder.setMessage(message);
        builder.show();
    }

    /**
     * Compares free bytes in the app's external files directory with length; false when that
     * directory is unavailable or anything throws.
     */
    public static boolean isSpaceAvailable(int length) {
        Activity activity = UnityPlayer.currentActivity;

        try {
            File path = activity.getExternalFilesDir(null);
            if (path != null) {
                StatFs stat = new StatFs(path.getPath());
                // Casting before multiplying keeps the product in long, e.g. 1000 blocks of 4096
                // bytes give 4,096,000, so a length of 5,000,000 returns false.
                long bytesAvailable = (long) stat.getAvailableBlocks() * stat.getBlockSize();
                Log.d("NativeShare", "isSpaceAvailable: " + bytesAvailable);

                return bytesAvailable >= length;
            }
        }
        catch (Exception e) {
            Log.e("NativeShare", "isSpaceAvailable", e);
        }

        return false;
    }

    public static void copyToClipboard(String text) {
        Activity activity = UnityPlayer.currentActivity;
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("", text);
        clipboard.setPrimaryClip(clip);
    }

    public static boolean hasPermission(String permission) {
        return UnityPlayer.currentActivity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Copies the file at mediaPath into the public media directory under a unique name, then
     * registers a MediaStore row whose DATA points at the copy. Only IOException is caught and
     * turned into false; other exceptions reach the caller, and true is returned once the row is
     * inserted even if no thumbnail is made.
     */
    public static boolean saveMedia(String mediaPath, String name, String extension) {
        NativeMediaInfo mediaInfo = new NativeMediaInfo(extension);

        File destinationFilePath = new File(mediaInfo.GetSaveDirectory(), mediaInfo.GetUniqueFilename(name));
        try {
            long thumbId = 0;
            File sourceLocation = new File(mediaPath);
            copyFile(sourceLocation, destinationFilePath);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, name);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mediaInfo.GetMimeType());
            values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis());
            values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.MediaColumns.DATA, destinationFilePath.toString());

            ContentResolver cr = UnityPlayer.currentActivity.getContentResolver();
            Uri uri = cr.insert(mediaInfo.GetExternalContentUri(), values);
            // parseId reads the numeric id at the end of the inserted row's URI, which the
            // thumbnail lookups use as the image or video id.
            thumbId = ContentUris.parseId(uri);

            Bitmap bmp = null;
            // Audio has no thumbnail branch, so bmp stays null for it.
            if (mediaInfo.GetMediaType() == NativeMediaInfo.MediaType.IMAGE) {
                bmp = MediaStore.Images.Thumbnails.getThumbnail(cr, thumbId, MediaStore.Images.Thumbnails.MINI_KIND, null);
            }
            else if (mediaInfo.GetMediaType() == NativeMediaInfo.MediaType.VIDEO) {
                bmp = MediaStore.Video.Thumbnails.getThumbnail(cr, thumbId, MediaStore.Video.Thumbnails.MINI_KIND, null);
            }
            
            if (bmp != null) {
                // The gallery scan runs only when a thumbnail was obtained, so audio files are
                // never sent to the scanner here.
                storeThumbnail(cr, bmp, thumbId, 50f, 50f, MediaStore.Images.Thumbnails.MICRO_KIND);
                refreshGallery(destinationFilePath);
            }

            return true;
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * True when saveMediaInternal returns a row URI; it returns null after any failure.
     */
    public static boolean saveMedia(byte[] rawData, String name, String description, String extension) {
        NativeMediaInfo mediaInfo = new NativeMediaInfo(extension);

        return saveMediaInternal(rawData, name, description, mediaInfo) != null;
    }

    /**
     * Passes the path with null bytes; shareMediaInternal picks its branch by whether the path is
     * null.
     */
    public static void shareMedia(String mediaPath, String extension, String title, String subject, String message) throws IOException {
        Log.d("NativeShare", "shareMediaWithPath");
        
        NativeMediaInfo mediaInfo = new NativeMediaInfo(extension);
        shareMediaInternal(mediaPath, null, mediaInfo, title, subject, message);
    }

    /**
     * Passes the bytes with a null path, so shareMediaInternal writes them to a temp file first.
     */
    public static void shareMedia(byte[] rawData, String extension, String title, String subject, String message) throws IOException {
        Log.d("NativeShare", "shareMediaWithBytes");
        
        NativeMediaInfo mediaInfo = new NativeMediaInfo(extension);
        shareMediaInternal(null, rawData, mediaInfo, title, subject, message);
    }

    /**
     * Opens this app's details page in system settings, in a new task.
     */
    public static void openPrivacySettings() {
        Activity activity = UnityPlayer.currentActivity;
        Uri packageUri = Uri.fromParts("package", activity.getPackageName(), null);
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static void openWifiSettings() {
        Activity activity = UnityPlayer.currentActivity;

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_WIFI_SETTINGS);
        activity.startActivity(intent);
    }

    /**
     * Depth-first delete: children are removed before their directory, and the first failed child
     * stops the walk and returns false. A plain file goes straight to delete.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Streams src into dst in 1 KB chunks, creating or overwriting dst; both streams close even
     * when a read or write throws.
     */
    private static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    private static void refreshGallery(File destinationFilePath) {
        Activity activity = UnityPlayer.currentActivity;
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // The media scanner takes the file URI of the saved file.
        mediaScanIntent.setData(Uri.fromFile(destinationFilePath));
        activity.sendBroadcast(mediaScanIntent);
    }

    /**
     * The authority is the package name plus ".trigger.provider" and must match the provider's
     * declared authority; FileProvider only grants URIs for files under its configured roots.
     */
    private static Uri GetContentUri(File media) {
        Activity activity = UnityPlayer.currentActivity;
        return TriggerFileProvider.getUriForFile(activity, activity.getPackageName() + ".trigger.provider", media);
    }

    /**
     * Inserts the MediaStore row first and then streams rawData into it through the resolver, so
     * the row's URI is both destination and result. Any exception deletes the inserted row and
     * returns null. DESCRIPTION uses the image column key for every media kind.
     */
    private static Uri saveMediaInternal(byte[] rawData, String name, String description, NativeMediaInfo mediaInfo) {
        Activity activity = UnityPlayer.currentActivity;

        ContentResolver cr = activity.getContentResolver();
        Uri url = null;
        File destinationFilePath = new File(mediaInfo.GetSaveDirectory(), mediaInfo.GetUniqueFilename(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, name);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.Images.ImageColumns.DESCRIPTION, description);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mediaInfo.GetMimeType());
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis());
        values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.MediaColumns.DATA, destinationFilePath.toString());

        try {
            url = cr.insert(mediaInfo.GetExternalContentUri(), values);

            OutputStream imageOut = cr.openOutputStream(url);

            try {
                int len = 1024;
                // Writes in 1024-byte slices; for 2500 bytes it writes 1024 at 0, 1024 at 1024,
                // then at 2048 the slice shrinks to 452.
                for (int c = 0; c < rawData.length; c += len) {
                    if (c + len > rawData.length) {
                        len = rawData.length - c;
                    }
                    imageOut.write(rawData, c, len);
                }
            }
            catch (Exception e) {
                // A write error is logged and passed on, so the row is deleted below.
                Log.d("NativeShare", e.getMessage());
                throw e;
            }
            finally {
                // Closing in finally releases the stream even when a write fails and the error is
                // rethrown.
                imageOut.close();
            }

            long id = ContentUris.parseId(url);
            Bitmap bmp = null;

            if (mediaInfo.GetMediaType() == NativeMediaInfo.MediaType.IMAGE) {
                bmp = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
            }
            else if (mediaInfo.GetMediaType() == NativeMediaInfo.MediaType.VIDEO) {
                bmp = MediaStore.Video.Thumbnails.getThumbnail(cr, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
            }
            
            if(bmp != null) {
                storeThumbnail(cr, bmp, id, 50f, 50f, MediaStore.Images.Thumbnails.MICRO_KIND);
                refreshGallery(destinationFilePath);
            }
        }
        catch (Exception e) {
            // Removes the row that was inserted before the failure and makes the method return
            // null.
            if (url != null) {
                cr.delete(url, null, null);
                url = null;
            }
        }

        return url;
    }

    /**
     * Deletes temp files last modified more than seven days before now; a failed delete is only
     * logged.
     */
    private static void clearTempCache() {
        Calendar expiredDate = Calendar.getInstance();
        expiredDate.add(Calendar.DAY_OF_YEAR, -7);

        for (File cacheFile : getTempCache().listFiles()) {
            if (new Date(cacheFile.lastModified()).before(expiredDate.getTime())) {
                if (!cacheFile.delete()) {
                    Log.e("NativeShare", "Unable to delete file in cache: " + cacheFile.getName());
                }
            }
        }
    }

    private static File getTempCache() {
        // The temp folder is "tmp" under the app's external cache directory and is created on
        // first use.
        File tempCacheDir = new File(UnityPlayer.currentActivity.getExternalCacheDir().getAbsolutePath() + "/tmp");
        if (!tempCacheDir.exists()) {
            Log.d("NativeShare", "Initialized temp cache directory.");
            tempCacheDir.mkdir();
        }

        return tempCacheDir;
    }

    /**
     * With no mediaPath, rawData is written to a new temp file; otherwise the given file is shared
     * as is. The file is wrapped in a content URI, subject and text are attached, and a chooser
     * titled with title is started.
     */
    private static void shareMediaInternal(String mediaPath, byte[] rawData, NativeMediaInfo mediaInfo, String title, String subject, String message) throws IOException {
        Activity activity = UnityPlayer.currentActivity;

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType(mediaInfo.GetMimeType());

        File path;
        if (mediaPath == null) {
            Log.d("NativeShare", "shareMedia - no media path, creating file ... " + mediaInfo.GetExtension());

            // The random temp name starts with "media-" and ends with the extension, dot included,
            // e.g. ".png".
            path = File.createTempFile("media-", mediaInfo.GetExtension(), getTempCache());
            FileOutputStream outStream = new FileOutputStream(path);
            try {
                outStream.write(rawData);
            }
            finally {
                outStream.close();
                Log.d("NativeShare", "shareMedia - success creating file ... " + path.getAbsolutePath());
            }
        }
        else {
            path = new File(mediaPath);
        }
        sendIntent.putExtra(Intent.EXTRA_STREAM, GetContentUri(path));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        activity.startActivity(Intent.createChooser(sendIntent, title));
        // Pruning runs after the chooser starts and removes only week-old files, so the file just
        // written stays.
        clearTempCache();
    }

    /**
     * Scales the source to exactly width by height, ignoring aspect ratio, and stores it as a JPEG
     * thumbnail row for the given id. For a 640x480 source and 50,50, scaleX is 0.078125 and
     * scaleY about 0.104, giving 50x50. Returns the scaled bitmap, or null if opening or writing
     * the output throws an IOException.
     */
    private static Bitmap storeThumbnail(ContentResolver cr, Bitmap source, long id, float width, float height, int kind) {
        // Create the matrix to scale it
        Matrix matrix = new Matrix();

        float scaleX = width / source.getWidth();
        float scaleY = height / source.getHeight();

        matrix.setScale(scaleX, scaleY);
        Bitmap thumb = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

        ContentValues values = new ContentValues(4);
        values.put(MediaStore.Images.Thumbnails.KIND, kind);
        // IMAGE_ID is stored as an int, so the long id is narrowed.
        values.put(MediaStore.Images.Thumbnails.IMAGE_ID, (int)id);
        values.put(MediaStore.Images.Thumbnails.HEIGHT, thumb.getHeight());
        values.put(MediaStore.Images.Thumbnails.WIDTH, thumb.getWidth());

        Uri url = cr.insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, values);

        try {
            OutputStream thumbOut = cr.openOutputStream(url);
            thumb.compress(Bitmap.CompressFormat.JPEG, 100, thumbOut);

            thumbOut.close();
            return thumb;
        }
        catch (IOException e) {
            return null;
        }
    }

    /**
     * Maps an extension, given without the dot, to its MediaStore collection, public save
     * directory, MIME type and media kind. Matching is exact and case-sensitive, so only the
     * listed spellings match; "jpg" or "MP4" go to default, which logs and leaves everything but
     * the extension null.
     */
    private static class NativeMediaInfo {
        private String _extension;
        private Uri _externalContentUri;
        private File _mediaSaveDirectory;
        private String _mimeType;
        private MediaType _type;

        public NativeMediaInfo(String extension) {
            _extension = "." + extension;

            switch (extension) {
                case "webm":
                case "mp4":
                case "mkv":
                case "ts":
				case "3gp":
                    _externalContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    _mediaSaveDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                    // The MIME type is the prefix plus the extension as given, e.g. "mp4" becomes
                    // "video/mp4".
                    _mimeType = "video/" + extension;
                    _type = MediaType.VIDEO;
                    break;
                case "wav":
                case "mp3":
                case "flac":
                case "aac":
                case "m4a":
                case "ogg":
                    _externalContentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    _mediaSaveDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
                    _mimeType = "audio/" + extension;
                    _type = MediaType.AUDIO;
                    break;
                case "gif":
                case "jpeg":
                case "webp":
                case "png":
                case "bmp":
                    _externalContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    _mediaSaveDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    _mimeType = "image/" + extension;
                    _type = MediaType.IMAGE;
                    break;
                default:
                    Log.e("NativeShare", "Unsupported Media Format [" + extension + "]");
                    break;
            }
        }

        public Uri GetExternalContentUri() {
            return _externalContentUri;
        }

        public File GetSaveDirectory() {
            return _mediaSaveDirectory;
        }

        public String GetMimeType() {
            return _mimeType;
        }

        /**
         * Lowercases the name, removes all whitespace and appends an underscore, the current
         * milliseconds and the extension, e.g. "My Clip" with mp4 gives
         * "myclip_1234567890123.mp4". Two calls with the same name in the same millisecond give
         * the same result.
         */
        public String GetUniqueFilename(String name) {
            long time= System.currentTimeMillis();
            return name.toLowerCase().replaceAll("\\s","") + "_" + time + GetExtension();
        }

        public String GetExtension() {
            return _extension;
        }

        public MediaType GetMediaType() {
            return _type;
        }

        public static enum MediaType {
            IMAGE, VIDEO, AUDIO
        }
    }
}
