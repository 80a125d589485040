package com.xq.app.host;

import java.util.Map;
import keystore.AndroidKeyStoreProvider;

/** Store host lines: the auth server's tokens and its outage. Also registers the device key store stand-in. */
public final class StoreHost {
    public static void register(Map<String, HostLine> lines) {
        AndroidKeyStoreProvider.install();
        // {"host":"token","token":"t1","userId":7}: the auth server now knows token t1 as user 7.
        lines.put("token", (line, host) -> {
            host.server().addToken(line.getString("token"), line.getLong("userId"));
            host.print("token " + line.getString("token") + " user " + line.getLong("userId"));
        });
        // {"host":"server","up":false}: the server drops every request unanswered (the app sees a network failure);
        // {"up":true} answers again.
        lines.put("server", (line, host) -> {
            host.server().answering(line.getBoolean("up"));
            host.print("server " + (line.getBoolean("up") ? "up" : "down"));
        });
    }
}
