/*
 * Tests the AuthVault plugin through a MainActivity bridge, and CacheStore's vault helpers
 * directly. AndroidKeyStoreProvider is installed before each activity is built. The first test
 * round-trips a credential and an account list, checks the stored file for the token text and
 * confirms that clear keeps the accounts. The second checks that clearAuthVaultIfMatch acts only
 * on a matching token and user id.
 */
package com.xq.app;

import static com.xq.app.ChatStorePluginTest.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import app.bridge.CacheStore;
import com.getcapacitor.JSObject;
import com.xq.app.host.Page;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import keystore.AndroidKeyStoreProvider;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The login vault through the AuthVault plugin, and the kicked-session match rule. */
@RunWith(RobolectricTestRunner.class)
public class AuthVaultPluginTest {
    private Page page;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        page = new Page(Robolectric.buildActivity(MainActivity.class).setup().get().getBridge());
    }

    private JSObject call(String method, JSONObject data) throws Exception {
        JSObject answer = page.call("AuthVault", method, data);
        // A call the bridge never answers fails here, with the method named.
        assertTrue(method + " unanswered", answer != null);
        return answer;
    }

    @Test
    public void vaultRoundTrip() throws Exception {
        // A fresh vault has no credential and an empty account list.
        assertFalse(call("read", null).getJSONObject("data").has("credential"));
        assertEquals(0, call("readAccounts", null).getJSONObject("data").getJSONArray("accounts").length());
        JSONObject credential = data("userId", 7, "tenantId", "1", "accessToken", "secret-token");
        assertTrue(call("write", data("credential", credential)).getBoolean("success"));
        assertEquals(credential.toString(), call("read", null).getJSONObject("data").getJSONObject("credential").toString());
        JSONArray accounts = new JSONArray().put(data("userId", 7, "nickname", "甲"));
        assertTrue(call("writeAccounts", data("accounts", accounts)).getBoolean("success"));
        assertEquals(accounts.toString(), call("readAccounts", null).getJSONObject("data").getJSONArray("accounts").toString());
        // The files hold no plaintext.
        Context context = RuntimeEnvironment.getApplication();
        byte[] stored = Files.readAllBytes(new File(CacheStore.chatDir(context), "auth-vault.bin").toPath());
        // ISO_8859_1 maps each byte to one char, so any byte sequence can be searched for the
        // token text.
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("secret-token"));
        // A credential that is not a JSON object is rejected with the save-failure message.
        assertEquals("安全登录凭据保存失败，请重试", call("write", data("credential", "not an object")).getJSONObject("error").getString("message"));
        assertTrue(call("clear", null).getBoolean("success"));
        assertFalse(call("read", null).getJSONObject("data").has("credential"));
        // clear removes only the credential; the account list survives.
        assertEquals(1, call("readAccounts", null).getJSONObject("data").getJSONArray("accounts").length());
    }

    @Test
    public void theVaultIsClearedOnlyForTheMatchingTokenAndUser() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CacheStore.saveAuthCredentials(context, data("userId", 7, "tenantId", "1", "accessToken", "t7"));
        // The session key is the stored token, and only for the stored user id; user 8 gets null.
        assertEquals("t7", CacheStore.computeSessionKey(context, 7));
        assertNull(CacheStore.computeSessionKey(context, 8));
        // A wrong token leaves the vault in place. The matching pair clears it, and a second
        // attempt returns false because nothing is left.
        assertFalse(CacheStore.clearAuthVaultIfMatch(context, "t8", 7));
        assertEquals("t7", CacheStore.computeSessionKey(context, 7));
        assertTrue(CacheStore.clearAuthVaultIfMatch(context, "t7", 7));
        assertNull(CacheStore.loadAuthCredentials(context));
        assertFalse(CacheStore.clearAuthVaultIfMatch(context, "t7", 7));
    }
}
