/*
 * STAND-IN for two outside https servers that cannot be had here: the file manager module
 * (uploader-dot-accountsapp.example, helper/FileHolder) and the SMS gateway
 * (www.calixtaondemand.com, helper/CalixtaSMS). One server on 127.0.0.1:443 serves both with a
 * certificate for both names, made by keytool when it starts. Files are kept in memory.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends each request by its Host header: hosts starting with the SMS gateway's name get the form
 * body printed with a running count, and all others go to the file manager. File-manager paths are
 * /{projectKey}/{ouid}/{action}. A POST with no action keeps the file parts under that pair with
 * keys f1, f2 and so on, counted across all owners. Search matches names that contain the seed,
 * retrieve filters by the fks list or gives all files when it is missing, and delete removes the
 * first file with that fk.
 */
public class HttpsStandIn {

    public static final String PASSWORD = "changeit";
    private final Map<String, JSONArray> files = new HashMap<>(); // "/{projectKey}/{ouid}" -> files
    private int sent = 0;
    private int stored = 0;

    /** Makes the key store (also the clients' trust store) when it is missing, then serves on port 443. */
    public static HttpsServer start(File keyStore) throws Exception {
        if (!keyStore.exists()) {
            keyStore.getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=stand-in", "-ext", "SAN=dns:uploader-dot-accountsapp.example,dns:www.calixtaondemand.com",
                    "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        HttpsStandIn standIn = new HttpsStandIn();
        server.createContext("/", standIn::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host != null && host.startsWith("www.calixtaondemand.com")) {
                sms(ex);
            } else {
                fileManager(ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AccountsStandIn.send(ex, 500, "{\"error\": true}");
        }
    }

    private void sms(HttpExchange ex) throws Exception {
        Map<String, String> form = AccountsStandIn.pairs(AccountsStandIn.body(ex));
        sent++;
        System.out.println("SMS " + sent + " para " + form.get("numtel") + ": " + form.get("msg"));
        AccountsStandIn.send(ex, 200, "OK " + sent + " " + form.get("numtel"));
    }

    private void fileManager(HttpExchange ex) throws Exception {
        String[] parts = ex.getRequestURI().getPath().split("/");
        if (parts.length < 3) {
            AccountsStandIn.send(ex, 404, "{\"error\": true}");
            return;
        }
        JSONArray owned = files.computeIfAbsent("/" + parts[1] + "/" + parts[2], k -> new JSONArray());
        String action = parts.length > 3 ? parts[3] : "";
        if (action.isEmpty() && ex.getRequestMethod().equals("POST")) {
            AccountsStandIn.send(ex, 200, upload(ex, owned).toString());
        } else if (action.equals("search")) {
            String seed = AccountsStandIn.query(ex).getOrDefault("seed", "");
            JSONArray found = new JSONArray();
            for (Object f : owned) {
                if (((JSONObject) f).getString("name").contains(seed)) found.put(f);
            }
            AccountsStandIn.send(ex, 200, new JSONObject().put("error", false).put("files", found).toString());
        } else if (action.equals("retrieve")) {
            JSONArray fks = new JSONObject(AccountsStandIn.body(ex)).optJSONArray("fks");
            JSONArray found = new JSONArray();
            for (Object f : owned) {
                if (fks == null || fks.toList().contains(((JSONObject) f).getString("fk"))) found.put(f);
            }
            AccountsStandIn.send(ex, 200, found.toString());
        } else if (action.equals("delete")) {
            String fk = new JSONObject(AccountsStandIn.body(ex)).getString("fk");
            boolean removed = false;
            for (int i = 0; i < owned.length(); i++) {
                if (owned.getJSONObject(i).getString("fk").equals(fk)) {
                    owned.remove(i);
                    removed = true;
                    break;
                }
            }
            AccountsStandIn.send(ex, 200, new JSONObject().put("error", !removed).put("fk", fk).toString());
        } else {
            AccountsStandIn.send(ex, 404, "{\"error\": true}");
        }
    }

    /** Keeps each file part of a multipart/form-data post; answers the files it kept. */
    private JSONArray upload(HttpExchange ex, JSONArray owned) throws Exception {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        byte[] raw = AccountsStandIn.bytes(ex);
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        JSONArray kept = new JSONArray();
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int name = part.indexOf("filename=\"");
            if (headerEnd < 0 || name < 0 || name > headerEnd) continue;
            String fileName = part.substring(name + 10, part.indexOf('"', name + 10));
            String content = part.substring(headerEnd + 4, part.length() - 2);
            stored++;
            JSONObject file = new JSONObject().put("fk", "f" + stored).put("name", fileName)
                    .put("size", content.length()).put("uploaded", System.currentTimeMillis());
            owned.put(file);
            kept.put(file);
        }
        return kept;
    }
}
