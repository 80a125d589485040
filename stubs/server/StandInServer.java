// Stand-in for the app's backend servers (auth API, media over https, chat WebSocket), run on this machine for
// the host example and the tests: answers only from what it was given (tokens, files, pushed messages).
package server;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class StandInServer {
    /** The host name the app's code names; the hosts file given to the JVM points it at 127.0.0.1. */
    public static final String HOST = "www.app.example";
    private static StandInServer instance;

    private final MockWebServer server = new MockWebServer();
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<String, Object[]> files = new ConcurrentHashMap<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private volatile WebSocket chatSocket;
    private final List<java.net.Socket> connections = new CopyOnWriteArrayList<>();
    private volatile boolean answering = true;
    private volatile boolean refuseChat;

    /** Starts the one server (https on 127.0.0.1:443). */
    public static synchronized StandInServer start() throws Exception {
        if (instance == null) instance = new StandInServer();
        return instance;
    }

    private StandInServer() throws Exception {
        // The certificate is made by the build (keytool); the JVM trusts it through -Djavax.net.ssl.trustStore.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server.useHttps(tls.getSocketFactory(), false);
        // Keeps the accepted connections, so that drop() can cut them.
        server.setServerSocketFactory(new javax.net.ServerSocketFactory() {
            @Override
            public java.net.ServerSocket createServerSocket() throws java.io.IOException {
                return new java.net.ServerSocket() {
                    @Override
                    public java.net.Socket accept() throws java.io.IOException {
                        java.net.Socket socket = super.accept();
                        connections.add(socket);
                        return socket;
                    }
                };
            }

            public java.net.ServerSocket createServerSocket(int port) { throw new UnsupportedOperationException(); }
            public java.net.ServerSocket createServerSocket(int port, int backlog) { throw new UnsupportedOperationException(); }
            public java.net.ServerSocket createServerSocket(int port, int backlog, InetAddress address) { throw new UnsupportedOperationException(); }
        });
        server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    private MockResponse answer(RecordedRequest request) {
        if (!answering) return new MockResponse().setSocketPolicy(okhttp3.mockwebserver.SocketPolicy.DISCONNECT_AFTER_REQUEST);
        String path = request.getPath() == null ? "" : request.getPath();
        if (path.startsWith("/api/system/auth/get-permission-info")) {
            String auth = request.getHeader("Authorization");
            Long userId = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
            if (userId == null) {
                return new MockResponse().setResponseCode(401).setBody("{\"code\":401,\"msg\":\"账号未登录\"}");
            }
            String body = "{\"code\":0,\"data\":{\"user\":{\"id\":" + userId + "}}}";
            return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
        }
        if (path.startsWith("/ws")) {
            if (refuseChat) return new MockResponse().setResponseCode(503);
            return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    chatSocket = webSocket;
                }

                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    received.add(text);
                    if (text.toLowerCase().contains("ping") || text.toLowerCase().contains("heartbeat")) {
                        webSocket.send("{\"type\":\"pong\"}");
                    }
                }

                @Override
                public void onClosing(WebSocket webSocket, int code, String reason) {
                    webSocket.close(code, null);
                }
            });
        }
        Object[] file = files.get(path);
        if (file != null) {
            return new MockResponse().setHeader("Content-Type", file[1]).setBody(new Buffer().write((byte[]) file[0]));
        }
        return new MockResponse().setResponseCode(404);
    }

    public void addToken(String token, long userId) {
        tokens.put(token, userId);
    }

    /** Serves body at https://www.app.example + path. */
    public void putFile(String path, byte[] body, String contentType) {
        files.put(path, new Object[] { body, contentType });
    }

    public String url(String path) {
        return "https://" + HOST + path;
    }

    public String wsUrl() {
        return "wss://" + HOST + "/ws";
    }

    /** Sends a text frame to the connected app. */
    public boolean push(String text) {
        WebSocket socket = chatSocket;
        return socket != null && socket.send(text);
    }

    /** Closes the chat connection with a close code, as the server does when it ends a session. */
    public boolean close(int code, String reason) {
        WebSocket socket = chatSocket;
        chatSocket = null;
        return socket != null && socket.close(code, reason);
    }

    /** Drops the chat connection without a close frame. */
    public void drop() {
        chatSocket = null;
        // A server-side socket has no call to cancel: the connections themselves are cut, as when the network drops.
        for (java.net.Socket connection : connections) {
            try {
                connection.close();
            } catch (java.io.IOException ignored) {
            }
        }
        connections.clear();
    }

    /** While on, chat connections are answered 503 (the app sees each attempt fail). */
    public void refuseChat(boolean on) {
        refuseChat = on;
    }

    public boolean connected() {
        return chatSocket != null;
    }

    /** Texts the app sent over the chat connection. */
    public List<String> received() {
        return received;
    }

    /** false: every request is dropped unanswered (the app sees a network failure), keeping port and certificate. */
    public void answering(boolean up) {
        answering = up;
    }

    public int requestCount() {
        return server.getRequestCount();
    }

    /** Stops answering altogether (the app then sees the server as unreachable). */
    public static synchronized void shutdown() throws Exception {
        if (instance != null) instance.server.shutdown();
        instance = null;
    }
}
