/* Stand-in for the extractor library's ReCaptchaException (see NewPipe.java). */
package org.schabi.newpipe.extractor.exceptions;

/**
 * Extends Exception directly, with no message or url, unlike the library's class.
 */
public class ReCaptchaException extends Exception {
}
