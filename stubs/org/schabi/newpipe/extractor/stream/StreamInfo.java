/*
 * Stand-in for the extractor library's StreamInfo (see NewPipe.java). getInfo reads the video id
 * from the link, sends one player request through the Downloader given to NewPipe.init, and
 * parses YouTube's answer. The base address is the system property "youtube.base".
 */
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

public class StreamInfo {
    public static final String BASE = "youtube.base";

    /** watch?v=ID, youtu.be/ID and shorts/ID; ids are 11 characters. */
    private static final Pattern ID =
            Pattern.compile("(?:[?&]v=|youtu\\.be/|/shorts/)([\\w-]{11})(?![\\w-])");
    private static final Pattern CODECS = Pattern.compile("codecs=\"([^\"]*)\"");

    private String name;
    private String uploaderName;
    private long duration;
    private final List<Image> thumbnails = new ArrayList<>();
    private final List<VideoStream> videoStreams = new ArrayList<>();
    private final List<VideoStream> videoOnlyStreams = new ArrayList<>();
    private final List<AudioStream> audioStreams = new ArrayList<>();

    public static StreamInfo getInfo(String url)
            throws IOException, ReCaptchaException, JSONException {
        // Only YouTube links carrying an 11-character id are taken here, where the library first
        // picks a service by the url and throws its own extraction exception for links no service
        // knows.
        Matcher id = ID.matcher(url);
        if (!id.find()) throw new IOException("no video id in the link");
        String body = new JSONObject().put("videoId", id.group(1)).toString();
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("Content-Type", Collections.singletonList("application/json"));
        // The body carries only the videoId, without the client context that the library sends
        // with its InnerTube player request.
        Response r = NewPipe.getDownloader().execute(new Request("POST",
                System.getProperty(BASE, "https://www.youtube.com") + "/youtubei/v1/player",
                headers, body.getBytes(StandardCharsets.UTF_8)));
        if (r.responseCode() >= 400) throw new IOException("HTTP " + r.responseCode());

        JSONObject j = new JSONObject(r.responseBody());
        JSONObject ps = j.getJSONObject("playabilityStatus");
        // Any status but OK ends here in an IOException carrying the status and reason, where the
        // library throws its own exceptions, such as ContentNotAvailableException.
        String status = ps.optString("status");
        // The reason is what Err.ar reads: "Video unavailable", "This video is private" ...
        if (!status.equals("OK")) throw new IOException(status + ": " + ps.optString("reason"));
        StreamInfo s = new StreamInfo();
        JSONObject d = j.getJSONObject("videoDetails");
        s.name = d.optString("title");
        s.uploaderName = d.optString("author");
        s.duration = d.optLong("lengthSeconds");
        JSONArray th = d.getJSONObject("thumbnail").getJSONArray("thumbnails");
        for (int i = 0; i < th.length(); i++) {
            JSONObject t = th.getJSONObject(i);
            s.thumbnails.add(new Image(t.getString("url"), t.optInt("width")));
        }
        JSONObject sd = j.getJSONObject("streamingData");
        s.add(sd.optJSONArray("formats"), s.videoStreams);
        s.add(sd.optJSONArray("adaptiveFormats"), s.videoOnlyStreams);
        return s;
    }

    /** Audio formats go to audioStreams, video ones to the given list. */
    private void add(JSONArray formats, List<VideoStream> video) throws JSONException {
        for (int i = 0; formats != null && i < formats.length(); i++) {
            JSONObject f = formats.getJSONObject(i);
            String mime = f.getString("mimeType");
            Matcher c = CODECS.matcher(mime);
            String codec = c.find() ? c.group(1) : null;
            MediaFormat fmt = MediaFormat.ofMime(mime);
            if (mime.startsWith("audio/")) {
                audioStreams.add(new AudioStream(f.getString("url"), fmt,
                        f.optInt("averageBitrate", f.optInt("bitrate"))));
            } else {
                video.add(new VideoStream(f.getString("url"), fmt, f.optString("qualityLabel"),
                        codec));
            }
        }
    }

    public String getName() { return name; }

    public String getUploaderName() { return uploaderName; }

    public long getDuration() { return duration; }

    public List<Image> getThumbnails() { return thumbnails; }

    public List<VideoStream> getVideoStreams() { return videoStreams; }

    public List<VideoStream> getVideoOnlyStreams() { return videoOnlyStreams; }

    public List<AudioStream> getAudioStreams() { return audioStreams; }
}
