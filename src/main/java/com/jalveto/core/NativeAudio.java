/*
 * Mutes and restores the device music stream from Unity. Mute saves the current music volume in
 * LastVolume and sets the stream to 0; UnMute writes the saved value back. Both return whether the
 * stream volume read back afterwards equals the target.
 */
package com.jalveto.core;

import android.content.Context;
import android.media.AudioManager;

import com.unity3d.player.UnityPlayer;

public abstract class NativeAudio {
    public static boolean Mute() {
        return SetMute(true);
    }

    public static boolean UnMute() {
        return SetMute(false);
    }

    /**
     * Starts at 0, so UnMute before any Mute sets the volume to 0; a second Mute saves 0 over the
     * earlier level.
     */
    private static int LastVolume = 0;

    private static boolean SetMute(boolean mute) {
        Context context = UnityPlayer.currentActivity;

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (mute) {
            LastVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
        else {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, LastVolume, 0);
        }

        int checkVolume = mute ? 0 : LastVolume;
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == checkVolume;
    }
}
