// Stand-in for Capacitor (Plugin): base of a native plugin the web page calls by name.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Plugin {
    protected Bridge bridge;
    private String pluginId;

    void attach(Bridge bridge, String pluginId) {
        this.bridge = bridge;
        this.pluginId = pluginId;
    }

    public void load() {}

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getContext();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public void notifyListeners(String eventName, JSObject data) {
        notifyListeners(eventName, data, false);
    }

    /**
     * retainUntilConsumed is ignored here, so an event sent while no web listener is registered is
     * not kept, unlike Capacitor, which holds retained events until a listener is added.
     */
    public void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        bridge.sendEvent(pluginId, eventName, data != null ? data : new JSObject());
    }

    private String[] aliasPermissions(String alias) {
        CapacitorPlugin annotation = getClass().getAnnotation(CapacitorPlugin.class);
        if (annotation != null) {
            for (Permission permission : annotation.permissions()) {
                if (permission.alias().equals(alias)) return permission.strings();
            }
        }
        return new String[0];
    }

    /**
     * This stub never reports PROMPT_WITH_RATIONALE and gives GRANTED for an alias it does not
     * know, unlike Capacitor, which can report rationale prompts from the activity.
     */
    public PermissionState getPermissionState(String alias) {
        for (String permission : aliasPermissions(alias)) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return bridge.wasRequested(permission) ? PermissionState.DENIED : PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        requestPermissionForAliases(new String[] { alias }, call, callbackName);
    }

    protected void requestPermissionForAliases(String[] aliases, PluginCall call, String callbackName) {
        List<String> permissions = new ArrayList<>();
        for (String alias : aliases) {
            for (String permission : aliasPermissions(alias)) permissions.add(permission);
        }
        bridge.requestPermissions(this, permissions.toArray(new String[0]), call, callbackName);
    }

    /** Runs the named @PermissionCallback method with the call that asked for permissions. */
    void runPermissionCallback(String callbackName, PluginCall call) {
        for (Class<?> type = getClass(); type != Plugin.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(callbackName) && method.isAnnotationPresent(PermissionCallback.class)) {
                    try {
                        method.setAccessible(true);
                        method.invoke(this, call);
                    } catch (ReflectiveOperationException e) {
                        call.reject(String.valueOf(e.getCause() != null ? e.getCause() : e));
                    }
                    return;
                }
            }
        }
        call.reject("No permission callback named " + callbackName);
    }

    protected void handleOnStart() {}

    protected void handleOnResume() {}

    protected void handleOnPause() {}

    protected void handleOnStop() {}

    protected void handleOnDestroy() {}
}
