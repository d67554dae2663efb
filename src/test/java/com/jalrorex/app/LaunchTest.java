/*
 * Launches MainActivity and checks that its bridge holds both the MgPush and MgVault plugins. It
 * then posts a configure message shaped like one from Capacitor's JavaScript, and checks that the
 * call succeeds and that its on flag and text land in MgNotifications.prefs.
 */
package com.jalrorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchRegistersBothPluginsAndConfigureReachesPrefs() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.getBridge().getPlugin("MgPush"));
        assertNotNull(activity.getBridge().getPlugin("MgVault"));

        JSONObject reply = Start.post(activity,
            "{\"type\":\"message\",\"callbackId\":\"7\",\"pluginId\":\"MgPush\",\"methodName\":\"configure\","
                + "\"options\":{\"on\":true,\"text\":\"New messages\"}}");
        // The whole reply is the failure message, so a failed call shows the plugin's error.
        assertTrue(reply.toString(), reply.getBoolean("success"));
        assertTrue(MgNotifications.prefs(activity).getBoolean("on", false));
        assertEquals("New messages", MgNotifications.prefs(activity).getString("text", null));
    }
}
