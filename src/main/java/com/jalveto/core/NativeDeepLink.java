/*
 * Unity launcher activity that, when it is created by an intent carrying a data URI, sends that
 * URI as a string to ReceiveMessage on the DeepLinkService GameObject.
 */
package com.jalveto.core;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class NativeDeepLink extends UnityPlayerActivity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Intents without data, such as a plain launch, send nothing.
        if(intent.getData() != null){
            String uriString = intent.getData().toString();
            SendMessage(uriString);
        }
    }

    public static void SendMessage(String message) {
        UnityPlayer.UnitySendMessage("DeepLinkService", "ReceiveMessage", message);
    }

}
