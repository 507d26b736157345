/* Stand-in for the extractor library's VideoStream (see NewPipe.java). */
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

/**
 * There is no isVideoOnly here, unlike the library's VideoStream; only which StreamInfo list holds
 * a stream tells whether it has sound.
 */
public class VideoStream {
    private final String url;
    private final MediaFormat format;
    private final String resolution;
    private final String codec;

    public VideoStream(String url, MediaFormat format, String resolution, String codec) {
        this.url = url;
        this.format = format;
        this.resolution = resolution;
        this.codec = codec;
    }

    public String getUrl() { return url; }

    public MediaFormat getFormat() { return format; }

    /** The quality label, such as "720p". */
    public String getResolution() { return resolution; }

    public String getCodec() { return codec; }
}
