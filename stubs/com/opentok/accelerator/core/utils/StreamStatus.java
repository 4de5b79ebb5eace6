/*
 * Stand-in for the OpenTok accelerator core's StreamStatus (not served here): a stream of the
 * in-process video service of stubs/ as one connection sees it, with its view, its type, the media
 * it carries and the media this connection receives of it.
 */
package com.opentok.accelerator.core.utils;

import android.view.View;

public class StreamStatus {
    public enum StreamType {
        CAMERA, SCREEN
    }

    private final View view;
    private final StreamType type;
    private boolean hasAudio;
    private boolean hasVideo;
    private boolean subscribedToAudio = true;
    private boolean subscribedToVideo = true;

    public StreamStatus(View view, StreamType type, boolean hasAudio, boolean hasVideo) {
        this.view = view;
        this.type = type;
        this.hasAudio = hasAudio;
        this.hasVideo = hasVideo;
    }

    public View getView() {
        return view;
    }

    public StreamType getType() {
        return type;
    }

    public boolean has(MediaType mediaType) {
        return mediaType == MediaType.AUDIO ? hasAudio : hasVideo;
    }

    public void setHas(MediaType mediaType, boolean has) {
        if (mediaType == MediaType.AUDIO) {
            hasAudio = has;
        } else {
            hasVideo = has;
        }
    }

    public boolean subscribedTo(MediaType mediaType) {
        return mediaType == MediaType.AUDIO ? subscribedToAudio : subscribedToVideo;
    }

    public void setSubscribedTo(MediaType mediaType, boolean subscribed) {
        if (mediaType == MediaType.AUDIO) {
            subscribedToAudio = subscribed;
        } else {
            subscribedToVideo = subscribed;
        }
    }
}
