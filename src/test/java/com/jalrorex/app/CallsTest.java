/*
 * Tests MgCalls and the MgPush ringing calls with the app off screen: setup launches MainActivity,
 * turns notices on through configure, then pauses and stops it. Rings come from MgPush calls,
 * direct MgCalls.ring calls or pushes delivered through Start.push. The ringing notice is found by
 * its MgCalls.TAG tag, and ring tokens are made here from the key under test.
 */
package com.jalrorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Ring proof, ringing, stopping, declining, pushes and the call service. The app starts off screen. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private static final byte[] KEY = new byte[32];
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launchAndLeave() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        push("configure", "{\"on\":true}");
        controller.pause().stop();
    }

    private JSONObject push(String method, String options) throws Exception {
        return Start.call(activity, "MgPush", method, options);
    }

    /**
     * Makes a ring token the way the tests expect MgCalls to check it: HMAC-SHA256 over the text
     * toque, a newline and the call id, cut to its first 16 bytes and Base64-encoded on one line.
     */
    private static String token(byte[] key, String callId) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        byte[] tag = mac.doFinal(("toque\n" + callId).getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(Arrays.copyOf(tag, 16), Base64.NO_WRAP);
    }

    private static String keys(byte[]... keys) {
        JSONArray array = new JSONArray();
        for (byte[] key : keys) array.put(Base64.encodeToString(key, Base64.NO_WRAP));
        return "{\"keys\":" + array + "}";
    }

    private static Notification ringing() {
        for (StatusBarNotification shown : Start.notifications()) {
            if (MgCalls.TAG.equals(shown.getTag())) return shown.getNotification();
        }
        return null;
    }

    @Test
    public void ringAllowedNeedsATokenFromAnInstalledKey() throws Exception {
        Context context = activity;
        // Before any setRingKeys, a call id without a token is enough, but a null call id is
        // refused.
        assertTrue(MgCalls.ringAllowed(context, "c1", null));
        assertFalse(MgCalls.ringAllowed(context, null, null));

        // Once keys are installed, a token passes only if made over the same call id: KEY's token
        // for c2 fails for c1, and a missing token fails.
        push("setRingKeys", keys(new byte[32], KEY));
        assertTrue(MgCalls.ringAllowed(context, "c1", token(KEY, "c1")));
        assertFalse(MgCalls.ringAllowed(context, "c1", token(KEY, "c2")));
        assertFalse(MgCalls.ringAllowed(context, "c1", null));

        byte[] longKey = new byte[49];
        push("setRingKeys", keys(longKey));
        // A 49-byte key installed alone does not pass even its own token, and an empty list
        // refuses KEY's token, unlike the no-keys state above.
        assertFalse(MgCalls.ringAllowed(context, "c1", token(longKey, "c1")));
        push("setRingKeys", "{\"keys\":[]}");
        assertFalse(MgCalls.ringAllowed(context, "c1", token(KEY, "c1")));
    }

    @Test
    public void ringAndStopRingingFromTheWebApp() throws Exception {
        push("ring", "{\"callId\":\"c1\"}");
        assertNotNull(ringing());
        // Stopping another id leaves c1 ringing; once c1 is stopped, ringing it again posts
        // nothing.
        push("stopRinging", "{\"callId\":\"c2\"}");
        assertNotNull(ringing());
        push("stopRinging", "{\"callId\":\"c1\"}");
        assertNull(ringing());
        push("ring", "{\"callId\":\"c1\"}");
        assertNull(ringing());

        push("ring", "{\"callId\":\"c3\"}");
        // stopRinging without a callId ends the ring, and with notices off a new id does not ring.
        push("stopRinging", "{}");
        assertNull(ringing());
        push("configure", "{\"on\":false}");
        push("ring", "{\"callId\":\"c4\"}");
        assertNull(ringing());
    }

    @Test
    public void declineFromTheNotificationReachesTheWebApp() throws Exception {
        push("ring", "{\"callId\":\"c1\"}");
        // The first action is decline; sending it queues work on the main looper, which is idled
        // before the notice is checked.
        ringing().actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ringing());
        assertEquals("c1", push("declined", "{}").getJSONObject("data").getJSONArray("declined").getString(0));
        assertTrue(MgCalls.stopped(activity).contains("c1"));
        // Still refused once the stopped list has been emptied: it was declined.
        MgCalls.prefs(activity).edit().remove("stopped").commit();
        push("ring", "{\"callId\":\"c1\"}");
        assertNull(ringing());
    }

    @Test
    public void pushesWhileAway() throws Exception {
        push("setRingKeys", keys(KEY));
        // A push with t set to m gives the message notice, tagged mg-push.
        Start.push(new JSONObject("{\"t\":\"m\"}"));
        assertEquals("mg-push", Start.notifications()[0].getTag());
        // Ring pushes carry the call id in c and the token in g: c2's token does not ring c1, c1's
        // does, and a push with t x and c c1 stops it.
        Start.push(new JSONObject().put("t", "c").put("c", "c1").put("g", token(KEY, "c2")));
        assertNull(ringing());
        Start.push(new JSONObject().put("t", "c").put("c", "c1").put("g", token(KEY, "c1")));
        assertNotNull(ringing());
        Start.push(new JSONObject("{\"t\":\"x\",\"c\":\"c1\"}"));
        assertNull(ringing());
    }

    @Test
    public void pushesWhileVisibleOnlyStop() throws Exception {
        controller.restart().resume();
        MgCalls.ring(activity, "c1");
        Start.push(new JSONObject("{\"t\":\"m\"}"));
        // While visible, neither the message push nor a ring push for c2 adds a notice; the
        // ringing pref still names c1, and a stop push still ends it.
        Start.push(new JSONObject("{\"t\":\"c\",\"c\":\"c2\"}"));
        assertEquals(1, Start.notifications().length);
        assertEquals("c1", MgCalls.prefs(activity).getString("ringing", null));
        Start.push(new JSONObject("{\"t\":\"x\",\"c\":\"c1\"}"));
        assertNull(ringing());
    }

    @Test
    public void callServiceHoldsAnOngoingNotice() throws Exception {
        push("callService", "{\"on\":true,\"video\":true}");
        // Robolectric only records the service start; runServices creates and starts the service,
        // whose ongoing notice is then read.
        Start.runServices();
        assertEquals("Chamada em curso",
            Start.notifications()[0].getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        push("callService", "{\"on\":false}");
        Start.runServices();
        assertEquals(0, Start.notifications().length);
    }
}
