// Stand-in for the app's content host (outside code): a small HTTP server on this machine that serves the files
// app.util.DownloadManager downloads - the per-language databases, the alphabet database, the media zips and the
// patch manifest - from the folder the build fills (target/content, see pom.xml "data").
// The app finds it through the string resource content_host (src/main/res/values/content.xml).
// Started by the tests and by the start command (ContentServer.start()); runs alone with
//   java -cp target/classes contentserver.ContentServer [folder] [port]
// System properties: content.root (the folder, default target/content), content.port (default 18765).
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;

public final class ContentServer {

    public static final int DEFAULT_PORT = 18765;

    private static HttpServer server;

    private ContentServer() {
    }

    /** Starts the server once per process (later calls do nothing); returns its base URL. */
    public static synchronized String start() throws IOException {
        return start(new File(System.getProperty("content.root", "target/content")),
                Integer.getInteger("content.port", DEFAULT_PORT));
    }

    public static synchronized String start(File root, int port) throws IOException {
        String url = "http://localhost:" + port + "/";
        if (server != null) return url;
        if (!root.isDirectory()) throw new IOException("no content folder " + root.getAbsolutePath() + " (run the build first)");
        final File base = root.getCanonicalFile();
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (BindException e) {
            // another process of this project serves the same folder layout on this port
            System.err.println("content server: port " + port + " is in use; using the server that holds it");
            return url;
        }
        server.createContext("/", exchange -> serve(base, exchange));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "content-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return url;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** GET or HEAD of a file under the folder; 404 for anything else. */
    static void serve(File base, HttpExchange exchange) throws IOException {
        try {
            String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
            File file = new File(base, path).getCanonicalFile();
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            if (!file.isFile() || !file.getPath().startsWith(base.getPath() + File.separator)
                    || !(head || "GET".equals(exchange.getRequestMethod()))) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            http.setTimeZone(TimeZone.getTimeZone("GMT"));
            exchange.getResponseHeaders().set("Content-Type", type(file.getName()));
            exchange.getResponseHeaders().set("Last-Modified", http.format(new Date(file.lastModified())));
            if (head) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        } finally {
            exchange.close();
        }
    }

    static String type(String name) {
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".zip")) return "application/zip";
        return "application/octet-stream";
    }

    public static void main(String[] args) throws Exception {
        File root = new File(args.length > 0 ? args[0] : System.getProperty("content.root", "target/content"));
        int port = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("content.port", DEFAULT_PORT);
        System.out.println("content server: " + start(root, port) + " serves " + root.getAbsolutePath());
        Thread.currentThread().join();
    }
}
