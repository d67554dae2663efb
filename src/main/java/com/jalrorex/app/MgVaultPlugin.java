package com.jalrorex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Cofre guardado com o Android Keystore.
 *
 * Uma chave AES-GCM vive no Android Keystore (não exportável); os dados
 * cifrados vivem em SharedPreferences «mg_vault». Sem a chave, nenhum byte se
 * reconstrói.
 */
@CapacitorPlugin(name = "MgVault")
public class MgVaultPlugin extends Plugin {
    private static final String PREFS = "mg_vault";
    private static final String BLOB = "blob";
    private static final String ALIAS = "mg_vault_v1";

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore is loaded with null, which needs no stream or password.
        store.load(null);
        if (store.containsAlias(ALIAS)) {
            // An existing key is reused whether or not it is StrongBox-backed.
            return (SecretKey) store.getKey(ALIAS, null);
        }
        // Tenta StrongBox; sem ele, usa o Keystore normal.
        try {
            // On API levels below 28, generate(true) behaves like generate(false). On newer
            // devices without StrongBox, the failure falls back to the normal Keystore.
            return generate(true);
        } catch (Exception e) {
            return generate(false);
        }
    }

    private static SecretKey generate(boolean strongBox) throws Exception {
        KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true);
        if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            spec.setIsStrongBoxBacked(true);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(spec.build());
        return generator.generateKey();
    }

    // Cifra os dados com a chave do Keystore e guarda o blob («IV:cifra» em
    // Base64) em SharedPreferences. Devolve reject se o Keystore falhar.
    @PluginMethod
    public void save(PluginCall call) {
        String data = call.getString("data");
        if (data == null) {
            call.reject("Sem dados");
            return;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] sealed = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            // Example: a 12-byte GCM IV is 16 Base64 characters. 10 bytes of data plus the 16-byte
            // tag give 26 bytes, which is 36 characters.
            String blob =
                Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) +
                ":" +
                Base64.encodeToString(sealed, Base64.NO_WRAP);
            // commit writes synchronously, so the blob is on disk before resolve.
            prefs().edit().putString(BLOB, blob).commit();
            call.resolve();
        } catch (Exception e) {
            call.reject("Cofre indisponível", e);
        }
    }

    // Devolve os dados decifrados, ou data=null quando não há blob ou não se
    // consegue decifrar (nesse caso o blob é apagado).
    @PluginMethod
    public void load(PluginCall call) {
        JSObject out = new JSObject();
        String blob = prefs().getString(BLOB, null);
        if (blob == null) {
            out.put("data", null);
            call.resolve(out);
            return;
        }
        try {
            // Base64 never contains ':', so the first colon is the separator. A blob without one
            // throws and is erased below.
            String[] parts = blob.split(":", 2);
            byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
            byte[] sealed = Base64.decode(parts[1], Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag length matches the 16-byte tag added when saving.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            out.put("data", new String(cipher.doFinal(sealed), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Chave diferente ou blob corrompido: esquece o que não se
            // decifra.
            prefs().edit().remove(BLOB).commit();
            out.put("data", null);
        }
        call.resolve(out);
    }

    // Apaga o blob; a chave do Keystore fica (não tem efeito sem blob e
    // a próxima gravação reutiliza-a).
    @PluginMethod
    public void clear(PluginCall call) {
        prefs().edit().remove(BLOB).commit();
        call.resolve();
    }
}
