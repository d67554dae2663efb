/*
 * Covers the MgPush calls for notice permission, FCM token, lock state and local notices, each on
 * a freshly launched MainActivity. Most calls go through Start.call and the bridge. The permission
 * request is answered by hand through the activity, and the token calls are invoked on the plugin
 * instance so a static mock of FirebaseMessaging applies. Active notices are compared by their
 * tags.
 */
package com.jalrorex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.service.notification.StatusBarNotification;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashSet;
import java.util.Set;

/** Permission, token, lock state and local notices. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private JSONObject push(String method, String options) throws Exception {
        return Start.call(activity, "MgPush", method, options);
    }

    private Set<String> tags() {
        Set<String> tags = new HashSet<>();
        for (StatusBarNotification shown : Start.notifications()) tags.add(shown.getTag());
        return tags;
    }

    @Test
    public void statusAndPermissionRequest() throws Exception {
        // With notifications disabled in the shadow, status answers granted false; they are turned
        // on again before the request.
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(push("status", "{}").getJSONObject("data").getBoolean("granted"));
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);

        // Sent without waiting, since the answer only comes after the permission result; the
        // request is made from the plugin's thread, so the loop polls the shadow for up to five
        // seconds.
        Start.send(activity, "{\"type\":\"message\",\"callbackId\":\"p\",\"pluginId\":\"MgPush\","
            + "\"methodName\":\"requestPermission\",\"options\":{}}");
        ShadowActivity shadow = shadowOf(activity);
        for (long end = System.currentTimeMillis() + 5000; shadow.getLastRequestedPermission() == null
            && System.currentTimeMillis() < end; ) Thread.sleep(5);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS }, request.requestedPermissions);
        // Granting in the shadow and passing the result to the activity plays the system's part,
        // after which the plugin answers under callbackId p.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] { PackageManager.PERMISSION_GRANTED });
        assertTrue(Start.reply(activity, "p").getJSONObject("data").getBoolean("granted"));
    }

    @Test
    public void tokenFromFcmAndItsChanges() throws Exception {
        // With no FirebaseMessaging mocked, getToken fails with this message while deleteToken
        // still reports success.
        assertEquals("FCM indisponível", push("getToken", "{}").getJSONObject("error").getString("message"));
        assertTrue(push("deleteToken", "{}").getBoolean("success"));

        MgPushPlugin plugin = (MgPushPlugin) activity.getBridge().getPlugin("MgPush").getInstance();
        FirebaseMessaging messaging = mock(FirebaseMessaging.class);
        when(messaging.getToken()).thenReturn(Tasks.forResult("tok-1"));
        // A Mockito static mock is active only on the thread that opened it, so getToken and
        // deleteToken are called here directly on the plugin, with PluginCalls built on the
        // bridge's message handler, not through Capacitor's thread.
        try (MockedStatic<FirebaseMessaging> fcm = mockStatic(FirebaseMessaging.class)) {
            fcm.when(FirebaseMessaging::getInstance).thenReturn(messaging);
            plugin.getToken(new PluginCall(Start.handler(activity), "MgPush", "t", "getToken", new JSObject()));
            assertEquals("tok-1", Start.reply(activity, "t").getJSONObject("data").getString("token"));
            plugin.deleteToken(new PluginCall(Start.handler(activity), "MgPush", "d", "deleteToken", new JSObject()));
        }
        // After both calls, auto-init has been enabled and the token deleted in FirebaseMessaging,
        // yet tok-1 stays stored and tokenChanged is false.
        verify(messaging).setAutoInitEnabled(true);
        verify(messaging).deleteToken();
        assertEquals("tok-1", MgNotifications.prefs(activity).getString("token", null));
        assertFalse(MgNotifications.prefs(activity).getBoolean("tokenChanged", true));

        // A token from the messaging service replaces the stored one and sets tokenChanged.
        Robolectric.buildService(MgMessagingService.class).create().get().onNewToken("tok-2");
        assertEquals("tok-2", MgNotifications.prefs(activity).getString("token", null));
        assertTrue(MgNotifications.prefs(activity).getBoolean("tokenChanged", false));
    }

    @Test
    public void lockState() throws Exception {
        shadowOf(activity.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        assertTrue(push("lockState", "{}").getJSONObject("data").getBoolean("locked"));
    }

    @Test
    public void showAndClearLeaveTheRingingCall() throws Exception {
        push("configure", "{\"on\":true}");
        MgCalls.ring(activity, "c1");
        MgNotifications.showNewMessages(activity);
        // Two local notices join the ringing call and the message notice; the one tagged b has no
        // title or text.
        push("show", "{\"tag\":\"a\",\"title\":\"Ana\",\"text\":\"Olá\"}");
        push("show", "{\"tag\":\"b\"}");
        assertEquals(Set.of("mg-call", "mg-push", "a", "b"), tags());
        // Clearing tag a also takes away the mg-push notice but keeps b; clearing without a tag
        // leaves only the ringing call.
        push("clear", "{\"tag\":\"a\"}");
        assertEquals(Set.of("mg-call", "b"), tags());
        push("clear", "{}");
        assertEquals(Set.of("mg-call"), tags());
    }

    @Test
    public void onScreenClearsMessageNotices() throws Exception {
        push("configure", "{\"on\":true}");
        controller.pause().stop();
        MgCalls.ring(activity, "c1");
        MgNotifications.showNewMessages(activity);
        // Returning on screen after both notices were posted leaves only the ringing call.
        controller.restart().resume();
        assertEquals(Set.of("mg-call"), tags());
    }
}
