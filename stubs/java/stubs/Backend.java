/*
 * Handles every request in one synchronized method, so the in-memory maps change one request at a
 * time and the public lists keep arrival order. The caller is identified by the Bearer token first
 * and otherwise by the session cookie; the /api/mobile/ paths and /api/progress answer 401 when
 * neither names a user. An approved device code returns its token on one status poll and then
 * turns USED. route() adds its redirect to the client ApiSession holds at that moment, so a client
 * ApiSession takes afterwards without that redirect goes to the named host.
 */
package stubs;

import br.com.evrivo.androidtv.ApiSession;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the tvstream.example backend, on a free loopback port (JDK HttpServer). Users,
 * sessions, device codes, TV tokens, a small catalogue and resume points live in memory. Approving
 * or denying a code and revoking a token are its own calls, as the site's account pages would do.
 * route() sends ApiSession's client here: the app keeps its URLs, only scheme, host and port change.
 */
public final class Backend {
    private static final String SITE = "https://tvstream.example";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Seconds a new device code lives. */
    public int codeLifetimeSec = 600;
    /** Every request, as "METHOD /path?query". */
    public final List<String> requests = new ArrayList<>();
    /** Every progress report, as sent. */
    public final List<JSONObject> progressReports = new ArrayList<>();

    private final HttpServer server;
    private final Map<String, Object[]> users = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, JSONObject> titles = new LinkedHashMap<>();
    private final Map<String, Long> resumePoints = new HashMap<>();

    private static final class Code {
        String userCode;
        long expiresAt;
        String status = "PENDING";
        String email;
    }

    private Backend() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        title("serie-1", "Série Exemplo", "series", new String[][] {{"serie-1-e1", "serie-1-e2"}, {"serie-1-e3"}});
        title("filme-1", "Filme Exemplo", "movie", new String[][] {{"filme-1"}});
        title("ao-vivo", "Canal Ao Vivo", "live", new String[][] {{"ao-vivo"}});
        title("em-breve", "Em Breve", "movie", new String[][] {});
    }

    public static Backend start() throws Exception {
        Backend backend = new Backend();
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    public void route() {
        int port = server.getAddress().getPort();
        OkHttpClient client = ApiSession.INSTANCE.getClient();
        ApiSession.INSTANCE.setClient(client.newBuilder().addInterceptor(chain -> {
            Request request = chain.request();
            return chain.proceed(request.newBuilder().url(request.url().newBuilder().scheme("http").host("127.0.0.1").port(port).build()).build());
        }).build());
    }

    public synchronized void addUser(String email, String password, boolean emailVerified) {
        users.put(email, new Object[] {password, emailVerified});
    }

    public synchronized void approve(String userCode, String email) {
        decide(userCode, "APPROVED").email = email;
    }

    public synchronized void deny(String userCode) {
        decide(userCode, "DENIED");
    }

    public synchronized void revoke(String token) {
        tokens.remove(token);
    }

    private Code decide(String userCode, String status) {
        for (Code code : codes.values()) {
            if (code.userCode.equals(userCode)) {
                code.status = status;
                return code;
            }
        }
        throw new IllegalArgumentException("unknown user code " + userCode);
    }

    private void title(String id, String name, String type, String[][] seasons) throws JSONException {
        JSONArray seasonList = new JSONArray();
        for (String[] episodes : seasons) {
            JSONArray episodeList = new JSONArray();
            for (String episode : episodes) {
                episodeList.put(new JSONObject().put("id", episode).put("title", name + " · " + episode));
            }
            seasonList.put(new JSONObject().put("episodes", episodeList));
        }
        JSONObject title = new JSONObject().put("id", id).put("title", name).put("type", type).put("year", 2024)
                .put("genres", new JSONArray().put("Drama")).put("posterUrl", SITE + "/posters/" + id + ".jpg");
        titles.put(id, new JSONObject().put("title", title).put("seasons", seasonList));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            answer(exchange);
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }

    private void answer(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        int status = 200;
        JSONObject reply;
        String email = userOf(exchange);
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        if (path.startsWith("/api/mobile/") || path.equals("/api/progress")) {
            if (email == null) {
                send(exchange, 401, new JSONObject().put("error", bearer != null ? "Sessão da TV revogada." : "Não autenticado."));
                return;
            }
        }
        switch (path) {
            case "/api/auth/csrf": {
                String csrf = random(16);
                cookie(exchange, "authjs.csrf-token", csrf);
                reply = new JSONObject().put("csrfToken", csrf);
                break;
            }
            case "/api/auth/callback/credentials": {
                Map<String, String> form = params(body);
                Object[] user = users.get(form.get("email"));
                boolean csrfOk = form.get("csrfToken") != null && form.get("csrfToken").equals(cookies(exchange).get("authjs.csrf-token"));
                if (csrfOk && user != null && user[0].equals(form.get("password"))) {
                    String session = random(24);
                    sessions.put(session, form.get("email"));
                    cookie(exchange, "authjs.session-token", session);
                    reply = new JSONObject().put("url", SITE + "/");
                } else {
                    reply = new JSONObject().put("url", SITE + "/api/auth/signin?error=CredentialsSignin&code=credentials");
                }
                break;
            }
            case "/api/mobile/session":
                reply = new JSONObject().put("emailVerified", users.get(email)[1]).put("user", new JSONObject().put("email", email));
                break;
            case "/api/device-auth/session": {
                String session = sessions.get(cookies(exchange).get("authjs.session-token"));
                if (session == null) {
                    status = 401;
                    reply = new JSONObject().put("error", "Não autenticado.");
                } else {
                    reply = new JSONObject().put("accessToken", issueToken(session));
                }
                break;
            }
            case "/api/device-auth/start": {
                Code code = new Code();
                code.userCode = random(8).toUpperCase();
                code.expiresAt = System.currentTimeMillis() + codeLifetimeSec * 1000L;
                String deviceCode = UUID.randomUUID().toString();
                codes.put(deviceCode, code);
                reply = new JSONObject().put("deviceCode", deviceCode).put("userCode", code.userCode)
                        .put("verificationUrl", SITE + "/tv").put("expiresIn", codeLifetimeSec).put("interval", 5);
                break;
            }
            case "/api/device-auth/status": {
                Code code = codes.get(new JSONObject(body).optString("deviceCode"));
                if (code == null) {
                    status = 404;
                    reply = new JSONObject().put("error", "Código inválido.");
                    break;
                }
                if (code.status.equals("PENDING") && System.currentTimeMillis() >= code.expiresAt) {
                    code.status = "EXPIRED";
                }
                reply = new JSONObject().put("status", code.status);
                if (code.status.equals("APPROVED")) {
                    reply.put("accessToken", issueToken(code.email));
                    code.status = "USED";
                }
                break;
            }
            case "/api/mobile/title": {
                JSONObject title = titles.get(query.get("id"));
                if (title == null) {
                    status = 404;
                    reply = new JSONObject().put("error", "Título não encontrado.");
                    break;
                }
                reply = new JSONObject(title.toString());
                JSONArray seasons = reply.getJSONArray("seasons");
                for (int s = 0; s < seasons.length(); s++) {
                    JSONArray episodes = seasons.getJSONObject(s).getJSONArray("episodes");
                    for (int e = 0; e < episodes.length(); e++) {
                        JSONObject episode = episodes.getJSONObject(e);
                        episode.put("resumeSec", resumePoints.getOrDefault(email + "|" + episode.getString("id"), 0L));
                    }
                }
                break;
            }
            case "/api/mobile/playback": {
                String audio = "leg".equals(query.get("audio")) ? "leg" : "dub";
                reply = new JSONObject().put("mimeType", "application/x-mpegURL").put("url", "http://127.0.0.1:"
                        + server.getAddress().getPort() + "/media/" + query.get("titleId") + "/" + query.get("episodeId") + "-" + audio + ".m3u8");
                break;
            }
            case "/api/progress": {
                JSONObject report = new JSONObject(body);
                progressReports.add(report);
                String key = email + "|" + report.getString("episodeId");
                resumePoints.put(key, report.getLong("positionSec"));
                reply = new JSONObject().put("positionSec", resumePoints.get(key));
                break;
            }
            default:
                status = 404;
                reply = new JSONObject().put("error", "Não encontrado.");
        }
        send(exchange, status, reply);
    }

    /** A TV token for email, as an approval on the site would give. */
    public synchronized String issueToken(String email) {
        String token = "tv_" + random(24);
        tokens.put(token, email);
        return token;
    }

    // The TV's Bearer token names the user; without one, the session cookie does.
    private String userOf(HttpExchange exchange) {
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        if (bearer != null) {
            return tokens.get(bearer.substring("Bearer ".length()));
        }
        return sessions.get(cookies(exchange).get("authjs.session-token"));
    }

    private static Map<String, String> cookies(HttpExchange exchange) {
        Map<String, String> cookies = new HashMap<>();
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String pair : header.split(";\\s*")) {
                String[] parts = pair.split("=", 2);
                cookies.put(parts[0], parts.length > 1 ? parts[1] : "");
            }
        }
        return cookies;
    }

    // Served over plain http here, so the cookies go without Secure.
    private static void cookie(HttpExchange exchange, String name, String value) {
        exchange.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Path=/; HttpOnly");
    }

    private static Map<String, String> params(String text) {
        Map<String, String> params = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] parts = pair.split("=", 2);
                params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static String random(int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(Integer.toHexString(RANDOM.nextInt(16)));
        }
        return text.toString();
    }

    private static void send(HttpExchange exchange, int status, JSONObject reply) throws IOException {
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
