/*
 * Runs a loopback HTTP server that the JVM uses as its http and https proxy. A CONNECT request is
 * acknowledged and its socket switched to TLS, using a key pair made by keytool that start() also
 * sets as the JVM's trust store. Each connection gets its own thread, has its path and query
 * recorded, and is answered once and closed. Home and number-search answers are built from
 * shop.json; a positive overrideStatus replaces them with that status and overrideBody. start()
 * creates the server once per JVM and calls reset(), which restores the data and overrides, on
 * every call.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the shop's two servers, which can't be had here: https://app-server.example
 * (api_home.php, the home config) and http://numbershop.example (api_cari_nomor.php, the number
 * search). It answers both from the data file shop.json beside it and listens on 127.0.0.1 as the
 * JVM's http and https proxy, so the URLs in the app stay as they are: a CONNECT is answered and
 * its socket wrapped in TLS with a certificate for app-server.example that start() makes with
 * keytool and makes the JVM trust.
 */
public class ShopServer {
    private static final String PASSWORD = "changeit";
    private static final File KEYSTORE = new File("target/shop-server.p12");

    private static ShopServer instance;

    private final ServerSocket serverSocket;
    private SSLContext sslContext;
    /** The data the answers are computed from; reset() reads shop.json again. */
    public JsonObject data;
    /** Every request's path and query, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** When above 0, every request gets this status and overrideBody instead of the data's answer. */
    public volatile int overrideStatus;
    public volatile String overrideBody = "";

    /** Starts the stand-in once per JVM, points the JVM's proxies and trust store at it. */
    public static synchronized ShopServer start() throws Exception {
        if (instance == null) {
            if (!KEYSTORE.exists()) {
                String keytool = System.getProperty("java.home") + "/bin/keytool";
                Process p = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-alias", "shop",
                        "-dname", "CN=app-server.example", "-ext", "SAN=dns:app-server.example",
                        "-validity", "3650", "-storetype", "PKCS12", "-keystore", KEYSTORE.getPath(),
                        "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
                if (p.waitFor() != 0) throw new IOException("keytool failed");
            }
            instance = new ShopServer();
            String port = String.valueOf(instance.serverSocket.getLocalPort());
            for (String scheme : new String[]{"http", "https"}) {
                System.setProperty(scheme + ".proxyHost", "127.0.0.1");
                System.setProperty(scheme + ".proxyPort", port);
            }
            System.setProperty("javax.net.ssl.trustStore", KEYSTORE.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        instance.reset();
        return instance;
    }

    private ShopServer() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "shop-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void reset() throws IOException {
        try (InputStreamReader reader = new InputStreamReader(
                new FileInputStream("stubs/server/shop.json"), StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, JsonObject.class);
        }
        requests.clear();
        overrideStatus = 0;
        overrideBody = "";
    }

    private void serve(Socket socket) {
        try {
            String[] request = readHead(socket.getInputStream()).split(" ");
            if (request[0].equals("CONNECT")) {
                socket.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                String host = request[1].split(":")[0];
                SSLSocket tls = (SSLSocket) sslContext().getSocketFactory()
                        .createSocket(socket, host, socket.getPort(), false);
                tls.setUseClientMode(false);
                socket = tls;
                request = readHead(socket.getInputStream()).split(" ");
            }
            URI uri = URI.create(request[1]);
            String path = uri.getPath();
            requests.add(uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery());
            int status = 200;
            String body;
            if (overrideStatus > 0) {
                status = overrideStatus;
                body = overrideBody;
            } else if (path.endsWith("/api_home.php")) {
                body = home().toString();
            } else if (path.endsWith("/api_cari_nomor.php")) {
                body = search(query(uri.getQuery())).toString();
            } else {
                status = 404;
                body = "";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 " + status + " X\r\nContent-Type: application/json; charset=utf-8\r\n"
                    + "Cache-Control: no-store\r\nConnection: close\r\nContent-Length: " + bytes.length
                    + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(bytes);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Made at the first CONNECT, inside the app's sandbox, with the providers it has. */
    private synchronized SSLContext sslContext() throws Exception {
        if (sslContext == null) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEYSTORE)) {
                keyStore.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD.toCharArray());
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), null, null);
        }
        return sslContext;
    }

    /** Reads the request line and headers; returns the request line. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            String s = head.toString("US-ASCII");
            if (s.endsWith("\r\n\r\n")) return s.substring(0, s.indexOf("\r\n"));
        }
        throw new IOException("connection closed before the request's end");
    }

    private static Map<String, String> query(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) params.put(kv[0], kv[1]);
            }
        }
        return params;
    }

    /** The data's config, each operator with its best numbers as "number,price". */
    private JsonObject home() {
        JsonObject home = data.deepCopy();
        for (JsonElement op : home.getAsJsonArray("operators")) {
            JsonArray best = new JsonArray();
            for (JsonElement n : op.getAsJsonObject().getAsJsonArray("nomor")) {
                if (n.getAsJsonObject().get("best").getAsBoolean()) best.add(entry(n.getAsJsonObject()));
            }
            op.getAsJsonObject().add("nomor", best);
        }
        return home;
    }

    /**
     * Numbers containing nomor, or ending with it when posisi=1, of operator operator and category
     * category when those are given, grouped by operator.
     */
    private JsonObject search(Map<String, String> params) {
        String nomor = params.getOrDefault("nomor", "");
        boolean atEnd = "1".equals(params.get("posisi"));
        String operator = params.get("operator");
        String category = params.get("category");
        JsonArray operators = new JsonArray();
        int total = 0;
        for (JsonElement element : data.getAsJsonArray("operators")) {
            JsonObject op = element.getAsJsonObject().deepCopy();
            if (operator != null && !operator.equals(op.get("id").getAsString())) continue;
            JsonArray found = new JsonArray();
            for (JsonElement n : op.getAsJsonArray("nomor")) {
                JsonObject number = n.getAsJsonObject();
                String digits = number.get("number").getAsString();
                if (category != null && !category.equals(number.get("category").getAsString())) continue;
                if (atEnd ? digits.endsWith(nomor) : digits.contains(nomor)) found.add(entry(number));
            }
            if (found.size() == 0) continue;
            op.add("nomor", found);
            operators.add(op);
            total += found.size();
        }
        JsonObject result = new JsonObject();
        result.addProperty("errNo", 0);
        result.addProperty("totalNomor", total);
        result.add("operators", operators);
        return result;
    }

    private static String entry(JsonObject number) {
        return number.get("number").getAsString() + "," + number.get("price").getAsString();
    }
}
