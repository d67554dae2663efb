package com.jalrorex.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    // Verdadeiro enquanto a Activity está visível. Usa-se para decidir se
    // é preciso mostrar uma notificação ao chegar uma mensagem ou chamada.
    /**
     * Set true in onResume and false in onPause. Other threads read it without a lock, which is why
     * it is volatile.
     */
    static volatile boolean visible;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Antes do super.onCreate: o plugin tem de existir quando o WebView
        // arranca.
        registerPlugin(MgPushPlugin.class);
        // Cofre nativo — chaves no Keystore Android, nunca no WebView.
        registerPlugin(MgVaultPlugin.class);
        super.onCreate(savedInstanceState);
        // This runs on every launch, so a launch with no call extra sets authorized to false and
        // clears both lock-screen flags.
        showForCall(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        showForCall(intent);
        super.onNewIntent(intent);
    }

    // Decisão de chamada em código, não em manifest: só com uma chamada
    // autêntica e ainda a tocar é que a Activity pode correr por cima do
    // ecrã de bloqueio. Qualquer Intent com uma chamada antiga é neutralizado
    // antes de poder chegar à interface.
    private void showForCall(Intent intent) {
        String callId = intent == null ? null : intent.getStringExtra(MgCalls.EXTRA_CALL);
        boolean launchedFromHistory =
            intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
        // The id must match the one MgCalls.ring saved as "ringing". A relaunch from the recents
        // list never counts, even with a matching id.
        boolean authorized =
            callId != null
                && !launchedFromHistory
                && callId.equals(MgCalls.prefs(this).getString("ringing", null));
        // Removing the extras means MgPushPlugin.callOf later finds no call in this Intent.
        if (callId != null && !authorized && intent != null) {
            intent.removeExtra(MgCalls.EXTRA_CALL);
            intent.removeExtra(MgCalls.EXTRA_ACTION);
        }
        // Both setters exist only from API 27. Below that, nothing here changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(authorized);
            setTurnScreenOn(authorized);
        }
    }

    // Fim da chamada (o overlay sai de cima do ecrã de bloqueio para o
    // teclado reaparecer imediatamente).
    void endCallWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(false);
            setTurnScreenOn(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = true;
        // As mensagens já são visíveis no ecrã: limpa os avisos da barra de
        // estado (a notificação de chamada a receber fica).
        MgNotifications.clear(this);
    }

    @Override
    public void onPause() {
        visible = false;
        super.onPause();
    }
}
