/*
 * Stand-in for the OpenTok accelerator core's PausableBasicListener (not served here): passes
 * every call on to the listener it wraps.
 */
package com.opentok.accelerator.core.listeners;

import android.view.View;

import com.opentok.android.OpentokError;

public class PausableBasicListener<Wrapper> implements BasicListener<Wrapper> {
    private final BasicListener<Wrapper> listener;

    public PausableBasicListener(BasicListener<Wrapper> listener) {
        this.listener = listener;
    }

    @Override
    public void onConnected(Wrapper wrapper, int participantCount, String connId, String data) {
        listener.onConnected(wrapper, participantCount, connId, data);
    }

    @Override
    public void onDisconnected(Wrapper wrapper, int participantCount, String connId, String data) {
        listener.onDisconnected(wrapper, participantCount, connId, data);
    }

    @Override
    public void onPreviewViewReady(Wrapper wrapper, View localView) {
        listener.onPreviewViewReady(wrapper, localView);
    }

    @Override
    public void onPreviewViewDestroyed(Wrapper wrapper) {
        listener.onPreviewViewDestroyed(wrapper);
    }

    @Override
    public void onStartedPublishingMedia(Wrapper wrapper, boolean isScreensharing) {
        listener.onStartedPublishingMedia(wrapper, isScreensharing);
    }

    @Override
    public void onStoppedPublishingMedia(Wrapper wrapper, boolean isScreensharing) {
        listener.onStoppedPublishingMedia(wrapper, isScreensharing);
    }

    @Override
    public void onRemoteJoined(Wrapper wrapper, String remoteId) {
        listener.onRemoteJoined(wrapper, remoteId);
    }

    @Override
    public void onRemoteLeft(Wrapper wrapper, String remoteId) {
        listener.onRemoteLeft(wrapper, remoteId);
    }

    @Override
    public void onRemoteViewReady(Wrapper wrapper, View remoteView, String remoteId, String data) {
        listener.onRemoteViewReady(wrapper, remoteView, remoteId, data);
    }

    @Override
    public void onRemoteViewDestroyed(Wrapper wrapper, String remoteId) {
        listener.onRemoteViewDestroyed(wrapper, remoteId);
    }

    @Override
    public void onRemoteVideoChanged(Wrapper wrapper, String remoteId, String reason,
                                     boolean videoActive, boolean subscribed) {
        listener.onRemoteVideoChanged(wrapper, remoteId, reason, videoActive, subscribed);
    }

    @Override
    public void onError(Wrapper wrapper, OpentokError error) {
        listener.onError(wrapper, error);
    }
}
