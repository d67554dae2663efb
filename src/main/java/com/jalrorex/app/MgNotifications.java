package com.jalrorex.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Aviso local «tens mensagens novas» — só aviso.
 *
 * O texto é genérico de propósito (nada espreita no ecrã bloqueado); tocar na
 * notificação abre a app.
 *
 * Texto, canais e preferência vivem no SharedPreferences «mg_push», sincronizados
 * pelo plugin a partir do idioma da app.
 */
final class MgNotifications {
    static final String TAG = "mg-push";
    /**
     * Every notification from this class uses id 1, and the tag tells them apart. Showing again
     * with the same tag replaces the earlier one.
     */
    private static final int ID = 1;
    static final String CHANNEL = "mensagens";
    static final String PREFS = "mg_push";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void ensureChannel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The name from "channel" applies only when the channel is first created.
        if (manager.getNotificationChannel(CHANNEL) != null) return;
        String name = prefs(context).getString("channel", "Mensagens");
        NotificationChannel channel = new NotificationChannel(
            CHANNEL,
            name,
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setShowBadge(true);
        manager.createNotificationChannel(channel);
    }

    static void showNewMessages(Context context) {
        // "on" is false until configure sends true, so new-message notices stay off by default.
        if (!prefs(context).getBoolean("on", false)) return;
        show(context, TAG, "Jalrorex", prefs(context).getString("text", "Tens mensagens novas"));
    }

    // Aviso local com o título e o texto dados; no ecrã bloqueado mostra só a
    // versão pública genérica. Usa o canal das mensagens.
    static void show(Context context, String tag, String title, String text) {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return;
        ensureChannel(context);
        // Request code 0 and no call extra, so opening from here never shows over the lock screen.
        PendingIntent open = PendingIntent.getActivity(
            context,
            0,
            new Intent(context, MainActivity.class).setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
            ),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_mg)
            .setColor(0xFFFF5E00)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(
                new NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_stat_mg)
                    .setColor(0xFFFF5E00)
                    .setContentTitle("Jalrorex")
                    .setContentText(prefs(context).getString("text", "Tens mensagens novas"))
                    .build()
            )
            .setAutoCancel(true)
            .setContentIntent(open);
        try {
            NotificationManagerCompat.from(context).notify(tag, ID, builder.build());
        } catch (SecurityException ignored) {}
    }

    /**
     * Only notifications with id 1 and this tag are removed.
     */
    static void clear(Context context, String tag) {
        NotificationManagerCompat.from(context).cancel(tag, ID);
    }

    // Limpa os avisos da barra de estado (ao abrir a app, as mensagens são
    // visíveis no ecrã). A notificação de CHAMADA a receber é do MgCalls
    // (tag diferente) e fica, intacta.
    static void clear(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            String tag = notification.getTag();
            // Entries with a null tag are cancelled as well, because the equality fails for them.
            if (!MgCalls.TAG.equals(tag)) {
                manager.cancel(tag, notification.getId());
            }
        }
    }

    private MgNotifications() {}
}
