/*
 * Stand-in for the OpenTok accelerator core's ScreenSharingCapturer (not served here): it names
 * the screen and the reader that a screen-sharing stream of the in-process video service of
 * stubs/ would be captured from. No frames are captured: the service carries no media.
 */
package com.opentok.accelerator.core.screensharing;

import android.content.Context;
import android.media.ImageReader;
import android.view.View;

public class ScreenSharingCapturer {
    private final Context context;
    private final View screen;
    private final ImageReader imageReader;

    public ScreenSharingCapturer(Context context, View screen, ImageReader imageReader) {
        this.context = context;
        this.screen = screen;
        this.imageReader = imageReader;
    }
}
