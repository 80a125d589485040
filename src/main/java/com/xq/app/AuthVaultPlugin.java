/*
 * Exposes a stored login credential object and a list of remembered accounts to the web layer,
 * reading and writing each through CacheStore with the app context. Every method resolves on
 * success. On any exception it rejects with a fixed user-facing message and drops the exception,
 * so callers never see the cause.
 */
package com.xq.app;

import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.JSObject;

import org.json.JSONObject;

import app.bridge.CacheStore;
import app.bridge.AuthSession;

@CapacitorPlugin(name = "AuthVault")
public class AuthVaultPlugin extends Plugin {
    @PluginMethod
    public void read(PluginCall call) {
        try {
            JSONObject credential = CacheStore.loadAuthCredentials(getContext());
            JSObject result = new JSObject();
            // When nothing is stored, the result is an empty object with no credential key, so
            // callers must check for its absence.
            if (credential != null) result.put("credential", credential);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("安全登录凭据无法读取，请重新登录", null, null);
        }
    }

    @PluginMethod
    public void write(PluginCall call) {
        try {
            // optJSONObject yields null when credential is missing or is not an object, and that
            // null is passed to saveAuthCredentials unchanged.
            CacheStore.saveAuthCredentials(getContext(), call.getData().optJSONObject("credential"));
            call.resolve();
        } catch (Exception error) {
            call.reject("安全登录凭据保存失败，请重试", null, null);
        }
    }

    @PluginMethod
    public void readAccounts(PluginCall call) {
        try {
            JSObject result = new JSObject();
            result.put("accounts", CacheStore.loadRememberedAccounts(getContext()));
            call.resolve(result);
        } catch (Exception error) {
            call.reject("最近账号无法读取，请使用其他账号登录", null, null);
        }
    }

    @PluginMethod
    public void writeAccounts(PluginCall call) {
        try {
            CacheStore.saveRememberedAccounts(getContext(), call.getData().optJSONArray("accounts"));
            call.resolve();
        } catch (Exception error) {
            call.reject("最近账号保存失败，请重试", null, null);
        }
    }

    @PluginMethod
    public void clear(PluginCall call) {
        try {
            // The session is cleared before the vault is deleted; if clearing throws, the vault is
            // left in place and the call rejects.
            AuthSession.clearSession(getContext(), true);
            CacheStore.deleteAuthVault(getContext());
            call.resolve();
        } catch (Exception error) {
            call.reject("安全登录凭据清理失败，请重试", null, null);
        }
    }
}
