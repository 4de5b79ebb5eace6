/*
 * Stand-in for the OpenTok accelerator core's PreviewConfig (not served here): what a connection
 * of the in-process video service of stubs/ publishes, by name and, for a screen, its capturer.
 * The service carries no media, so neither is read.
 */
package com.opentok.accelerator.core.utils;

import com.opentok.accelerator.core.screensharing.ScreenSharingCapturer;

public class PreviewConfig {
    private final String name;
    private final ScreenSharingCapturer capturer;

    private PreviewConfig(String name, ScreenSharingCapturer capturer) {
        this.name = name;
        this.capturer = capturer;
    }

    public static class PreviewConfigBuilder {
        private String name;
        private ScreenSharingCapturer capturer;

        public PreviewConfigBuilder name(String name) {
            this.name = name;
            return this;
        }

        public PreviewConfigBuilder capturer(ScreenSharingCapturer capturer) {
            this.capturer = capturer;
            return this;
        }

        public PreviewConfig build() {
            return new PreviewConfig(name, capturer);
        }
    }
}
