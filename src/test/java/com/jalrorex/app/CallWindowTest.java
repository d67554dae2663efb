/*
 * Replays intents from the ringing-call notification into MainActivity and checks what it shows
 * and hands on. Setup turns notices on, rings call c1 and keeps its notification, and each test
 * launches with that notification's action or content intent. Whether the activity sits over the
 * lock screen is read from Robolectric's shadow. The call handed on is read from MgPush.takeCall
 * replies or from a call event reaching a registered listener.
 */
package com.jalrorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The lock-screen window for the ringing call, and the call that the notification hands to the web app. */
@RunWith(RobolectricTestRunner.class)
public class CallWindowTest {
    private Notification ring;

    @Before
    public void ring() {
        MgNotifications.prefs(RuntimeEnvironment.getApplication()).edit().putBoolean("on", true).commit();
        MgCalls.ring(RuntimeEnvironment.getApplication(), "c1");
        ring = Start.notifications()[0].getNotification();
    }

    /**
     * Takes the intent a PendingIntent wraps from its shadow, so a test can start the activity
     * with what a tap would send without firing it.
     */
    private static Intent intentOf(PendingIntent pending) {
        return shadowOf(pending).getSavedIntent();
    }

    private static boolean overLockScreen(MainActivity activity) {
        // Show-when-locked and turn-screen-on must always match; a mismatch fails the test before
        // the first flag is returned.
        assertEquals(shadowOf(activity).getShowWhenLocked(), shadowOf(activity).getTurnScreenOn());
        return shadowOf(activity).getShowWhenLocked();
    }

    @Test
    public void coldLaunchFromAnswerShowsOverTheLockScreenAndTakeCallHandsItOnce() throws Exception {
        // A cold start from the notification's second action, which the takeCall reply below shows
        // is answer.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intentOf(ring.actions[1].actionIntent)).setup().get();
        assertTrue(overLockScreen(activity));
        JSONObject taken = Start.call(activity, "MgPush", "takeCall", "{}").getJSONObject("data");
        assertEquals("c1", taken.getString("callId"));
        assertEquals("answer", taken.getString("action"));
        assertEquals(0, taken.getJSONArray("declined").length());
        // The first takeCall consumes the call, so the second reply carries no callId.
        assertFalse(Start.call(activity, "MgPush", "takeCall", "{}").getJSONObject("data").has("callId"));

        Start.call(activity, "MgPush", "endCallWindow", "{}");
        assertFalse(overLockScreen(activity));
    }

    @Test
    public void staleOrHistoryLaunchesDoNotShow() {
        // The content intent with its call id swapped for c0, not the ringing c1: besides not
        // raising the window, the stale id is stripped from the activity's intent.
        Intent stale = intentOf(ring.contentIntent).putExtra(MgCalls.EXTRA_CALL, "c0");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, stale).setup().get();
        assertFalse(overLockScreen(activity));
        assertNull(activity.getIntent().getStringExtra(MgCalls.EXTRA_CALL));

        // The right call id, but marked as launched from history, does not raise the window
        // either.
        Intent history = intentOf(ring.contentIntent).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        assertFalse(overLockScreen(Robolectric.buildActivity(MainActivity.class, history).setup().get()));
    }

    @Test
    public void openingTheRingingCallWhileAliveReachesTheListener() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Start.send(activity, "{\"type\":\"message\",\"callbackId\":\"on-call\",\"pluginId\":\"MgPush\","
            + "\"methodName\":\"addListener\",\"options\":{\"eventName\":\"call\"}}");
        Start.call(activity, "MgPush", "declined", "{}");

        // Delivered to the running activity through onNewIntent, the tap raises the window and
        // sends the listener registered above under callbackId on-call the call with action open.
        controller.newIntent(intentOf(ring.contentIntent));
        assertTrue(overLockScreen(activity));
        JSONObject call = Start.reply(activity, "on-call").getJSONObject("data");
        assertEquals("c1", call.getString("callId"));
        assertEquals("open", call.getString("action"));
    }
}
