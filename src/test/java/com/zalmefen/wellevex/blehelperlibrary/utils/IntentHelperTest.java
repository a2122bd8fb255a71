/*
 * Checks IntentHelper's queue of intents that have a time to live. An intent added with 1000 ms is
 * returned once and then no more, and one added with 100 ms is no longer returned after the clock
 * moves 200 ms.
 */
package com.zalmefen.wellevex.blehelperlibrary.utils;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class IntentHelperTest {
    private static final String ACTION = "com.wellevex.test.ACTION";

    @Test
    public void queuedIntentIsTakenOnceWithinItsTimeToLive() throws InterruptedException {
        IntentHelper helper = IntentHelper.getInstance();
        Intent fresh = new Intent(ACTION);
        Intent expiring = new Intent(ACTION);
        // Robolectric's clock moves only when someone sleeps: holding it keeps the helper's expiry
        // thread from moving it while the test looks.
        try {
            synchronized (ShadowPausedSystemClock.class) {
                helper.add(fresh, 1000);
                assertSame(fresh, helper.waitForIntentType(ACTION, 1000));
                // Taking the intent removes it, so a second wait on the same action returns null.
                assertNull(helper.waitForIntentType(ACTION, 500));
                helper.add(expiring, 100);
                ShadowSystemClock.advanceBy(Duration.ofMillis(200));
            }
            // Outside the lock the helper's thread can see the advanced clock; this real sleep
            // gives it time to act before the final wait expects nothing.
            Thread.sleep(200);
            assertNull(helper.waitForIntentType(ACTION, 250));
        } finally {
            // The helper is a shared instance, so cleanUp runs even after a failed assert, keeping
            // its state out of other tests.
            helper.cleanUp();
        }
    }
}
