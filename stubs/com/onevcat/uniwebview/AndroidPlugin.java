package com.onevcat.uniwebview;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Stand-in for UniWebView's Android plug-in activity (a Unity host component): a plain
 * UnityPlayerActivity.
 */
public class AndroidPlugin extends UnityPlayerActivity {
}
