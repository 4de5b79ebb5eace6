/*
 * Stand-in for the OpenTok Android SDK's OpentokError, which is not served here: an error that the
 * in-process video service of stubs/ reports, with its message.
 */
package com.opentok.android;

/**
 * Carries only a message here, whereas the OpenTok SDK's OpentokError also gives an error domain
 * and an error code.
 */
public class OpentokError {
    private final String message;

    public OpentokError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
