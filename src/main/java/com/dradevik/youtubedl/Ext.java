/*
 * Turns a page URL into a Model.Vid by way of NewPipe's StreamInfo. init sets up NewPipe once,
 * using the Net downloader and Egyptian Arabic localization. resolve copies the title, uploader,
 * duration and widest thumbnail, and picks the highest-bitrate m4a audio. It builds options from
 * ready MP4 streams, and only when there are none, from AVC video-only MP4 streams paired with
 * that audio; the options are then sorted by height, highest first. Byte sizes come from each
 * URL's clen parameter and are 0 when it is absent.
 */
package com.dradevik.youtubedl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;
import org.schabi.newpipe.extractor.localization.Localization;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.VideoStream;

/**
 * بيحوّل NewPipe StreamInfo للـ Vid المستقل بتاعنا. فائدته إن باقي
 * التطبيق ما بيعرفش حاجة عن NewPipe باستثناء هنا.
 */
public class Ext implements Model.Extractor {

    private static boolean ready;

    /**
     * synchronized so that two first calls racing each other still run NewPipe.init only once.
     */
    private static synchronized void init() {
        if (ready) return;
        NewPipe.init(new Net(), Localization.fromLocale(new Locale("ar", "EG")));
        ready = true;
    }

    @Override public Model.Vid resolve(String pageUrl) throws Exception {
        init();
        StreamInfo info = StreamInfo.getInfo(pageUrl.trim());
        Model.Vid v = new Model.Vid();
        v.title = info.getName() == null ? "" : info.getName();
        v.uploader = info.getUploaderName() == null ? "" : info.getUploaderName();
        v.durationSec = info.getDuration();
        v.pageUrl = pageUrl;
        v.thumbUrl = bestThumb(info.getThumbnails());

        AudioStream bestAudio = null;
        for (AudioStream a : info.getAudioStreams()) {
            // A stream with no format gets an empty name, which never contains "m4a", so it is
            // skipped.
            String f = a.getFormat() == null ? "" : a.getFormat().getName();
            if (f.contains("m4a")
                    && (bestAudio == null
                        || a.getAverageBitrate() > bestAudio.getAverageBitrate())) {
                bestAudio = a;
            }
        }
        // 0 when there is no audio or no clen parameter; runOne then relies on the totals the
        // server reports.
        long audioLen = bestAudio == null ? 0 : clen(bestAudio.getUrl());

        // الأولوية للـ MP4 الجاهز اللي مش محتاج دمج. لو ما لقيناهوش،
        // نستخدم الجودات اللي محتاجة دمج.
        for (VideoStream vs : info.getVideoStreams()) {
            if (!isMp4(vs)) continue;
            Model.Option o = new Model.Option();
            o.label = vs.getResolution();
            o.bytes = clen(vs.getUrl());
            o.videoUrl = vs.getUrl();
            o.needsMux = false;
            v.options.add(o);
        }

        // جودات فيديو فقط + صوت m4a، بتتدمج بعد التحميل.
        List<Model.Option> muxed = new ArrayList<>();
        for (VideoStream vs : info.getVideoOnlyStreams()) {
            if (!isMp4(vs)) continue;
            String codec = vs.getCodec() == null ? "" : vs.getCodec().toLowerCase(Locale.US);
            // نضيف فقط AVC/H.264.
            // VP9/AV1 ما بيتعرضوش هنا.
            if (!codec.startsWith("avc1")) continue;
            Model.Option o = new Model.Option();
            o.label = vs.getResolution();
            o.videoUrl = vs.getUrl();
            o.audioUrl = bestAudio == null ? null : bestAudio.getUrl();
            o.needsMux = true;
            // The estimate is the sum of both parts, for example 30,000,000 video bytes plus
            // 4,000,000 audio bytes gives 34,000,000.
            o.bytes = clen(vs.getUrl()) + audioLen;
            muxed.add(o);
        }

        // ما فيش MP4 جاهز خالص: خد الجودات اللي محتاجة دمج.
        if (v.options.isEmpty() && bestAudio != null) {
            v.options.addAll(muxed);
        }
        if (v.options.isEmpty())
            throw new IOException("no playable stream");
        sortByQuality(v.options);
        return v;
    }

    private static boolean isMp4(VideoStream vs) {
        String f = vs.getFormat() == null ? "" : vs.getFormat().getName();
        return f.contains("MPEG-4") || f.toLowerCase(Locale.US).contains("mp4");
    }

    private static void sortByQuality(List<Model.Option> opts) {
        Collections.sort(opts, new Comparator<Model.Option>() {
            @Override public int compare(Model.Option a, Model.Option b) {
                // Heights are compared in descending order, so "1080p" comes before "720p".
                // Collections.sort is stable, so options of equal height keep the order they were
                // added in.
                return height(b.label) - height(a.label);
            }
        });
    }

    private static int height(String label) {
        if (label == null) return 0;
        // Only the first run of digits counts: "720p60" gives 720, and a label with no digits
        // gives 0, which sorts it last.
        Matcher m = Pattern.compile("(\\d+)").matcher(label);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    private static long clen(String url) {
        if (url == null) return 0;
        // Example: a URL containing "&clen=12345&" gives 12345.
        Matcher m = Pattern.compile("[?&]clen=(\\d+)").matcher(url);
        return m.find() ? Long.parseLong(m.group(1)) : 0;
    }

    private static String bestThumb(List<Image> imgs) {
        if (imgs == null) return null;
        Image best = null;
        for (Image im : imgs)
            if (best == null || im.getWidth() > best.getWidth()) best = im;
        return best == null ? null : best.getUrl();
    }

    /** الـ Downloader اللي NewPipe بيبعت طلباته من خلاله، فوق HttpURLConnection. */
    static class Net extends Downloader {
        @Override public Response execute(Request r) throws IOException, ReCaptchaException {
            HttpURLConnection c = (HttpURLConnection) new URL(r.url()).openConnection();
            c.setRequestMethod(r.httpMethod());
            // Timeouts are 20 seconds to connect and 30 seconds to read. The response body is read
            // as UTF-8 text.
            c.setConnectTimeout(20000);
            c.setReadTimeout(30000);
            c.setInstanceFollowRedirects(true);
            if (r.headers() != null) {
                for (Map.Entry<String, List<String>> e : r.headers().entrySet())
                    for (String v : e.getValue())
                        try { c.addRequestProperty(e.getKey(), v); } catch (Throwable ignored) {}
            }
            byte[] body = r.dataToSend();
            if (body != null && body.length > 0) {
                c.setDoOutput(true);
                // The body is written before getResponseCode, because getResponseCode is what
                // sends the request.
                c.getOutputStream().write(body);
            }
            int code = c.getResponseCode();
            // For status 400 and above the body comes from the error stream, which can be null; in
            // that case the body is empty.
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            StringBuilder sb = new StringBuilder();
            if (in != null) {
                try {
                    BufferedReader rd = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    char[] buf = new char[8192];
                    for (int n; (n = rd.read(buf)) > 0; ) sb.append(buf, 0, n);
                } finally {
                    try { in.close(); } catch (IOException ignored) {}
                }
            }
            Map<String, List<String>> hdr = new HashMap<>();
            // HttpURLConnection files the status line under a null key, so that entry is left out
            // of the headers.
            for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet())
                if (e.getKey() != null) hdr.put(e.getKey(), e.getValue());
            return new Response(code, c.getResponseMessage(), hdr, sb.toString(),
                    c.getURL().toString());
        }
    }
}
