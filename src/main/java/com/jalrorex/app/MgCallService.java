/*
 * Keeps the app process alive for the length of a call by running a foreground service with a
 * silent, ongoing notification. The static start and stop methods are the only entry points, and
 * start passes the video flag as an extra. onStartCommand creates the low-importance channel once,
 * builds a notification that reopens MainActivity, and then promotes the service with the
 * microphone type, adding camera when video is true. If promotion fails, the service stops itself,
 * and the system does not restart it after it is killed.
 */
package com.jalrorex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * Serviço em primeiro plano para a duração da chamada.
 *
 * Com a notificação de chamada em curso (ongoing) e o tipo de serviço
 * microphone (+camera em videochamada), o Android mantém o processo vivo
 * enquanto a chamada decorre.
 */
public class MgCallService extends Service {
    private static final String CHANNEL = "chamada-em-curso-v1";
    private static final int ID = 8;

    static void start(Context context, boolean video) {
        Intent intent = new Intent(context, MgCallService.class).putExtra("video", video);
        // Any exception from starting the service is swallowed, so the caller carries on without a
        // foreground service.
        try {
            ContextCompat.startForegroundService(context, intent);
        } catch (Exception ignored) {
            // arranque recusado: segue sem serviço.
        }
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, MgCallService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing extra counts as an audio-only call.
        boolean video = intent != null && intent.getBooleanExtra("video", false);
        NotificationManager manager = getSystemService(NotificationManager.class);
        // The channel is created only once, so its name is taken from the text the WebView had
        // configured at that moment, and later changes to that text do not rename it.
        if (manager.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL,
                MgNotifications.prefs(this).getString("ongoingChannel", "Chamada em curso"),
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
        }
        // Request code 9 keeps this PendingIntent separate from the ones in MgCalls and
        // MgNotifications (1, 3 and 0), so FLAG_UPDATE_CURRENT does not overwrite their extras. It
        // carries no call extra, so MainActivity will not show over the lock screen from it.
        PendingIntent open = PendingIntent.getActivity(
            this,
            9,
            new Intent(this, MainActivity.class).setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
            ),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Notification notification = new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_mg)
            .setColor(0xFFFF5E00)
            .setContentTitle("Jalrorex")
            .setContentText(MgNotifications.prefs(this).getString("ongoingText", "Chamada em curso"))
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(open)
            .build();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On R and later the service types are declared: video=false gives microphone
                // only, and video=true gives microphone|camera.
                int types =
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE |
                    (video ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA : 0);
                startForeground(ID, notification, types);
            } else {
                startForeground(ID, notification);
            }
        } catch (Exception ignored) {
            // Arranque em primeiro plano recusado: o serviço desiste.
            stopSelf();
        }
        // The system will not recreate the service after killing it; only a new start call brings
        // it back.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; start and stop are the only controls.
        return null;
    }
}
