/*
 * Stand-in for the app's servers (feedback upload, statistics upload, cloud config and upgrade
 * download), for runs and tests on this machine only. It is not the real service.
 *
 * GET  /<path>  serves <root>/www/<path> (Content-Length, Last-Modified, single byte ranges).
 * POST /<path>  stores the request under <root>/uploads/<path>/<n>/: body.bin, plus for a
 *               multipart form one file per field (fields.txt holds name=value of the text ones)
 *               and answers {"code":0}.
 *
 * Start: java stubs/server/standin/StandInServer.java [port] [root]   (default 18080 target/standin)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Binds only to the loopback address and sends every request through one handler, so any method
 * other than POST, HEAD included, is answered as a file read from the www folder. The upload
 * counter is shared by all paths and starts again at 1 with each new server, so uploads from one
 * run get numbered folders that never repeat within that run. A serve or store that fails with an
 * IOException is answered with status 500, and the exchange is closed in every case.
 */
public class StandInServer {
    private final HttpServer server;
    private final File root;
    private final AtomicInteger uploads = new AtomicInteger();

    public StandInServer(int port, File root) throws IOException {
        this.root = root;
        new File(root, "www").mkdirs();
        new File(root, "uploads").mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public StandInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public File getRoot() {
        return root;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replace("..", "");
            if ("POST".equals(ex.getRequestMethod())) {
                store(ex, path);
            } else {
                serve(ex, path);
            }
        } catch (IOException e) {
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private void serve(HttpExchange ex, String path) throws IOException {
        File f = new File(new File(root, "www"), path);
        if (!f.isFile()) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        byte[] data = Files.readAllBytes(f.toPath());
        SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        ex.getResponseHeaders().set("Last-Modified", fmt.format(new Date(f.lastModified())));
        ex.getResponseHeaders().set("Content-Type", f.getName().endsWith(".json")
                ? "application/json" : "application/octet-stream");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        int from = 0, to = data.length - 1, status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
        if (m != null && m.matches() && data.length > 0) {
            if (m.group(1).isEmpty()) {
                from = Math.max(0, data.length - Integer.parseInt(m.group(2)));
            } else {
                from = Integer.parseInt(m.group(1));
                if (!m.group(2).isEmpty()) {
                    to = Math.min(to, Integer.parseInt(m.group(2)));
                }
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        int len = Math.max(0, to - from + 1);
        ex.sendResponseHeaders(status, len == 0 ? -1 : len);
        if (len > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data, from, len);
            }
        }
    }

    private void store(HttpExchange ex, String path) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        File dir = new File(new File(root, "uploads"), path + "/" + uploads.incrementAndGet());
        dir.mkdirs();
        Files.write(new File(dir, "body.bin").toPath(), body);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher b = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (b != null && b.find()) {
            saveParts(body, b.group(1), dir);
        }
        byte[] reply = "{\"code\":0}".getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    /** Splits a multipart body: text fields go to fields.txt, each file part to its own file. */
    private static void saveParts(byte[] body, String boundary, File dir) throws IOException {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        StringBuilder fields = new StringBuilder();
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String value = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!name.find()) {
                continue;
            }
            if (file.find()) {
                Files.write(new File(dir, "file-" + name.group(1)).toPath(),
                        value.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                fields.append(name.group(1)).append('=').append(new String(
                        value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)).append('\n');
            }
        }
        Files.write(new File(dir, "fields.txt").toPath(), fields.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        File root = new File(args.length > 1 ? args[1] : "target/standin");
        new StandInServer(port, root).start();
        System.out.println("stand-in server on http://127.0.0.1:" + port + "/ serving " + root.getAbsolutePath());
    }
}
