package com.jalveto.core;

import static org.junit.Assert.*;

import com.unity3d.player.UnityPlayerActivity;
import com.zalmefen.wellevex.blehelperlibrary.unity.UnityBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        UnityPlayerActivity a = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        assertNotNull(NativeShare.getDeviceLanguage());
        UnityBridge b = new UnityBridge(a, null, "com.wellevex.hwaugmoto");
        assertEquals(2, b.GetMpidSessionState());
        assertEquals("raw/app_icon", a.getResources().getResourceName(R.raw.app_icon).split(":")[1]);
        assertEquals("HW Augmoto", a.getString(a.getApplicationInfo().labelRes));
    }
}
