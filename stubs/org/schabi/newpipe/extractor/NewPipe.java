/*
 * Stand-in for the NewPipe extractor library, which no registry here serves: only what the app
 * calls. Keeps the Downloader that init gets, for StreamInfo.
 */
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.localization.Localization;

public class NewPipe {
    private static Downloader downloader;

    /**
     * The Localization argument is ignored here; NewPipe's init also stores it as the preferred
     * localization and content country.
     */
    public static void init(Downloader d, Localization l) {
        downloader = d;
    }

    public static Downloader getDownloader() { return downloader; }
}
