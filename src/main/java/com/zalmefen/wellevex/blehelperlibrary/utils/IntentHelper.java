package com.zalmefen.wellevex.blehelperlibrary.utils;

import android.content.Intent;
import android.os.SystemClock;

import com.zalmefen.wellevex.mpidlibrary.utils.ILogger;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/*** Helper to keep track of broadcast intents that may come from our service,
 * so that callers can pick up an intent that arrived within its time to live. ***/
public class IntentHelper {


    private static final String TAG = "IntentHelper";
    private ConcurrentLinkedQueue<IntentData> mIntentQueue;
    private volatile boolean mUpdateThreadRunning;


    private static IntentHelper mInstance = null;

    /**
     * Creates the single instance lazily; the lock is taken only while none exists yet.
     */
    public static IntentHelper getInstance() {
        if (mInstance == null) {
            synchronized (IntentHelper.class) {
                if (mInstance == null) {
                    mInstance = new IntentHelper();
                }
            }
        }

        return mInstance;
    }


    /**
     * The queue is created before the background thread starts. That thread then drops expired
     * intents every 100 ms until cleanUp.
     */
    private IntentHelper() {
        mIntentQueue = new ConcurrentLinkedQueue<>();
        Thread updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mUpdateThreadRunning) {
                    RemoveExpiredIntents();
                    SystemClock.sleep(100);
                }
            }

            /*** Removes the intents that have outlived their time to live ***/
            private void RemoveExpiredIntents() {
                // ConcurrentLinkedQueue iterators are weakly consistent, so removing during this
                // loop does not throw ConcurrentModificationException.
                for (IntentData data : mIntentQueue) {
                    if (data.hasExpired()) {
                        ILogger.d(TAG, String.format("intent data expired.. removing [%s]",
                                data.getIntent().getAction()));
                        mIntentQueue.remove(data);
                    }
                }
            }
        });

        mUpdateThreadRunning = true;
        updateThread.start();
    }

    /** Method for adding intent to queue with specified time to live **/

    public void add(Intent intent, long timeToLiveMs) {

        IntentData id = new IntentData(intent, timeToLiveMs);
        mIntentQueue.add(id);
        ILogger.d(TAG, "*********** I GOT AN INTENT");

        if (intent.hasExtra("MAC_ADDRESS")) {
            ILogger.d(TAG, "********** THE INTENT HAS THIS DATA:" + intent.getStringExtra("MAC_ADDRESS"));
        }

    }

    /**
     * Blocking method - will check against the action string of the intent to match and discard
     * if one has arrived since creating this watch.
     *
     * @param actionStringToWatchFor the intent action to wait for
     * @param timeoutMs how long to wait
     * @return intent or null if timeout occurred
     */
    public Intent waitForIntentType(String actionStringToWatchFor, long timeoutMs) {
        // check initial
        Intent result = null;

        // Polls every 250 ms, so a 1000 ms timeout gives 4 checks. A timeout of 0 or less checks
        // nothing and returns null.
        for (long i = 0; i < timeoutMs; i += 250) {

            ILogger.d(TAG, "*********** I'M WAITING FOR INTENT TYPE " + actionStringToWatchFor);

            // Matches any unexpired intent already queued, including ones added before this call.
            // Matching consumes it, so a second waiter will not get the same intent.
            result = typeInQueue(actionStringToWatchFor, true);

            if (result != null) {
                return result;
            }

            SystemClock.sleep(250);
        }

        return result;
    }

    private Intent typeInQueue(String actionStringToWatchFor, boolean consume) {
        Intent result = null;

        for (Iterator<IntentData> iterator = mIntentQueue.iterator(); iterator.hasNext(); ) {
            IntentData id = iterator.next();
            Intent candValue = id.getIntent();
            ILogger.d(TAG, "*********** INTENT QUEUE: " + candValue.getAction());

            // Compares the exact action string. Iteration runs from the head, so the oldest match
            // wins.
            if (candValue.getAction().equals(actionStringToWatchFor)) {
                result = candValue;
                if (consume) {
                    iterator.remove();
                }
                break;
            }
        }
        return result;
    }


    /*** Stops the update thread ***/
    public void cleanUp() {
        // The loop ends after its current sleep, and intents no longer expire afterwards.
        mUpdateThreadRunning = false;
    }

    /** Method for clearing intents in the intent queue **/

    public void clearIntents() {
        if (mIntentQueue != null) {
            mIntentQueue.clear();
        }

    }

        /*** Private class to capture the time and intent ***/

    private class IntentData {
        private Intent mIntent;
        private long mTimeOfCreation, mTimeToLive;

        IntentData(Intent i, long ttl) {
            mIntent = i;
            mTimeOfCreation = SystemClock.uptimeMillis();
            mTimeToLive = ttl;
        }

        boolean hasExpired() {
            // Expiry needs strictly more than the time to live; uptimeMillis does not advance
            // during deep sleep.
            return SystemClock.uptimeMillis() - mTimeOfCreation > mTimeToLive;
        }

        Intent getIntent() {
            return mIntent;
        }

    }


}
