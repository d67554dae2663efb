package com.jalrorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    @Test
    public void launchRegistersBothPluginsAndConfigureReachesPrefs() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.getBridge().getPlugin("MgPush"));
        assertNotNull(activity.getBridge().getPlugin("MgVault"));

        JSONObject reply = post(activity,
            "{\"type\":\"message\",\"callbackId\":\"7\",\"pluginId\":\"MgPush\",\"methodName\":\"configure\","
                + "\"options\":{\"on\":true,\"text\":\"New messages\"}}");
        assertTrue(reply.toString(), reply.getBoolean("success"));
        assertTrue(MgNotifications.prefs(activity).getBoolean("on", false));
        assertEquals("New messages", MgNotifications.prefs(activity).getString("text", null));
    }

    /** Posts a message as Capacitor's JavaScript does and returns what fromNative receives. */
    static JSONObject post(MainActivity activity, String json) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        ShadowWebView web = shadowOf(webView);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        String callbackId = "\"callbackId\":\"" + new JSONObject(json).getString("callbackId") + "\"";
        webView.evaluateJavascript("", null);
        ((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage(json);
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            if (main.isIdle()) Thread.sleep(5);
            else main.runOneTask();
            String js = web.getLastEvaluatedJavascript();
            if (js.startsWith(FROM_NATIVE) && js.contains(callbackId)) {
                return new JSONObject(js.substring(FROM_NATIVE.length(), js.length() - 1));
            }
        }
        throw new AssertionError("no reply to " + json);
    }
}
