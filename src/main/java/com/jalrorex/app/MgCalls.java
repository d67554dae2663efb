package com.jalrorex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Toque e notificação de chamada a receber.
 *
 * Os textos e o interruptor do toque vêm da WebView (MgPushPlugin.configure)
 * e ficam em SharedPreferences, tal como o último callId a tocar.
 *
 * A «recusa» e o «parada» são listas de callId persistidas, para que valham
 * mesmo quando a WebView não está viva.
 */
final class MgCalls {
    static final String CHANNEL = "chamadas-v1";
    static final String TAG = "mg-call";
    static final String EXTRA_CALL = "mg_call";
    static final String EXTRA_ACTION = "mg_call_action";
    /**
     * Combined with TAG, this identifies the incoming-call notification.
     * MgNotifications.clear(Context) skips entries with this tag.
     */
    private static final int ID = 7;
    private static final long RING_MS = 45_000;

    static SharedPreferences prefs(Context context) {
        return MgNotifications.prefs(context);
    }

    private static void ensureChannel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Channel sound, vibration and name are fixed once the channel exists. Changing them needs
        // a new CHANNEL id.
        if (manager.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL,
            prefs(context).getString("callChannel", "Chamadas"),
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setSound(
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        );
        channel.enableVibration(true);
        // The pattern is: wait 0 ms, vibrate 800, pause 600, vibrate 800, pause 600.
        channel.setVibrationPattern(new long[] { 0, 800, 600, 800, 600 });
        channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }

    // Prova de entrega: só toca uma chamada cujo token confere (HMAC de
    // «toque\n» + callId, truncado a 16 bytes) com uma das chaves
    // instaladas. Sem chaves instaladas não há contra quê validar: toca.
    static boolean ringAllowed(Context context, String callId, String token) {
        if (callId == null) return false;
        // "ringKeysSet" stays true once setRingKeys has run, even with an empty key set. From then
        // on every ring is refused, because the loop finds no key.
        if (!prefs(context).getBoolean("ringKeysSet", false)) return true;
        if (token == null || token.isEmpty()) return false;
        // The token must decode to exactly the 16 bytes of the truncated tag, or no key can match.
        byte[] expected = Base64.decode(token, Base64.DEFAULT);
        Set<String> keys = prefs(context).getStringSet("ringKeys", new HashSet<>());
        for (String encoded : keys) {
            try {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(Base64.decode(encoded, Base64.DEFAULT), "HmacSHA256"));
                // HmacSHA256 gives 32 bytes, and only the first 16 are compared.
                byte[] tag = Arrays.copyOf(
                    mac.doFinal(("toque\n" + callId).getBytes(StandardCharsets.UTF_8)),
                    16
                );
                // isEqual compares the arrays without stopping at the first differing byte.
                if (MessageDigest.isEqual(tag, expected)) return true;
            } catch (Exception ignored) {
                // chave corrompida: tenta a próxima
            }
        }
        return false;
    }

    // A barreira «parada» filtra o toque-após-parar: um aviso pode chegar
    // depois da chamada já estar fechada ou já aceite.
    static void ring(Context context, String callId) {
        if (callId == null) return;
        if (!prefs(context).getBoolean("on", false)) return;
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return;
        // Chamada já recusada ou já parada: não toca.
        if (declined(context).contains(callId)) return;
        if (stopped(context).contains(callId)) return;
        ensureChannel(context);
        // This is saved before posting. MainActivity checks it to allow showing over the lock
        // screen, and stop() checks it before cancelling.
        prefs(context).edit().putString("ringing", callId).apply();

        // Request code 2 with FLAG_UPDATE_CURRENT means the pending Decline always carries the
        // most recent callId.
        PendingIntent decline = PendingIntent.getBroadcast(
            context,
            2,
            new Intent(context, Decline.class).putExtra(EXTRA_CALL, callId),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // The content and full-screen intents share request code 1, so they are the same
        // PendingIntent. "Answer" uses code 3, so its action extra stays "answer".
        Notification notification = new NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_mg)
            .setColor(0xFFFF5E00)
            .setContentTitle("Jalrorex")
            .setContentText(prefs(context).getString("callText", "Chamada a receber"))
            // Deixa de tocar ao fim de RING_MS se ninguém responder.
            .setTimeoutAfter(RING_MS)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(true)
            .setContentIntent(open(context, callId, "open", 1))
            .setFullScreenIntent(open(context, callId, "open", 1), true)
            .addAction(0, prefs(context).getString("decline", "Recusar"), decline)
            .addAction(0, prefs(context).getString("answer", "Atender"), open(context, callId, "answer", 3))
            .build();
        // INSISTENT repeats the ringtone until the notification is cancelled or times out after
        // RING_MS (45 s).
        notification.flags |= Notification.FLAG_INSISTENT;

        try {
            NotificationManagerCompat.from(context).notify(TAG, ID, notification);
        } catch (SecurityException ignored) {}
    }

    static void stop(Context context, String callId) {
        if (callId != null) {
            // Regista a chamada como parada, para que um push de toque
            // atrasado não a faça tocar.
            Set<String> stopped = stopped(context);
            // Once the set holds more than 30 ids it is emptied before adding, so at most 31 are
            // kept.
            if (stopped.size() > 30) stopped.clear();
            stopped.add(callId);
            prefs(context).edit().putStringSet("stopped", stopped).apply();
        }
        String ringing = prefs(context).getString("ringing", null);
        // A stop for another call leaves the current ring alone. A null callId cancels whatever is
        // ringing.
        if (callId != null && ringing != null && !callId.equals(ringing)) return;
        prefs(context).edit().remove("ringing").apply();
        NotificationManagerCompat.from(context).cancel(TAG, ID);
    }

    // Chamadas recusadas e paradas; cada lista recomeça quando cresce demasiado.
    static Set<String> declined(Context context) {
        // Both methods return copies, because the set from getStringSet must not be modified in
        // place.
        return new HashSet<>(prefs(context).getStringSet("declined", new HashSet<>()));
    }

    static Set<String> stopped(Context context) {
        return new HashSet<>(prefs(context).getStringSet("stopped", new HashSet<>()));
    }

    // Ação «Recusar» da notificação: regista a recusa e para o toque dessa
    // chamada.
    public static class Decline extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String callId = intent.getStringExtra(EXTRA_CALL);
            if (callId == null) return;
            Set<String> declined = declined(context);
            // This caps the list at 21 ids, the same way as the stopped list.
            if (declined.size() > 20) declined.clear();
            declined.add(callId);
            prefs(context).edit().putStringSet("declined", declined).apply();
            // This also records the call as stopped and cancels it if it is the one ringing.
            stop(context, callId);
        }
    }

    private static PendingIntent open(Context context, String callId, String action, int request) {
        // SINGLE_TOP sends the Intent to a running MainActivity through onNewIntent instead of
        // starting a new one.
        Intent intent = new Intent(context, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(EXTRA_CALL, callId)
            .putExtra(EXTRA_ACTION, action);
        return PendingIntent.getActivity(
            context,
            request,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private MgCalls() {}
}
