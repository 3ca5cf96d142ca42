package timetable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the timetable server that EsavlUpdater asks, which can't be had here. It answers
 * each action, in both URL forms "/?act=NAME" and "/el/api/NAME/?a=1", with the file NAME.json of
 * its data folder: getUVersions.json holds the versions, the others one table's rows each. A name
 * with no file answers 404. The body is gzipped when the request accepts gzip.
 *
 * Run on its own: java stubs/timetable/TimetableServer.java PORT DATA_FOLDER
 */
public class TimetableServer {
    private static final Pattern QUERY_FORM = Pattern.compile("^/\\?act=(\\w+)$");
    private static final Pattern PATH_FORM = Pattern.compile("^/el/api/(\\w+)/\\?a=1$");

    private final HttpServer server;
    private final File dataFolder;
    /** The URIs asked for, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private TimetableServer(int port, File dataFolder) throws IOException {
        this.dataFolder = dataFolder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on the port (0 for a free one) answering from the data folder. */
    public static TimetableServer start(int port, File dataFolder) throws IOException {
        return new TimetableServer(port, dataFolder);
    }

    /** The base URL to put in the "api.url" system property. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String uri = exchange.getRequestURI().toString();
        requests.add(uri);
        Matcher m = QUERY_FORM.matcher(uri);
        if (!m.matches()) {
            m = PATH_FORM.matcher(uri);
        }
        File file = m.matches() ? new File(dataFolder, m.group(1) + ".json") : null;
        if (file == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        TimetableServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Timetable stand-in at " + server.url() + " serving " + args[1]);
    }
}
