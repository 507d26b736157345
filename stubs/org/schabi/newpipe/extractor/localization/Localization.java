/* Stand-in for the extractor library's Localization (see NewPipe.java); the stand-in YouTube
 * answers in one language only. */
package org.schabi.newpipe.extractor.localization;

import java.util.Locale;

public class Localization {
    /**
     * The locale is ignored here, unlike the library, which keeps its language and country.
     */
    public static Localization fromLocale(Locale l) { return new Localization(); }
}
