/* Stand-in for the extractor library's MediaFormat (see NewPipe.java): a stream's container. */
package org.schabi.newpipe.extractor;

/**
 * Only four formats; the library's MediaFormat has more, such as 3GPP, MP3 and OPUS, so their mime
 * types give null from ofMime here.
 */
public enum MediaFormat {
    MPEG_4("MPEG-4", "video/mp4"),
    WEBM("WebM", "video/webm"),
    M4A("m4a", "audio/mp4"),
    WEBMA("WebM", "audio/webm");

    private final String name;
    private final String mime;

    MediaFormat(String name, String mime) {
        this.name = name;
        this.mime = mime;
    }

    public String getName() { return name; }

    /** The format of a mime type such as "video/mp4; codecs=...", or null for another. */
    public static MediaFormat ofMime(String mimeType) {
        for (MediaFormat f : values()) if (mimeType.startsWith(f.mime)) return f;
        return null;
    }
}
