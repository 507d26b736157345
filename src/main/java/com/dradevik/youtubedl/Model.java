/*
 * Plain data passed between the extractor, the screen and the download service: a video with its
 * list of quality options, and the Extractor that builds one from a page link.
 */
package com.dradevik.youtubedl;

import java.util.ArrayList;
import java.util.List;

/** الفيديو وجوداته زي ما الشاشة والخدمة شايفينهم، من غير NewPipe. */
public class Model {

    /** جودة واحدة: فيديو جاهز، أو فيديو لوحده + صوت يتدمجوا. */
    public static class Option {
        public String label;
        /** الحجم المتوقع بالبايت، 0 لو مش معروف. */
        public long bytes;
        public String videoUrl;
        public String audioUrl;
        /**
         * When set, videoUrl and audioUrl are downloaded separately and merged; ExtTest expects
         * ready MP4s to have it false.
         */
        public boolean needsMux;
    }

    public static class Vid {
        public String title;
        public String uploader;
        public long durationSec;
        public String pageUrl;
        public String thumbUrl;
        /**
         * Kept in extractor order, best first per ExtTest, and the card shows them in that order.
         */
        public final List<Option> options = new ArrayList<>();
    }

    /** بيجيب تفاصيل الفيديو من رابطه؛ فيه شغل شبكة، فبرّه الـ main thread. */
    public interface Extractor {
        Vid resolve(String pageUrl) throws Exception;
    }
}
