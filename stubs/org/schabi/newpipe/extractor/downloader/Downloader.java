/* Stand-in for the extractor library's Downloader (see NewPipe.java): the app sends requests. */
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;

import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

/**
 * Only the abstract execute; the library's Downloader also has get, head and post helpers that
 * build a Request and execute it.
 */
public abstract class Downloader {
    public abstract Response execute(Request request) throws IOException, ReCaptchaException;
}
