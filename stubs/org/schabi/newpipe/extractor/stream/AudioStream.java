/* Stand-in for the extractor library's AudioStream (see NewPipe.java). */
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

/**
 * Holds only url, format and bitrate, unlike the library's fuller AudioStream.
 */
public class AudioStream {
    private final String url;
    private final MediaFormat format;
    private final int averageBitrate;

    public AudioStream(String url, MediaFormat format, int averageBitrate) {
        this.url = url;
        this.format = format;
        this.averageBitrate = averageBitrate;
    }

    public String getUrl() { return url; }

    public MediaFormat getFormat() { return format; }

    public int getAverageBitrate() { return averageBitrate; }
}
