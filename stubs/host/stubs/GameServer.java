package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the game server, which can't be had here. It answers the app's form posts (the
 * field "action") on http port 80 and https port 443 of this machine, whatever the path, from the
 * data file named by the system property stubs.data. The app's server host names reach it through
 * the hosts file given with -Djdk.net.hosts.file; the https listener's key store (system property
 * stubs.keystore) is also the JVM's trust store. Votes, skips and submitted questions are kept and
 * printed.
 */
public class GameServer {

    private static GameServer running;

    final JSONObject data;
    /** While true, every request is dropped unanswered, as when the phone has no network. */
    public volatile boolean down;
    private final List<Map<String, String>> kept = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private GameServer() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stubs.data"))),
                StandardCharsets.UTF_8));
    }

    /** Starts the server once for this JVM; later calls return the running one. */
    public static synchronized GameServer start() throws Exception {
        if (running == null) {
            GameServer server = new GameServer();
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            http.createContext("/", server::handle);
            http.start();

            KeyStore keys = KeyStore.getInstance("JKS");
            char[] password = "stubtls".toCharArray();
            try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.createContext("/", server::handle);
            https.start();
            running = server;
        }
        return running;
    }

    /** The kept requests of one action, oldest first, each as its form fields. */
    public List<Map<String, String>> kept(String action) {
        List<Map<String, String>> found = new ArrayList<>();
        synchronized (kept) {
            for (Map<String, String> form : kept) {
                if (action.equals(form.get("action"))) {
                    found.add(form);
                }
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (down) {
            exchange.close();
            return;
        }
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String answer;
        int status = 200;
        try {
            answer = answer(form);
        } catch (JSONException | RuntimeException e) {
            answer = "{\"error\":\"" + e.getMessage() + "\"}";
            status = 400;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(Map<String, String> form) throws JSONException {
        String action = String.valueOf(form.get("action"));
        switch (action) {
            case "getQuestions":
                return data.getJSONObject("decks").getJSONObject(form.get("deckID")).getJSONObject("questions").toString();
            case "getDeckInfo": {
                String deckID = String.valueOf(data.getJSONObject("products").getJSONObject(form.get("productID")).getInt("deckID"));
                JSONObject deck = data.getJSONObject("decks").getJSONObject(deckID);
                return new JSONObject()
                        .put("deckName", deck.getString("deckName"))
                        .put("deckSubtitle", deck.getString("deckSubtitle"))
                        .put("deckDescription", deck.getString("deckDescription"))
                        .put("numQuestions", deck.getJSONObject("questions").length())
                        .put("deckID", Integer.parseInt(deckID))
                        .toString();
            }
            case "getProductIDs": {
                JSONArray ids = new JSONArray();
                for (Iterator<String> it = data.getJSONObject("products").keys(); it.hasNext(); ) {
                    ids.put(it.next());
                }
                return ids.toString();
            }
            case "getBuyLink":
                return new JSONObject().put("buyLink", data.getString("buyLink")).toString();
            case "upvoteQuestion":
            case "downvoteQuestion":
            case "skipQuestion":
            case "saveCustomQuestion":
                kept.add(form);
                System.out.println("[game server] " + form);
                return "{\"status\":\"ok\"}";
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
    }
}
