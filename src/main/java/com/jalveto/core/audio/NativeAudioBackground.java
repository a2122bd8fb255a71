/*
 * Static entry points that drive the background audio service from Unity's current activity by
 * sending it action intents through startService, and that read the service's static player and
 * playing flag directly. The isCreated flag picks the start action: the first playAudio sends the
 * create action with the stream path, title and subtitle, later calls only send play, and
 * stopAudio clears the flag so the next playAudio builds a new player.
 */
package com.jalveto.core.audio;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public final class NativeAudioBackground {
    /**
     * True from a playAudio that sent the create action until the next stopAudio; held only in
     * this process's memory.
     */
    private static boolean isCreated;

    public static void playAudio(String streamURL, String title, String subtitle) {
        Activity unityPlayerActivity = UnityPlayer.currentActivity;
        Intent serviceIntent = new Intent(unityPlayerActivity, NativeBackgroundService.class);

        if(streamURL == null) {
            Log.e("null", "It's null for some reason");
        }

        if(!isCreated) {
            serviceIntent.setAction(NativeBackgroundService.CREATE_MUSIC);
            Log.e("PATH", String.valueOf(streamURL));

            isCreated = true;

            // The extras are only sent with the create action, which is the only place the service
            // reads them.
            serviceIntent.putExtra("path", streamURL);
            serviceIntent.putExtra("title", title);
            serviceIntent.putExtra("subtitle", subtitle);
        } else {
            serviceIntent.setAction(NativeBackgroundService.PLAY_AUDIO);
        }

        unityPlayerActivity.startService(serviceIntent);
    }

    public static boolean toggleAudio() {
        Activity unityPlayerActivity = UnityPlayer.currentActivity;
        Intent serviceIntent = new Intent(unityPlayerActivity, NativeBackgroundService.class);

        serviceIntent.setAction(NativeBackgroundService.TOGGLE_AUDIO);
        unityPlayerActivity.startService(serviceIntent);

        // The service handles the intent later on its own thread, so this value may still be the
        // state from before the toggle.
        return NativeBackgroundService.isPlaying;
    }

    public static void pauseAudio() {
        Activity unityPlayerActivity = UnityPlayer.currentActivity;
        Intent serviceIntent = new Intent(unityPlayerActivity, NativeBackgroundService.class);
        serviceIntent.setAction(NativeBackgroundService.PAUSE_AUDIO);
        unityPlayerActivity.startService(serviceIntent);
    }

    public static void stopAudio() {
        Activity unityPlayerActivity = UnityPlayer.currentActivity;
        Intent serviceIntent = new Intent(unityPlayerActivity, NativeBackgroundService.class);
        serviceIntent.setAction(NativeBackgroundService.STOP_AUDIO);
        isCreated = false;
        unityPlayerActivity.startService(serviceIntent);
    }

    public static void playAudioAt(int millisecond) {
        // Seeking and position go straight to the static player rather than through an intent;
        // with no player the seek is skipped and the time reads as 0.
        if(NativeBackgroundService.player != null) {
            NativeBackgroundService.player.seekTo(millisecond);
        }
    }

    public static int currentAudioTime() {
        if(NativeBackgroundService.player != null) {
            return NativeBackgroundService.player.getCurrentPosition();
        }
        return 0;
    }

    public static boolean isAudioPlaying() {
        return NativeBackgroundService.isPlaying;
    }
}
