// Stand-in for the app's backend server: Socket.IO namespaces "/" and "/private" (netty-socketio, which speaks the
// protocol of socket.io-client 1.0.0) and plain HTTP (transcription upload, CRM sign-in pages, browser pages) on one
// loopback port, plus the plain HTTP on a second port when one is given. State is in Backend, in memory. Tests start
// it in-process and use the accessors below; main starts it alone.
package stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.ClientListeners;
import com.sun.net.httpserver.HttpServer;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

public class StandInServer {
    private static final Map<String, String> PAGES = Map.of("/terms", "Terms and conditions", "/privacy", "Privacy policy",
            "/help", "Help", "/help/zoho-tags", "CRM tags", "/rate", "Rate the app", "/maps", "Map", "/shop", "Buy numbers",
            "/numbers", "Numbers", "/whispers", "Whispers", "/call-rules", "Call rules");

    private final Backend backend = new Backend();
    private SocketIOServer socketServer;
    private HttpServer httpServer;

    private interface Handler {
        Object handle(Backend.Session session, Backend.User user, Map<String, Object> data);
    }

    private record Reply(int status, String type, byte[] body, String location) { }

    /** Ports from the arguments, else the system properties stub.socketPort and stub.httpPort, else 3000 as in assets/config.json. */
    public static void main(String[] args) throws IOException {
        int socketPort = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.socketPort", 3000);
        new StandInServer().start(socketPort, args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("stub.httpPort", socketPort));
        System.out.println("Stand-in server listening on 127.0.0.1:" + socketPort);
    }

    /** Socket.IO and plain HTTP on socketPort; plain HTTP also on httpPort when it differs. */
    public void start(int socketPort, int httpPort) throws IOException {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(socketPort);
        config.setAllowCustomRequests(true);
        config.setMaxHttpContentLength(64 << 20);
        config.setMaxFramePayloadLength(64 << 20);
        config.getSocketConfig().setReuseAddress(true);
        socketServer = new SocketIOServer(config);
        socketServer.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addBefore(WRONG_URL_HANDLER, "plainHttp", new SimpleChannelInboundHandler<FullHttpRequest>() {
                    @Override
                    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
                        Reply r = http(request.method().name(), new QueryStringDecoder(request.uri()), request.headers()::get, ByteBufUtil.getBytes(request.content()));
                        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(r.status()), Unpooled.wrappedBuffer(r.body()));
                        response.headers().set("Content-Type", r.type()).set("Content-Length", r.body().length);
                        if (r.location() != null) response.headers().set("Location", r.location());
                        ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
                    }
                });
            }
        });

        on(socketServer, "authenticate", (client, d) -> backend.login(d));
        on(socketServer, "signup", (client, d) -> backend.signup(d));
        on(socketServer, "verifyEmail", (client, d) -> backend.verifyEmail(d));
        on(socketServer, "requestVerifyEmail", (client, d) -> backend.requestVerifyEmail(d));
        on(socketServer, "forgotPassword", (client, d) -> backend.forgotPassword(d));
        on(socketServer, "resetPassword", (client, d) -> backend.resetPassword(d));
        on(socketServer, "trackSignup", (client, d) -> backend.trackSignup(d));

        SocketIONamespace secure = socketServer.addNamespace("/private");
        secure.addDisconnectListener(client -> backend.sessions.remove(client));
        on(secure, "authenticate", (client, d) -> {
            backend.authenticate(client, d);
            return null;
        });
        signedIn(secure, "changePassword", (s, u, d) -> backend.changePassword(u, d));
        signedIn(secure, "updateUserPreferences", backend::updatePreferences);
        signedIn(secure, "updateUserName", backend::updateUserName);
        signedIn(secure, "updatePhoneNumber", (s, u, d) -> backend.updatePhoneNumber(u, d));
        signedIn(secure, "uploadProfilePicture", (s, u, d) -> backend.uploadProfilePicture(u, d));
        signedIn(secure, "getProfilePicture", (s, u, d) -> Backend.m("success", true, "result", u.picture));
        signedIn(secure, "getUserInfo", (s, u, d) -> Backend.m("success", true, "user", backend.userObject(u)));
        signedIn(secure, "requestConnectorTrial", (s, u, d) -> backend.requestConnector(u, d, true));
        signedIn(secure, "requestConnectorUpgrade", (s, u, d) -> backend.requestConnector(u, d, false));
        signedIn(secure, "disconnectCrm", (s, u, d) -> backend.disconnectCrm(u));
        signedIn(secure, "getCrmContacts", (s, u, d) -> backend.crmContacts(u, d));
        signedIn(secure, "getGroups", (s, u, d) -> backend.page(s, "groups", d));
        signedIn(secure, "getCalls", (s, u, d) -> backend.page(s, "calls", d));
        signedIn(secure, "getNotifications", (s, u, d) -> backend.page(s, "notifications", d));
        signedIn(secure, "addTransaction", (s, u, d) -> backend.addTransaction(s, d));
        signedIn(secure, "getTransactionsSince", backend::transactionsSince);
        socketServer.start();
        backend.linkBase = "http://127.0.0.1:" + socketPort;

        if (httpPort != socketPort) {
            httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
            httpServer.createContext("/", exchange -> {
                Reply r = http(exchange.getRequestMethod(), new QueryStringDecoder(exchange.getRequestURI().toString()),
                        exchange.getRequestHeaders()::getFirst, exchange.getRequestBody().readAllBytes());
                exchange.getResponseHeaders().set("Content-Type", r.type());
                if (r.location() != null) exchange.getResponseHeaders().set("Location", r.location());
                exchange.sendResponseHeaders(r.status(), r.body().length);
                exchange.getResponseBody().write(r.body());
                exchange.close();
            });
            httpServer.start();
        }
    }

    public void stop() {
        if (httpServer != null) httpServer.stop(0);
        socketServer.stop();
        backend.timer.shutdownNow();
    }

    /** Every request is handled under the backend's lock, in arrival order; the ack is always a JSON object. */
    private void on(ClientListeners namespace, String event, BiFunction<SocketIOClient, Map<String, Object>, Object> handler) {
        namespace.addEventListener(event, Object.class, (client, data, ack) -> {
            Object reply;
            synchronized (backend) {
                try {
                    // a tree, so that a JSON null the app reads (a sign-up's "token") is sent, not left out
                    reply = Backend.JSON.valueToTree(handler.apply(client, Backend.map(data)));
                } catch (RuntimeException e) {
                    reply = Backend.fail("Server error: " + e);
                }
                backend.flush(client);
            }
            if (reply != null && ack.isAckRequested()) ack.sendAckData(reply);
        });
    }

    /** A /private request: answered with success false until the socket has authenticated with a valid token. */
    private void signedIn(SocketIONamespace namespace, String event, Handler handler) {
        on(namespace, event, (client, d) -> {
            Backend.Session s = backend.sessions.get(client);
            return s == null ? Backend.fail("Unauthorized") : handler.handle(s, backend.users.get(s.user), d);
        });
    }

    private Reply http(String method, QueryStringDecoder uri, Function<String, String> header, byte[] body) {
        Function<String, String> param = name -> uri.parameters().getOrDefault(name, List.of("")).get(0);
        String path = uri.path();
        synchronized (backend) {
            if (method.equals("POST") && path.equals("/recognize")) {
                Backend.Answer a = backend.recognize(header.apply("token"), header.apply("Call-Id"), body);
                backend.flush(null);
                return new Reply(a.status(), "application/json", json(a.body()).getBytes(StandardCharsets.UTF_8), null);
            }
            if (path.equals("/zoho/connect")) {
                return page(200, "CRM sign-in", "<form action=\"/zoho/authorize\" method=\"get\"><input type=\"hidden\" name=\"user_id\" value=\""
                        + escape(param.apply("user_id")) + "\"><p>CRM username <input name=\"crm_username\" value=\"" + escape(param.apply("username"))
                        + "\"></p><button type=\"submit\">Allow access</button></form>");
            }
            if (path.equals("/zoho/authorize")) {
                return backend.connectCrm(param.apply("user_id"), param.apply("crm_username"))
                        ? new Reply(302, "text/html", new byte[0], "/zoho/success")
                        : page(403, "CRM sign-in refused", "<p>No active CRM feature for this account.</p>");
            }
            if (path.equals("/zoho/success")) return page(200, "CRM connected", "<p>You can return to the app.</p>");
            String title = PAGES.get(path);
            if (title == null) return page(404, "Page not found", "<p>Nothing at " + escape(path) + "</p>");
            Backend.User user = backend.users.get(backend.tokens.get(String.valueOf(header.apply("Token"))));
            return page(200, title, user == null ? "" : "<p>Signed in as " + escape(user.email) + "</p>");
        }
    }

    private static String json(Object o) {
        try {
            return Backend.JSON.writeValueAsString(o);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private static Reply page(int status, String title, String content) {
        String html = "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><div id=\"content\"><header>Stand-in server</header><h1>"
                + title + "</h1>" + content + "<footer></footer></div></body></html>";
        return new Reply(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), null);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    //region Accessors for tests

    /** Adds an account (unverified, no credits) and returns a token the app can sign in with. */
    public String addUser(String email, String password) {
        synchronized (backend) {
            return backend.newToken(backend.addUser(email, password));
        }
    }

    /** The token of the last e-mail verification link sent to this address (the link: lastMail). */
    public String lastVerificationToken(String email) {
        synchronized (backend) {
            return backend.lastLinks.get("validate_user:" + Backend.email(email));
        }
    }

    /** The token of the last password reset link sent to this address. */
    public String lastResetToken(String email) {
        synchronized (backend) {
            return backend.lastLinks.get("forgot_password:" + Backend.email(email));
        }
    }

    /** The link in the last e-mail sent to this address: http://127.0.0.1:port/x/(validate_user|forgot_password)/token. */
    public String lastMail(String email) {
        synchronized (backend) {
            return backend.mails.get(Backend.email(email));
        }
    }

    /** Marks the address verified, as following its verification link does. */
    public void verify(String email) {
        synchronized (backend) {
            backend.users.get(Backend.email(email)).verified = true;
        }
    }

        /** Lets a day pass for the e-mail links sent to this address: every one of them has expired. */
    public void expireLinks(String email) {
        synchronized (backend) {
            for (Backend.Link l : backend.links.values()) if (l.email.equals(Backend.email(email))) l.expires = Backend.now() - 1;
        }
    }

    /** The sign-up tracking records received ("trackSignup"), oldest first. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> trackings() {
        synchronized (backend) {
            return (List<Map<String, Object>>) Backend.copy(backend.trackings);
        }
    }

    /** Sets the user paid for the CRM connector (a year) or not (expired): only tests may do this. */
    public void setPaid(String email, boolean paid) {
        synchronized (backend) {
            backend.setPaid(backend.users.get(Backend.email(email)), paid);
            backend.flush(null);
        }
    }

    /** Gives transcription credits; every user starts with none. */
    public void addCredits(String email, int credits) {
        synchronized (backend) {
            backend.users.get(Backend.email(email)).credits += credits;
            backend.touched.add(Backend.email(email));
            backend.flush(null);
        }
    }

    public int credits(String email) {
        synchronized (backend) {
            return backend.users.get(Backend.email(email)).credits;
        }
    }

    /** Adds a contact to the user's CRM account: {Type, Lead_ID, Contact_ID, Full_Name, Phone, Mobile, Email, Secondary_Email}. */
    public void addCrmContact(String email, Map<String, Object> contact) {
        synchronized (backend) {
            backend.users.get(Backend.email(email)).crmContacts.add(contact);
        }
    }

    /** What the CRM sign-in page's "Allow access" does (GET /zoho/authorize?user_id=&crm_username=). */
    public boolean completeCrmOAuth(String userId, String crmUsername) {
        synchronized (backend) {
            boolean connected = backend.connectCrm(userId, crmUsername);
            backend.flush(null);
            return connected;
        }
    }

    /** The phone contacts the user's devices uploaded, by contact id. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> contacts(String email) {
        synchronized (backend) {
            return (Map<String, Object>) Backend.copy(backend.contacts.getOrDefault(Backend.email(email), Map.of()));
        }
    }

    /** Pushes "update" to the user's signed-in sockets; returns how many got it. */
    public int pushUpdate(String email) {
        synchronized (backend) {
            return backend.emit(Backend.email(email), "update", null);
        }
    }

    public int pushUserInfoUpdate(String email) {
        synchronized (backend) {
            return backend.emit(Backend.email(email), "userInfoUpdate", null);
        }
    }

    /** Pushes the "notification" flag reminder of this call now (the server also does it at the flag's reminder time). */
    public int pushFlagReminder(String email, String callClientId) {
        synchronized (backend) {
            return backend.flagReminder(email, callClientId);
        }
    }

    /** The user object as sign-in replies carry it (id, names, username, email_verified, preferences). */
    @SuppressWarnings("unchecked")
    public Map<String, Object> user(String email) {
        synchronized (backend) {
            return (Map<String, Object>) Backend.copy(backend.userObject(backend.users.get(Backend.email(email))));
        }
    }

    /** What a first fill would give this user now: "groups", "calls" and "notifications" documents. */
    @SuppressWarnings("unchecked")
    public Map<String, List<Object>> documents(String email) {
        synchronized (backend) {
            return (Map<String, List<Object>>) Backend.copy(backend.documents(Backend.email(email)));
        }
    }

    //endregion
}
