/*
 * Tests PermissionGranter's check against granted and ungranted permissions, and its request path.
 * The request test does the system's part: it reads the permission-request intent the helper
 * started, answers with one grant and one denial, and expects one callback per permission in
 * request order. It also expects the helper's fragment to be gone afterwards.
 */
package com.jalveto.core.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionGranterTest {
    private final Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

    @Test
    public void checksAPermission() {
        shadowOf(game).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(PermissionGranter.isPermissionGranted(game, Manifest.permission.CAMERA));
        assertFalse(PermissionGranter.isPermissionGranted(game, Manifest.permission.RECORD_AUDIO));
    }

    @Test
    public void asksForPermissionsAndReportsEachResult() {
        List<String> results = new ArrayList<>();
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        // The callback is called once per permission, with its name and whether it was granted.
        PermissionGranter.grantPermission(game, asked, (permission, granted) -> results.add(permission + " " + granted));
        // The request intent is only found after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        assertArrayEquals(asked, request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // The user allows the camera and refuses the microphone; Android hands the answer back.
        shadowOf(game).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}));
        // Drains the looper again so the answer is handled before the results are read.
        shadowOf(Looper.getMainLooper()).idle();

        // Results follow the order of the asked array and pair each name with the matching grant
        // result.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA + " true", Manifest.permission.RECORD_AUDIO + " false"), results);
        // The fragment tagged "PermissionGranterFragment" is removed once the answer has been
        // handled.
        assertNull(game.getFragmentManager().findFragmentByTag("PermissionGranterFragment"));
    }
}
