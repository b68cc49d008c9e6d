/*
 * STAND-IN for the remote accounts (sign-in) service, which cannot be had here. It speaks the
 * protocol the client code (utils/Fetcher, helper/UserHolder) speaks, with the project's own
 * Comunicator for RSA and AES, and keeps its accounts in memory. Not the real service.
 */
package stubs;

import com.norbebex.utils.Base64Coder;
import com.norbebex.utils.Comunicator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.util.StreamUtils;

/**
 * Serves every /api/ path from one handler that picks a branch by path, method and the AuthCode
 * header. GET /api/key opens a key exchange and answers the RSA public key, and a later call with
 * that AuthCode stores the AES key the client sent under RSA. After that, register, login and
 * password reset travel AES-wrapped in that key. A login token then becomes an AuthCode whose
 * calls use the same AES key and act for the account that signed in. The check and picture paths
 * need no AuthCode.
 */
public class AccountsStandIn {

    /** An account: its profile (ouid, mail, registerDate, rol and what edit stored), password and addresses. */
    static class Account {
        JSONObject profile = new JSONObject();
        String password;
        JSONArray addresses = new JSONArray();
        JSONArray roles() { return profile.getJSONArray("rol"); }
    }

    private final Comunicator rsa = new Comunicator();
    private final Map<String, String> exchangeKeys = new HashMap<>(); // AuthCode of an exchange -> AES key
    private final Map<String, String[]> tokens = new HashMap<>();     // signed-in token -> {AES key, ouid}
    private final Map<String, Account> byOuid = new LinkedHashMap<>();

    public static HttpServer start(int port) throws Exception {
        AccountsStandIn accounts = new AccountsStandIn();
        accounts.rsa.generateRSAPublicKey();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", accounts::handle);
        server.start();
        return server;
    }

    private Account byMail(String mail) {
        for (Account a : byOuid.values()) {
            if (a.profile.getString("mail").equalsIgnoreCase(mail)) return a;
        }
        return null;
    }

    private static JSONArray split(String roles) {
        JSONArray array = new JSONArray();
        if (roles != null) {
            for (String r : roles.split(",")) if (!r.trim().isEmpty()) array.put(r.trim());
        }
        return array;
    }

    /** The pairs of a form or query text, URL-decoded. */
    static Map<String, String> pairs(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return q;
    }

    /** The query's pairs; a '+' in it stays a '+', as the client sends Base64 there unencoded. */
    static Map<String, String> query(HttpExchange ex) throws IOException {
        String raw = ex.getRequestURI().getRawQuery();
        return raw == null ? new HashMap<>() : pairs(raw.replace("+", "%2B"));
    }

    static byte[] bytes(HttpExchange ex) throws IOException {
        return StreamUtils.copyToByteArray(ex.getRequestBody());
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(bytes(ex), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Comunicator aes(String key) {
        Comunicator c = new Comunicator();
        c.initAESCipher(key);
        return c;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            String authCode = ex.getRequestHeaders().getFirst("AuthCode");
            if (path.equals("/api/key") && method.equals("GET")) {
                String exchange = UUID.randomUUID().toString();
                exchangeKeys.put(exchange, "");
                ex.getResponseHeaders().add("AuthCode", exchange);
                send(ex, 200, new JSONObject().put("publicKey", rsa.getPublicKey()).put("publicExp", rsa.getPublicExp()).toString());
            } else if (path.equals("/api/key")) {
                if (!exchangeKeys.containsKey(authCode)) { send(ex, 403, "{\"error\": true}"); return; }
                String key = new JSONObject(rsa.decriptRSA(body(ex))).getString("privateKey");
                exchangeKeys.put(authCode, key);
                send(ex, 200, aes(key).encriptAES(new JSONObject().put("error", false).toString()));
            } else if (path.equals("/api/check")) {
                Map<String, String> q = query(ex);
                Account a = byMail(q.getOrDefault("m", ""));
                String rol = q.get("r");
                JSONObject answer = new JSONObject().put("mail", q.getOrDefault("m", ""));
                if (a != null && (rol == null || a.roles().toList().contains(rol))) {
                    answer.put("exists", true).put("ouid", a.profile.getString("ouid"));
                    if (q.containsKey("f")) {
                        for (String f : q.get("f").split(",")) if (a.profile.has(f)) answer.put(f, a.profile.get(f));
                    }
                } else {
                    answer.put("exists", false);
                }
                send(ex, 200, answer.toString());
            } else if (path.equals("/api/user/pic") && method.equals("GET")) {
                String ouid = query(ex).get("uk");
                if (!byOuid.containsKey(ouid)) { send(ex, 404, ""); return; }
                send(ex, 200, "http://" + ex.getRequestHeaders().getFirst("Host") + "/api/user/pic/upload/" + ouid);
            } else if (path.equals("/api/user/pic")) {
                JSONObject req = new JSONObject(new String(Base64Coder.decode(body(ex)), StandardCharsets.UTF_8));
                Account a = byOuid.get(req.optString("ouid"));
                if (a == null) { send(ex, 200, "{\"error\": true}"); return; }
                a.profile.put("bk", req.getString("bk"));
                send(ex, 200, new JSONObject().put("error", false).put("ouid", req.getString("ouid")).put("bk", req.getString("bk")).toString());
            } else if (exchangeKeys.containsKey(authCode) && !exchangeKeys.get(authCode).isEmpty()) {
                Comunicator c = aes(exchangeKeys.get(authCode));
                send(ex, 200, c.encriptAES(exchangeCall(path, c.decritpAES(body(ex)), exchangeKeys.get(authCode))));
            } else if (tokens.containsKey(authCode)) {
                Comunicator c = aes(tokens.get(authCode)[0]);
                String request = method.equals("POST") ? c.decritpAES(body(ex)) : "";
                send(ex, 200, c.encriptAES(userCall(path, method, request, tokens.get(authCode)[1])));
            } else {
                send(ex, 403, "{\"error\": true}");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "{\"error\": true}");
        }
    }

    /** Calls made inside a key exchange (the pk side): register, login and the password reset. */
    private String exchangeCall(String path, String request, String key) {
        JSONObject error = new JSONObject().put("error", true);
        switch (path) {
            case "/api/user/register": {
                JSONObject req = new JSONObject(request);
                Account a = byMail(req.getString("mail"));
                JSONArray roles = split(req.optString("rol", null));
                if (a == null) {
                    a = new Account();
                    a.profile.put("ouid", UUID.randomUUID().toString().replace("-", ""))
                            .put("mail", req.getString("mail"))
                            .put("registerDate", System.currentTimeMillis())
                            .put("rol", roles);
                    a.password = req.getString("userPass");
                    byOuid.put(a.profile.getString("ouid"), a);
                } else if ("APPEND".equals(req.optString("registerOption"))) {
                    for (Object r : roles) if (!a.roles().toList().contains(r)) a.roles().put(r);
                } else if ("REPLACE".equals(req.optString("registerOption"))) {
                    a.profile.put("rol", roles);
                }
                return a.profile.toString();
            }
            case "/api/login": {
                JSONObject req = new JSONObject(request);
                Account a = byMail(req.getString("mail"));
                if (a == null || !a.password.equals(req.getString("userPass"))) return error.toString();
                String token = UUID.randomUUID().toString();
                tokens.put(token, new String[]{key, a.profile.getString("ouid")});
                return new JSONObject().put("ouid", a.profile.getString("ouid")).put("token", token)
                        .put("rol", a.roles()).toString();
            }
            case "/api/user/resetpw/request": {
                Account a = byMail(request.trim());
                return a == null ? error.toString() : new JSONObject().put("ouid", a.profile.getString("ouid")).toString();
            }
            case "/api/user/resetpw": {
                JSONObject req = new JSONObject(request);
                Account a = byOuid.get(req.getString("ouid"));
                if (a == null) return error.toString();
                a.password = req.getString("userPass");
                return new JSONObject().put("error", false).toString();
            }
            default:
                return error.toString();
        }
    }

    /** Calls a signed-in user makes with its token as AuthCode and its AES key. */
    private String userCall(String path, String method, String request, String ownerOuid) {
        JSONObject error = new JSONObject().put("error", true);
        if (path.equals("/api/user/edit")) {
            JSONObject req = new JSONObject(request);
            Account a = byOuid.get(req.optString("ouid", ownerOuid));
            if (a == null) return error.toString();
            for (String k : req.keySet()) {
                if (!k.equals("ouid") && !k.equals("mail") && !k.equals("rol") && !k.equals("registerDate")) a.profile.put(k, req.get(k));
            }
            return a.profile.toString();
        } else if (path.equals("/api/user/retrieve")) {
            JSONArray answer = new JSONArray();
            for (Object ouid : new JSONArray(request)) {
                if (byOuid.containsKey(ouid)) answer.put(byOuid.get(ouid).profile);
            }
            return answer.toString();
        } else if (path.startsWith("/api/user/address/")) {
            Account a = byOuid.get(path.substring("/api/user/address/".length()));
            if (a == null) return method.equals("GET") ? "[]" : error.toString();
            if (method.equals("GET")) return a.addresses.toString();
            JSONObject address = new JSONObject(request).put("id", a.addresses.length() + 1);
            a.addresses.put(address);
            return address.toString();
        }
        return error.toString();
    }
}
