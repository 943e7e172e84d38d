/*
 * Small working replacement for the tournament web server under /tm/, which can't be had here.
 * Written from the app's own calls (shared/server-api.md collects them): it keeps tournaments,
 * users, participants and matches in memory and computes every reply from them. It listens on
 * 127.0.0.1, https on port 443 with the key store the build makes (the app calls no plain http);
 * the JVM's hosts file (stubs/hosts) points the app's host names here.
 */
package tournamentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TournamentServer implements HttpHandler {
    private static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();
    private static TournamentServer running;

    public final Tournaments tournaments = new Tournaments();
    private HttpsServer https;

    /** Starts the server unless it already runs in this JVM, and returns it. */
    public static synchronized TournamentServer startOnce() throws Exception {
        if (running == null) {
            TournamentServer server = new TournamentServer();
            server.start(System.getProperty("test.ssl.keystore"));
            running = server;
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.https.stop(0);
            running = null;
        }
    }

    private void start(String keyStorePath) throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keys.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, KEY_STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/tm/", this);
        https.start();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        if ("POST".equals(exchange.getRequestMethod())) {
            parseForm(readAll(exchange.getRequestBody()), params);
        }
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        byte[] reply;
        int status = 200;
        try {
            reply = tournaments.answer(endpoint, params).toString().getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            reply = String.valueOf(e).getBytes("UTF-8");
            status = 500;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            body.write(buffer, 0, n);
        }
        return body.toString("UTF-8");
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }
}
