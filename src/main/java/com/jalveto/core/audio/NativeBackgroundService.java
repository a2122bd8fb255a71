/*
 * Started service that owns one static MediaPlayer and a MediaSession and plays a stream in the
 * background. onStartCommand builds the player on the create action, then passes every action to
 * handleIntent, which turns play, pause, toggle and stop into session transport controls. The
 * session callback starts, pauses or stops the player, sets the static isPlaying flag and reports
 * the status to a Unity object. After each change a media-style notification is posted whose
 * action button sends a further intent back to this service, and NativeAudioBackground reads the
 * static player and flag directly.
 */
package com.jalveto.core.audio;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.jalveto.core.R;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class NativeBackgroundService extends Service {
    /**
     * Assigned on each createNotification call; the stop branch of handleIntent uses it to clear
     * notifications.
     */
    NotificationManager notificationManager;
    /**
     * Rebuilt with each new player on Lollipop and later; handleIntent and createNotification
     * dereference it.
     */
    MediaSession session;
    public static boolean isPlaying = false;
    /**
     * Action strings compared with equals in onStartCommand and handleIntent, and set on
     * notification button intents.
     */
    public static String PLAY_AUDIO = "com.jalveto.com.nativebackground.PLAY_AUDIO";
    public static String TOGGLE_AUDIO = "com.jalveto.com.nativebackground.TOGGLE_AUDIO";
    public static String CREATE_MUSIC = "Create Music";
    public static String PAUSE_AUDIO = "com.jalveto.com.nativebackground.PAUSE_AUDIO";
    public static String STOP_AUDIO = "com.jalveto.com.nativebackground.STOP_AUDIO";
    /**
     * Static so NativeAudioBackground can seek and read the position; null before the first create
     * action, after a failed setDataSource or prepare, and after onDestroy.
     */
    public static MediaPlayer player;
    Service mService;
    /**
     * Used until createAudioPlayer stores the title and subtitle extras; later notifications reuse
     * whatever is stored.
     */
    private String notificationTitle = "Background Audio";
    private String notificationSubtitle = "Now Playing";
    boolean paused = false;

    @Override
    public void onCreate() {
        mService = this;
        super.onCreate();
    }

    public void setPaused(boolean p) {
        paused = p;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;
        // A START_STICKY restart can deliver a null intent, in which case no action runs.
        if (intent != null) {
            action = intent.getAction();
            Log.e("ACTION", action);
        }

        if (action != null) {
            // The create action builds the player first and then still reaches handleIntent, where
            // it matches none of the branches.
            if (action.equals(CREATE_MUSIC)) {
                createAudioPlayer(intent);
            }

            handleIntent(intent, intent.getAction());
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clears all of this app's notifications, then releases session and player; player is
        // nulled so static readers see no player.
        NotificationManager manager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE); if (manager != null)
            manager.cancelAll();
        if (session != null) session.release();
        if (player != null) player.release();
        player = null;
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Binding is not supported: onBind returns null, so the service is reached only through
        // startService.
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void handleIntent(Intent intent, String action) {

        // Below Lollipop no session exists, so every action is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (action.equals(PLAY_AUDIO)) {
                if (player != null) {
                    // Commands go through the session controller rather than the player, so the
                    // callback set in createAudioPlayer does the playing, updates isPlaying and
                    // notifies Unity.
                    session.getController().getTransportControls().play();
                    createNotification(notificationTitle, notificationSubtitle);
                }
            } else if (action.equals(PAUSE_AUDIO)) {
                if (player != null) {
                    session.getController().getTransportControls().pause();
                    createNotification(notificationTitle, notificationSubtitle);
                }
            }else if (action.equals(TOGGLE_AUDIO) && player != null) {
                // Toggle chooses from the player's live state: a playing stream gets pause, a
                // paused or stopped one gets play.
                if(player.isPlaying()) {
                    session.getController().getTransportControls().pause();
                }else{
                    session.getController().getTransportControls().play();
                }
                createNotification(notificationTitle, notificationSubtitle);
            }

            else if (action.equals(STOP_AUDIO)) {
                if (player != null) {
                    session.getController().getTransportControls().stop();
                    // Stop removes the notification instead of refreshing it.
                    notificationManager.cancelAll();
                }
            }
        }
    }

    @SuppressLint("ResourceType")
    private void createNotification(String title, String subtitle) {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Notification.MediaStyle mediaStyle = new Notification.MediaStyle();

            mediaStyle.setMediaSession(session.getSessionToken());
            // Compact view shows the action at index 0, the only action this method adds.
            mediaStyle.setShowActionsInCompactView(0);

            Notification.Builder notificationBuilder = new Notification.Builder(this);

            // Android O and later require a channel for the notification; the same channel id is
            // registered again on every call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel("channel", "audio", importance);
                notificationChannel.enableLights(true);

                notificationManager.createNotificationChannel(notificationChannel);

                notificationBuilder = new Notification.Builder(getApplicationContext(), "channel")
                        .setSmallIcon(R.raw.app_icon)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.raw.app_icon))
                        .setContentTitle(title)
                        .setContentText(subtitle)
                        .setStyle(mediaStyle);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <  Build.VERSION_CODES.O) {
                notificationBuilder = new Notification.Builder(getApplicationContext())
                        .setSmallIcon(R.raw.app_icon)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.raw.app_icon))
                        .setContentTitle(title)
                        .setContentText(subtitle)
                        .setStyle(mediaStyle);
            }

            // With no player, no action is added and the notification shows no button.
            if(player != null) {
                if (player.isPlaying()) {
                    notificationBuilder.addAction(createAction(R.raw.play_button, "PLAY", PLAY_AUDIO));
                } else if (!player.isPlaying()) {
                    notificationBuilder.addAction(createAction(R.raw.pause_button, "PAUSE", PAUSE_AUDIO));
                }
            }

            // The fixed id 3 makes each call replace the previous notification instead of adding
            // another.
            notificationManager.notify(3, notificationBuilder.build());
        }

    }

    private Notification.Action createAction(int icon, String title, String action) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent pendingIntent = new Intent(getApplicationContext(), NativeBackgroundService.class);
            pendingIntent.setAction(action);

            // Every button uses request code 1, but intents with different actions still yield
            // distinct PendingIntents, because the action is part of the intent match.
            PendingIntent playIntent = PendingIntent.getService(getApplicationContext(), 1, pendingIntent, 0);
            return new Notification.Action.Builder( icon, title, playIntent).build();
        }
        // Below Lollipop this returns null; its only caller runs on Lollipop and later.
        return null;
    }

    /**
     * Runs on every CREATE_MUSIC and replaces the static player and the session, releasing the old
     * ones. prepare() is synchronous, so this blocks the calling thread until the source is ready.
     * When setDataSource or prepare fails, the player is released and nothing plays.
     */
    private void createAudioPlayer(Intent intent) {
        if (player != null) player.release();
        if (session != null) session.release();
        player = new MediaPlayer();

        try {
            // The path extra is the streamURL that NativeAudioBackground.playAudio puts on the
            // create intent.
            String filePath = (String)intent.getExtras().get("path");
            player.setDataSource(filePath);
        } catch (IOException e1) {

            e1.printStackTrace();
            player.release();
            player = null;
            return;
        }

        try {
            player.prepare();
        } catch (IOException e) {

            e.printStackTrace();
            player.release();
            player = null;
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The session exists only on Lollipop and later, so on older versions the prepared
            // player is never started and isPlaying stays false.
            session = new MediaSession(this, "MusicService");
            session.setCallback(new MediaSession.Callback() {
                @Override
                public void onPlay() {
                    // Each callback reports its status to Unity and sets isPlaying to match, so
                    // NativeAudioBackground.isAudioPlaying reflects the session's last command.
                    UnitySendMessage("PLAY");
                    player.start();
                    isPlaying = true;
                }

                @Override
                public void onPause() {
                    UnitySendMessage("PAUSE");
                    player.pause();
                    isPlaying = false;
                }

                @Override
                public void onStop() {
                    UnitySendMessage("STOP");
                    player.stop();
                    isPlaying = false;
                }
            });

            // These flags let the session receive transport controls and media buttons.
            session.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS
                    | MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);

            // Playing through the controller runs onPlay, which also reports PLAY, so Unity can
            // receive PLAY twice at start.
            session.getController().getTransportControls().play();
            UnitySendMessage("PLAY");

            // The extras replace the stored title and subtitle, which later notifications reuse.
            notificationTitle = (String)intent.getExtras().get("title");
            notificationSubtitle = (String)intent.getExtras().get("subtitle");
            createNotification(notificationTitle, notificationSubtitle);
            isPlaying = true;
        }

    }

    private void UnitySendMessage(String status) {
        // Calls the ReceiveMessage method on the Unity GameObject named AudioBackgroundService
        // with the status string.
        UnityPlayer.UnitySendMessage("AudioBackgroundService", "ReceiveMessage", status);
    }
}
