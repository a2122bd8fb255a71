/*
 * Robolectric tests for background audio: the game calls NativeAudioBackground's static methods,
 * which start NativeBackgroundService with command intents, and the tests then check the service's
 * player, its media notification and what was sent to the game. deliver() does the system's part,
 * handing the oldest started intent to onStartCommand and draining the main looper. Two shadows
 * replace MediaSession.setCallback and the transport controls, so play, pause and stop from the
 * controls reach the session's callback later, on the main looper. The game's side is read from
 * logs tagged "Unity", and the notification from NotificationManager under id 3. stopAudio runs
 * after every test, so a playing player is not carried into the next one.
 */
package com.jalveto.core.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BackgroundAudioTest.SessionCallbacks.class, BackgroundAudioTest.SystemTransportControls.class})
public class BackgroundAudioTest {
    private static final String STREAM = "https://radio.example/stream.mp3";

    /** The system's media session service: it keeps the session's callback... */
    @Implements(MediaSession.class)
    public static class SessionCallbacks {
        /**
         * Static because the shadowed session and the transport controls are separate objects; the
         * last session to set a callback receives every command.
         */
        static MediaSession.Callback callback;

        @Implementation
        protected void setCallback(MediaSession.Callback sessionCallback) {
            callback = sessionCallback;
        }
    }

    /** ...and hands it the transport controls' commands later, on the main looper. */
    @Implements(MediaController.TransportControls.class)
    public static class SystemTransportControls {
        private static void post(Runnable command) {
            // Posting instead of calling means a command only runs when the main looper is
            // drained, as deliver() does.
            new Handler(Looper.getMainLooper()).post(command);
        }

        @Implementation
        protected void play() {
            // The method reference reads SessionCallbacks.callback when play() is called, so
            // calling it before any session has set a callback throws a NullPointerException at
            // that point.
            post(SessionCallbacks.callback::onPlay);
        }

        @Implementation
        protected void pause() {
            post(SessionCallbacks.callback::onPause);
        }

        @Implementation
        protected void stop() {
            post(SessionCallbacks.callback::onStop);
        }
    }

    private final Application application = RuntimeEnvironment.getApplication();
    private final NativeBackgroundService service;
    private int startId;

    public BackgroundAudioTest() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // ShadowMediaPlayer only accepts registered sources; this registers STREAM with a 60000 ms
        // duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Only created; the service receives commands solely through deliver().
        service = Robolectric.buildService(NativeBackgroundService.class).create().get();
    }

    /** Android starts the service with the command the game sent. */
    private void deliver() {
        // Takes the oldest intent the game started, so each deliver() handles one command in the
        // order they were sent.
        Intent command = shadowOf(application).getNextStartedService();
        // startId rises with each delivery, as it does for successive start requests.
        service.onStartCommand(command, 0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> gameHeard() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Strips the receiver prefix so assertions compare bare commands such as "PLAY".
            messages.add(item.msg.replace("AudioBackgroundService.ReceiveMessage: ", ""));
        }
        return messages;
    }

    private String notificationAction() {
        // Id 3 is where the service's media notification is read from; the first action's title
        // names what pressing it would do next.
        Notification notification = shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
        return notification.actions[0].title.toString();
    }

    @After
    public void stop() {
        // Runs after every test, even a failing one, so the player is stopped before the next
        // test.
        NativeAudioBackground.stopAudio();
        deliver();
    }

    @Test
    public void playCreatesThePlayerAndItsMediaNotification() {
        NativeAudioBackground.playAudio(STREAM, "Song", "Artist");
        deliver();

        assertTrue(NativeBackgroundService.player.isPlaying());
        assertTrue(NativeAudioBackground.isAudioPlaying());
        assertTrue(gameHeard().contains("PLAY"));
        Notification notification = shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
        assertEquals("Song", shadowOf(notification).getContentTitle().toString());
        assertEquals("Artist", shadowOf(notification).getContentText().toString());
        assertEquals("PAUSE", notificationAction());
    }

    @Test
    public void controlsDrivePlayback() {
        NativeAudioBackground.playAudio(STREAM, "Song", "Artist");
        deliver();
        MediaPlayer first = NativeBackgroundService.player;
        ShadowLog.clear();

        // toggleAudio returns true when the toggle pauses playback and false when it resumes it,
        // as the two calls show.
        assertTrue(NativeAudioBackground.toggleAudio());
        deliver();
        assertFalse(NativeAudioBackground.isAudioPlaying());
        assertEquals("PLAY", notificationAction());
        assertFalse(NativeAudioBackground.toggleAudio());
        deliver();
        assertTrue(NativeAudioBackground.isAudioPlaying());
        assertEquals("PAUSE", notificationAction());
        NativeAudioBackground.pauseAudio();
        deliver();
        assertFalse(NativeAudioBackground.isAudioPlaying());
        assertEquals("PLAY", notificationAction());
        NativeAudioBackground.playAudio(STREAM, "Song", "Artist");
        deliver();
        assertTrue(NativeAudioBackground.isAudioPlaying());
        assertEquals("PAUSE", notificationAction());
        NativeAudioBackground.playAudioAt(5000);
        // Only the main looper is drained here; no service command is delivered for the seek.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5000, NativeAudioBackground.currentAudioTime());
        NativeAudioBackground.stopAudio();
        deliver();
        assertFalse(NativeAudioBackground.isAudioPlaying());
        // ShadowLog.clear() dropped the first PLAY, so the list starts with the first toggle's
        // PAUSE.
        assertEquals(Arrays.asList("PAUSE", "PLAY", "PAUSE", "PLAY", "STOP"), gameHeard());

        NativeAudioBackground.playAudio(STREAM, "Song", "Artist");
        deliver();
        // Playing after a stop creates a new player rather than reusing the old one.
        assertNotSame(first, NativeBackgroundService.player);
        // END is the state ShadowMediaPlayer reaches after release(), so the stopped player was
        // released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void unreachableStreamIsNotReportedAsPlaying() {
        String unreachable = "https://radio.example/gone.mp3";
        // Makes setDataSource throw this IOException for the unreachable URL.
        ShadowMediaPlayer.addException(DataSource.toDataSource(unreachable), new IOException("unreachable"));
        NativeAudioBackground.playAudio(unreachable, "Song", "Artist");
        deliver();
        assertFalse(NativeAudioBackground.isAudioPlaying());
        // The failed start must not report PLAY to the game.
        assertFalse(gameHeard().contains("PLAY"));
    }
}
