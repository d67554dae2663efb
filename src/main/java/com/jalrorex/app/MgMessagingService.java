/*
 * Routes FCM data messages by the field t. An end-of-call message stops the ringing even while the
 * app is visible. Otherwise, and only while MainActivity is hidden, a call rings if its token g
 * passes ringAllowed, and a message shows the generic new-messages notice.
 */
package com.jalrorex.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MgMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String kind = data.get("t");
        String callId = data.get("c");

        if ("x".equals(kind)) {
            MgCalls.stop(this, callId);
            return;
        }
        // Com a app visível é o WebView que trata da chamada e das mensagens.
        if (MainActivity.visible) return;
        if ("c".equals(kind)) {
            if (!MgCalls.ringAllowed(this, callId, data.get("g"))) return;
            MgCalls.ring(this, callId);
        } else if ("m".equals(kind)) {
            MgNotifications.showNewMessages(this);
        }
    }

    @Override
    public void onNewToken(String token) {
        // tokenChanged lets the WebView notice the new token, and the plugin's getToken resets it
        // to false.
        MgNotifications.prefs(this).edit().putString("token", token).putBoolean("tokenChanged", true).apply();
    }
}
