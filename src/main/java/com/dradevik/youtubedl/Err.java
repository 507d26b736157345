/*
 * Turns a Throwable into a short Arabic user message. It lowercases the class name together with
 * the message and tests for substrings in a fixed order, and the first match wins. For example,
 * runOne's IOException("canceled") becomes "java.io.ioexception canceled", which hits the first
 * branch.
 */
package com.dradevik.youtubedl;

/**
 * يفسّر الأخطاء اللي الشبكة والـ extractor بيرموهم بالشكل التقني،
 * ويحوّلهم لرسالة عربية بسيطة.
 */
public class Err {
    public static String ar(Throwable t) {
        // String.valueOf turns a null message into "null", so an exception without a message is
        // still matched on its class name, such as "sockettimeout".
        String m = t == null ? "" : String.valueOf(t.getMessage());
        String lo = ((t == null ? "" : t.getClass().getName() + " ") + m).toLowerCase();
        if (lo.contains("cancel") || lo.contains("interrupted"))
            return "اتلغى";
        if (lo.contains("signinconfirm") || lo.contains("login_required")
                || lo.contains("not a bot") || lo.contains("captcha"))
            return "يوتيوب رفض الطلب دلوقتي. استنى شوية وجرّب تاني.";
        if (lo.contains("unavailable") || lo.contains("contentnotavailable")
                || lo.contains("not available") || lo.contains("private"))
            return "الفيديو ده مش متاح.";
        if (lo.contains("http 403")) return "الرابط باظ. جرّب تجيب الفيديو تاني.";
        if (lo.contains("http 404")) return "الفيديو مش موجود.";
        if (lo.contains("unknownhost") || lo.contains("sockettimeout")
                || lo.contains("connect") || lo.contains("network"))
            return "مفيش نت. اتأكد من الاتصال وجرّب تاني.";
        if (lo.contains("incomplete")) return "التحميل وقف قبل ما يخلص. جرّب تاني.";
        if (lo.contains("space") || lo.contains("enospc"))
            return "مفيش مساحة على الموبايل.";
        return "مش عارف أنزّل الفيديو ده.";
    }

}
