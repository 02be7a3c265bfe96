package com.dynatrace.buildtools.graalnative.shared;

/**
 * Checked on purpose and not an IOException: DownloadUtils throws it inside a block that catches
 * IOException, which would otherwise swallow the status message.
 */
public class DownloadException extends Exception {

    public DownloadException(String message) {
        super(message);
    }

    /**
     * DownloadUtils passes the IOException or InterruptedException here, keeping it as the cause.
     */
    public DownloadException(String message, Throwable cause) {
        super(message, cause);
    }
}
