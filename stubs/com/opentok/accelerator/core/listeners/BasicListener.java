/*
 * Stand-in for the OpenTok accelerator core's BasicListener (not served here): what a connection
 * of the in-process video service of stubs/ reports about its session, its own streams and the
 * streams it receives. Every call reaches the listener on the main looper.
 */
package com.opentok.accelerator.core.listeners;

import android.view.View;

import com.opentok.android.OpentokError;

public interface BasicListener<Wrapper> {
    void onConnected(Wrapper wrapper, int participantCount, String connId, String data);

    void onDisconnected(Wrapper wrapper, int participantCount, String connId, String data);

    void onPreviewViewReady(Wrapper wrapper, View localView);

    void onPreviewViewDestroyed(Wrapper wrapper);

    void onStartedPublishingMedia(Wrapper wrapper, boolean isScreensharing);

    void onStoppedPublishingMedia(Wrapper wrapper, boolean isScreensharing);

    void onRemoteJoined(Wrapper wrapper, String remoteId);

    void onRemoteLeft(Wrapper wrapper, String remoteId);

    void onRemoteViewReady(Wrapper wrapper, View remoteView, String remoteId, String data);

    void onRemoteViewDestroyed(Wrapper wrapper, String remoteId);

    void onRemoteVideoChanged(Wrapper wrapper, String remoteId, String reason, boolean videoActive,
                              boolean subscribed);

    void onError(Wrapper wrapper, OpentokError error);
}
