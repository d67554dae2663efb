package com.jalrorex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.getcapacitor.MessageHandler;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.util.Iterator;

/**
 * The start: Robolectric as Android launches MainActivity with the real bridge and plugins, then a
 * file plays the web app's and FCM's part, a line at a time. Run it with
 * {@code mvn test -Dtest=Start -Dcalls=example/calls.txt}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    private static ServiceController<MgCallService> callService;

    @Test
    public void run() throws Exception {
        Security.addProvider(new AndroidKeyStoreStandIn());
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
                if (line.isBlank()) continue;
                System.out.println("> " + line);
                if (line.startsWith("{")) {
                    System.out.println("< " + post(controller.get(), line));
                } else if (line.startsWith("push ")) {
                    push(new JSONObject(line.substring("push ".length())));
                } else if (line.equals("pause")) {
                    controller.pause().stop();
                } else if (line.equals("resume")) {
                    controller.restart().resume();
                } else {
                    throw new IllegalArgumentException("unknown line: " + line);
                }
                runServices();
                for (StatusBarNotification shown : notifications()) {
                    Bundle extras = shown.getNotification().extras;
                    System.out.println("  notification " + shown.getTag() + ": "
                        + extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                        + extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
        } finally {
            Security.removeProvider(AndroidKeyStoreStandIn.NAME);
        }
    }

    /** Posts a message as Capacitor's JavaScript does and returns what fromNative receives. */
    static JSONObject post(MainActivity activity, String json) throws Exception {
        send(activity, json);
        return reply(activity, new JSONObject(json).getString("callbackId"));
    }

    /** Posts without waiting, as the web app's addListener does. */
    static void send(MainActivity activity, String json) {
        // Blanks the last script, so reply() cannot take an earlier answer under the same callbackId.
        activity.getBridge().getWebView().evaluateJavascript("", null);
        handler(activity).postMessage(json);
    }

    static MessageHandler handler(MainActivity activity) {
        return (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    }

    /** Waits for what reaches the WebView for this callbackId. */
    static JSONObject reply(MainActivity activity, String callbackId) throws Exception {
        ShadowWebView web = shadowOf(activity.getBridge().getWebView());
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The plugin runs on Capacitor's own thread and its reply comes back through the main looper.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            if (main.isIdle()) Thread.sleep(5);
            else main.runOneTask();
            String js = web.getLastEvaluatedJavascript();
            if (js.startsWith(FROM_NATIVE) && js.contains("\"callbackId\":\"" + callbackId + "\"")) {
                return new JSONObject(js.substring(FROM_NATIVE.length(), js.length() - 1));
            }
        }
        throw new AssertionError("no reply for callback " + callbackId);
    }

    /** A call of the web app: pluginId.method(options), answered under the callbackId method. */
    static JSONObject call(MainActivity activity, String pluginId, String method, String options) throws Exception {
        return post(activity, "{\"type\":\"message\",\"callbackId\":\"" + method + "\",\"pluginId\":\"" + pluginId
            + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    }

    /** Delivers a data map to MgMessagingService as FCM does. */
    static void push(JSONObject data) throws Exception {
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            bundle.putString(key, data.getString(key));
        }
        Robolectric.buildService(MgMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
    }

    /** Creates and starts, or destroys, the call service that the app started or stopped, as Android would. */
    static void runServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            if (callService == null) callService = Robolectric.buildService(MgCallService.class, intent).create();
            callService.withIntent(intent).startCommand(0, 1);
        }
        while (app.getNextStoppedService() != null && callService != null) {
            callService.destroy();
            callService = null;
        }
    }

    static StatusBarNotification[] notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getActiveNotifications();
    }
}
