/*
 * Stand-in for YouTube, which these machines can't reach: a small server on the JDK's
 * com.sun.net.httpserver over a folder of videos (laid out as README.md says). It answers the
 * player request, serves the media and thumbnails, and 404 for what it lacks.
 * Run: java stubs/youtube/YouTubeServer.java PORT FOLDER
 */
package youtube;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YouTubeServer {

    /** itag, mime type, and the quality label of a video or the average bitrate of audio. */
    private static final String[][] ITAGS = {
            {"18", "video/mp4; codecs=\"avc1.42001E, mp4a.40.2\"", "360p"},
            {"22", "video/mp4; codecs=\"avc1.64001F, mp4a.40.2\"", "720p"},
            {"137", "video/mp4; codecs=\"avc1.640028\"", "1080p"},
            {"248", "video/webm; codecs=\"vp9\"", "1080p"},
            {"140", "audio/mp4; codecs=\"mp4a.40.2\"", "129000"},
            {"139", "audio/mp4; codecs=\"mp4a.40.5\"", "48000"},
            {"251", "audio/webm; codecs=\"opus\"", "135000"},
    };
    private static final String[][] THUMBS = {
            {"default.jpg", "120"}, {"hqdefault.jpg", "480"},
            {"maxresdefault.jpg", "1280"},
    };
    private static final Pattern VIDEO_ID = Pattern.compile("\"videoId\"\\s*:\\s*\"([\\w-]+)\"");
    private static final Pattern MEDIA = Pattern.compile("[?&]id=([\\w-]+)&itag=(\\d+)");
    private static final Pattern THUMB = Pattern.compile("/vi/([\\w-]+)/(\\w+\\.jpg)");

    public static void main(String[] args) throws IOException {
        HttpServer s = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("http://localhost:" + s.getAddress().getPort());
    }

    /** Port 0 takes a free one; getAddress().getPort() tells which. */
    public static HttpServer start(int port, final File root) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(port), 0);
        s.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange x) throws IOException {
                try {
                    serve(x, root);
                } finally {
                    x.close();
                }
            }
        });
        s.start();
        return s;
    }

    private static void serve(HttpExchange x, File root) throws IOException {
        String uri = x.getRequestURI().toString();
        File file = null;
        // Any method and any body naming a videoId get an answer here, while YouTube expects a
        // POST that also carries a client context.
        if (uri.startsWith("/youtubei/v1/player")) {
            String req = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher id = VIDEO_ID.matcher(req);
            String base = "http://" + x.getRequestHeaders().getFirst("Host");
            byte[] b = player(id.find() ? new File(root, id.group(1)) : root, base)
                    .getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json");
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            return;
        }
        Matcher m = MEDIA.matcher(uri);
        if (uri.startsWith("/videoplayback") && m.find()) file = media(new File(root, m.group(1)), m.group(2));
        m = THUMB.matcher(uri);
        if (m.matches()) file = new File(new File(root, m.group(1)), m.group(2));
        if (file == null || !file.isFile()) {
            x.sendResponseHeaders(404, -1);
            return;
        }
        // The whole file is always sent with 200 and Range headers are ignored, unlike YouTube's
        // media servers, which serve byte ranges.
        x.sendResponseHeaders(200, file.length());
        Files.copy(file.toPath(), x.getResponseBody());
    }

    /** The player answer for one video folder, with stream urls back to this server. */
    private static String player(File dir, String base) throws IOException {
        File info = new File(dir, "info.txt");
        if (!info.isFile()) return notPlayable("ERROR", "Video unavailable");
        List<String> l = Files.readAllLines(info.toPath(), StandardCharsets.UTF_8);
        if (l.size() > 3) return notPlayable("UNPLAYABLE", l.get(3));
        String id = dir.getName();
        StringBuilder thumbs = new StringBuilder();
        for (String[] t : THUMBS) {
            if (!new File(dir, t[0]).isFile()) continue;
            if (thumbs.length() > 0) thumbs.append(',');
            // Thumbnails are served from this server's /vi/ path, where YouTube serves them from a
            // separate image host.
            thumbs.append("{\"url\":").append(q(base + "/vi/" + id + "/" + t[0]))
                    .append(",\"width\":").append(t[1]).append('}');
        }
        StringBuilder formats = new StringBuilder(), adaptive = new StringBuilder();
        for (String[] t : ITAGS) {
            File f = media(dir, t[0]);
            if (f == null) continue;
            // Two codecs mean video with audio (a progressive format); one, an adaptive format.
            StringBuilder to = t[1].contains(",") ? formats : adaptive;
            if (to.length() > 0) to.append(',');
            // Stream urls carry only the id, itag and length, with no signature or expiry as
            // YouTube's media urls have, so they never lapse.
            String url = base + "/videoplayback?id=" + id + "&itag=" + t[0] + "&clen=" + f.length();
            to.append("{\"itag\":").append(t[0]).append(",\"url\":").append(q(url))
                    .append(",\"mimeType\":").append(q(t[1]))
                    .append(",\"contentLength\":\"").append(f.length()).append('"')
                    .append(t[1].startsWith("audio/") ? ",\"averageBitrate\":" + t[2]
                            : ",\"qualityLabel\":" + q(t[2])).append('}');
        }
        return "{\"playabilityStatus\":{\"status\":\"OK\"},\"videoDetails\":{\"videoId\":" + q(id)
                + ",\"title\":" + q(l.get(0)) + ",\"author\":" + q(l.get(1))
                + ",\"lengthSeconds\":" + q(l.get(2)) + ",\"thumbnail\":{\"thumbnails\":["
                + thumbs + "]}},\"streamingData\":{\"formats\":[" + formats
                + "],\"adaptiveFormats\":[" + adaptive + "]}}";
    }

    private static String notPlayable(String status, String reason) {
        return "{\"playabilityStatus\":{\"status\":" + q(status) + ",\"reason\":" + q(reason) + "}}";
    }

    /** The file named by the itag, whatever its extension, or null. */
    private static File media(File dir, String itag) {
        File[] fs = dir.listFiles();
        for (int i = 0; fs != null && i < fs.length; i++)
            if (fs[i].getName().startsWith(itag + ".")) return fs[i];
        return null;
    }

    /** A JSON string. */
    private static String q(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
