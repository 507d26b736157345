/* Stand-in for the extractor library's Image (see NewPipe.java): a thumbnail's url and width. */
package org.schabi.newpipe.extractor;

public class Image {
    /**
     * Only url and width; the library's Image also carries a height and a resolution level.
     */
    private final String url;
    private final int width;

    public Image(String url, int width) {
        this.url = url;
        this.width = width;
    }

    public String getUrl() { return url; }

    public int getWidth() { return width; }
}
