/*
 * Runs MgVault's save, load and clear through the bridge, with AndroidKeyStoreStandIn installed as
 * a security provider around each test. It checks the blob the plugin keeps in the mg_vault
 * preferences and what load returns after clear and after the blob is damaged.
 */
package com.jalrorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.Security;

@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    private MainActivity activity;

    @Before
    public void launch() {
        // Installed before the activity is built, so the plugin finds a provider named
        // AndroidKeyStore from its first use.
        Security.addProvider(new AndroidKeyStoreStandIn());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void removeKeystore() {
        // Security.addProvider ignores a provider whose name is already installed, so without this
        // removal the next test would keep this instance and its keys.
        Security.removeProvider(AndroidKeyStoreStandIn.NAME);
    }

    private JSONObject vault(String method, String options) throws Exception {
        return Start.call(activity, "MgVault", method, options);
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("mg_vault", Context.MODE_PRIVATE);
    }

    @Test
    public void saveLoadAndClear() throws Exception {
        assertTrue(vault("save", "{\"data\":\"segredo 123\"}").getBoolean("success"));
        String blob = prefs().getString("blob", null);
        assertNotNull(blob);
        // The stored blob does not contain the saved text in readable form.
        assertFalse(blob.contains("segredo"));
        assertEquals("segredo 123", vault("load", "{}").getJSONObject("data").getString("data"));

        assertTrue(vault("clear", "{}").getBoolean("success"));
        assertFalse(vault("load", "{}").getJSONObject("data").has("data"));
    }

    @Test
    public void corruptBlobLoadsAsNothingAndIsErasedAndSaveNeedsData() throws Exception {
        vault("save", "{\"data\":\"x\"}");
        // Appending AA to the stored blob damages it: load then answers without data and removes
        // the blob.
        prefs().edit().putString("blob", prefs().getString("blob", null) + "AA").commit();
        assertFalse(vault("load", "{}").getJSONObject("data").has("data"));
        assertNull(prefs().getString("blob", null));

        JSONObject reply = vault("save", "{}");
        assertFalse(reply.getBoolean("success"));
        assertEquals("Sem dados", reply.getJSONObject("error").getString("message"));
    }
}
