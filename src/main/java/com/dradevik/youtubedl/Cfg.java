package com.dradevik.youtubedl;

/**
 * نصوص الشاشة الأساسية: النص التعريفي وتلميحات مربع اللصق.
 */
public class Cfg {
    /** السطر التعريفي: الفيديو بيتحفظ في الاستوديو. */
    public static final String TAGLINE =
            "الفيديو بينزل في الاستوديو، من غير إعلانات ولا حساب.";

    /** التلميح اللي جوه مربع لصق الرابط. */
    public static final String HINT_INPUT = "الصق رابط يوتيوب هنا";

    /** إرشاد لمكان نسخ الرابط. */
    public static final String HINT_EMPTY =
            "انسخ الرابط من يوتيوب، وارجع هنا والصقه فوق.";
}
