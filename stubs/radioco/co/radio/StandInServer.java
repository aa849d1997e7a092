// Stand-in for Radio.co's public API, which can't be reached here: the JDK's HTTP server on 127.0.0.1 and a
// free port, serving the station that a folder describes. config.json is the station's config with "{server}"
// standing for this server's address; playlist.txt holds one "Artist - Title" a line, played in turn from the
// server's start, each for trackMillis; the folder's other files (the images) are served as they are.
package co.radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.List;

public class StandInServer implements HttpHandler {
    private final File folder;
    private final long trackMillis;
    private final long started = System.currentTimeMillis();
    private final HttpServer server;

    public StandInServer(File folder, long trackMillis) throws IOException {
        this.folder = folder;
        this.trackMillis = trackMillis;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
    }

    // the address is bound from the start: requests made before this wait for it
    public void start() {
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if (path.equals("/config")) {
            body = text("config.json").replace("{server}", url()).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/status")) {
            body = ("{\"current_track\": " + track(played()) + "}").getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/history")) {
            StringBuilder tracks = new StringBuilder();
            for (long i = played() - 1; i >= 0; i--)
                tracks.append(tracks.length() == 0 ? "" : ", ").append(track(i));
            body = ("{\"tracks\": [" + tracks + "]}").getBytes(StandardCharsets.UTF_8);
        } else {
            File file = new File(folder, path.substring(1));
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(file.toPath());
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private long played() {
        return (System.currentTimeMillis() - started) / trackMillis;
    }

    // the i-th track played since the server started
    private String track(long i) throws IOException {
        List<String> playlist = Files.readAllLines(new File(folder, "playlist.txt").toPath(), StandardCharsets.UTF_8);
        String title = playlist.get((int) (i % playlist.size())).replace("\\", "\\\\").replace("\"", "\\\"");
        String artwork = url() + "/artwork.png";
        return "{\"title\": \"" + title + "\", \"artwork_url\": \"" + artwork + "\", \"artwork_url_large\": \"" + artwork
                + "\", \"start_time\": \"" + Instant.ofEpochMilli(started + i * trackMillis) + "\"}";
    }

    private String text(String name) throws IOException {
        return new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8);
    }
}
