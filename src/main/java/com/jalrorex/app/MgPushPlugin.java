package com.jalrorex.app;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashSet;
import java.util.Set;

/**
 * requestPermission and getPermissionState refer to this permission by the alias "notifications".
 */
@CapacitorPlugin(
    name = "MgPush",
    permissions = @Permission(
        alias = "notifications",
        strings = Manifest.permission.POST_NOTIFICATIONS
    )
)
public class MgPushPlugin extends Plugin {
    private boolean granted() {
        // This reports whether the app's notifications are enabled overall, not the runtime
        // permission state.
        return NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
    }

    private JSObject state() {
        JSObject result = new JSObject();
        result.put("granted", granted());
        return result;
    }

    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(state());
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Earlier versions answer at
        // once with the current enabled state.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || getPermissionState("notifications") == PermissionState.GRANTED) {
            call.resolve(state());
            return;
        }
        requestPermissionForAlias("notifications", call, "permissionDone");
    }

    @PermissionCallback
    private void permissionDone(PluginCall call) {
        call.resolve(state());
    }

    @PluginMethod
    public void getToken(PluginCall call) {
        FirebaseMessaging messaging;
        try {
            // getInstance throws IllegalStateException when Firebase has not been initialised.
            messaging = FirebaseMessaging.getInstance();
        } catch (IllegalStateException e) {
            call.reject("FCM indisponível");
            return;
        }
        // deleteToken turns auto-init off, so it is turned back on before asking for a token.
        messaging.setAutoInitEnabled(true);
        messaging.getToken().addOnCompleteListener(
            task -> {
                if (!task.isSuccessful() || task.getResult() == null) {
                    call.reject("Sem token do FCM");
                    return;
                }
                // The WebView now holds the current token, so "tokenChanged" is cleared.
                MgNotifications.prefs(getContext()).edit()
                    .putString("token", task.getResult())
                    .putBoolean("tokenChanged", false)
                    .apply();
                JSObject result = new JSObject();
                result.put("token", task.getResult());
                call.resolve(result);
            }
        );
    }

    // A WebView espelha aqui o estado e os textos do push nativo, na língua
    // da app: o serviço FCM não pode ler o JavaScript. O que não vem na
    // chamada fica com o valor por omissão em PT.
    @PluginMethod
    public void configure(PluginCall call) {
        // Every key is overwritten on each call. A field missing from the call falls back to its
        // PT default, not to the previous value. Channel names only apply to channels not yet
        // created.
        MgNotifications.prefs(getContext()).edit()
            .putBoolean("on", call.getBoolean("on", false))
            .putString("text", call.getString("text", "Tens mensagens novas"))
            .putString("channel", call.getString("channel", "Mensagens"))
            .putString("callText", call.getString("callText", "Chamada a receber"))
            .putString("callChannel", call.getString("callChannel", "Chamadas"))
            .putString("answer", call.getString("answer", "Atender"))
            .putString("decline", call.getString("decline", "Recusar"))
            .putString("ongoingText", call.getString("ongoingText", "Chamada em curso"))
            .putString("ongoingChannel", call.getString("ongoingChannel", "Chamada em curso"))
            .apply();
        call.resolve();
    }

    @PluginMethod
    public void deleteToken(PluginCall call) {
        // Sair: desliga a inicialização automática e apaga o token do FCM.
        try {
            FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            messaging.setAutoInitEnabled(false);
            // Deletion is started but not awaited, so the call resolves before it finishes.
            messaging.deleteToken();
        } catch (IllegalStateException ignored) {
            // FCM indisponível: nada a apagar.
        }
        call.resolve();
    }

    // Lê a chamada trazida no Intent (callId e ação) e tira-a do Intent.
    private JSObject callOf(Intent intent) {
        if (intent == null) return null;
        String callId = intent.getStringExtra(MgCalls.EXTRA_CALL);
        if (callId == null) return null;
        JSObject result = new JSObject();
        result.put("callId", callId);
        result.put("action", intent.getStringExtra(MgCalls.EXTRA_ACTION));
        // o Intent fica no histórico da Activity: sem limpar, uma recolha
        // posterior repetiria a chamada e reviveria o overlay de chamada.
        intent.removeExtra(MgCalls.EXTRA_CALL);
        intent.removeExtra(MgCalls.EXTRA_ACTION);
        return result;
    }

    @PluginMethod
    public void takeCall(PluginCall call) {
        JSObject result = new JSObject();
        // Se havia uma chamada pedida pela notificação, entrega-a junto com
        // a lista das recusadas.
        JSObject pending = getActivity() == null ? null : callOf(getActivity().getIntent());
        if (pending != null) {
            result.put("callId", pending.getString("callId"));
            result.put("action", pending.getString("action"));
        }
        JSArray declined = new JSArray();
        for (String callId : MgCalls.declined(getContext())) declined.put(callId);
        result.put("declined", declined);
        call.resolve(result);
    }

    // Com a Activity já viva, a chamada chega por aqui e vai para o JS como
    // evento «call».
    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        // The bridge also passes the launch Intent here; that call is left for takeCall.
        if (intent == getActivity().getIntent()) return;
        JSObject call = callOf(intent);
        if (call != null) notifyListeners("call", call);
    }

    @PluginMethod
    public void endCallWindow(PluginCall call) {
        // Desce o overlay de cima do ecrã de bloqueio para o teclado
        // reaparecer no desbloqueio.
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            // Window flags are changed on the UI thread.
            activity.runOnUiThread(activity::endCallWindow);
        }
        call.resolve();
    }

    // Prova de entrega: as chaves HMAC do toque, derivadas pela WebView; o
    // nativo guarda-as e só verifica.
    @PluginMethod
    public void setRingKeys(PluginCall call) {
        Set<String> keys = new HashSet<>();
        JSArray array = call.getArray("keys");
        if (array != null) {
            // At most 6000 entries are read. Null entries and strings longer than 64 characters
            // are skipped. A 32-byte key in Base64 is 44 characters.
            for (int i = 0, max = 6000; i < array.length() && i < max; i++) {
                String key = array.optString(i, null);
                if (key != null && key.length() <= 64) keys.add(key);
            }
        }
        MgNotifications.prefs(getContext()).edit()
            .putStringSet("ringKeys", keys)
            .putBoolean("ringKeysSet", true)
            .apply();
        call.resolve();
    }

    // Indica se o ecrã está bloqueado.
    @PluginMethod
    public void lockState(PluginCall call) {
        KeyguardManager keyguard = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
        JSObject result = new JSObject();
        // A missing KeyguardManager is reported as unlocked.
        result.put("locked", keyguard != null && keyguard.isKeyguardLocked());
        call.resolve(result);
    }

    // Estado do que já foi recusado (para a WebView não re-tocar uma
    // chamada recusada na notificação).
    @PluginMethod
    public void declined(PluginCall call) {
        JSObject result = new JSObject();
        JSArray declined = new JSArray();
        for (String callId : MgCalls.declined(getContext())) declined.put(callId);
        result.put("declined", declined);
        call.resolve(result);
    }

    // Serviço em primeiro plano para a duração da chamada (ver o serviço).
    @PluginMethod
    public void callService(PluginCall call) {
        if (call.getBoolean("on", false)) {
            MgCallService.start(getContext(), call.getBoolean("video", false));
        } else {
            MgCallService.stop(getContext());
        }
        call.resolve();
    }

    @PluginMethod
    public void ring(PluginCall call) {
        // Com a app visível a WebView toca — só avisamos quando não está
        // ninguém a olhar.
        if (!MainActivity.visible) MgCalls.ring(getContext(), call.getString("callId"));
        call.resolve();
    }

    @PluginMethod
    public void stopRinging(PluginCall call) {
        // A null callId stops whatever is ringing, without recording anything as stopped.
        MgCalls.stop(getContext(), call.getString("callId"));
        call.resolve();
    }

    @PluginMethod
    public void show(PluginCall call) {
        // Tags other than "mg-call" are removed by clear(Context) when the app resumes.
        String tag = call.getString("tag", "mg-local");
        MgNotifications.show(getContext(), tag, call.getString("title", "Jalrorex"), call.getString("text", ""));
        call.resolve();
    }

    // Sem tag limpa todos os avisos (menos a chamada a receber); com tag
    // limpa esse aviso e o aviso de mensagens novas.
    @PluginMethod
    public void clear(PluginCall call) {
        String tag = call.getString("tag");
        if (tag == null) MgNotifications.clear(getContext());
        else {
            MgNotifications.clear(getContext(), tag);
            // O aviso (local ou FCM) já foi tratado dentro da app.
            MgNotifications.clear(getContext(), MgNotifications.TAG);
        }
        call.resolve();
    }
}
