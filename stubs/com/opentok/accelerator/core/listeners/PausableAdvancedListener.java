/*
 * Stand-in for the OpenTok accelerator core's PausableAdvancedListener (not served here): passes
 * every call on to the listener it wraps.
 */
package com.opentok.accelerator.core.listeners;

import com.opentok.android.OpentokError;

public class PausableAdvancedListener<Wrapper> implements AdvancedListener<Wrapper> {
    private final AdvancedListener<Wrapper> listener;

    public PausableAdvancedListener(AdvancedListener<Wrapper> listener) {
        this.listener = listener;
    }

    @Override
    public void onCameraChanged(Wrapper wrapper) {
        listener.onCameraChanged(wrapper);
    }

    @Override
    public void onReconnecting(Wrapper wrapper) {
        listener.onReconnecting(wrapper);
    }

    @Override
    public void onReconnected(Wrapper wrapper) {
        listener.onReconnected(wrapper);
    }

    @Override
    public void onDisconnected(Wrapper wrapper, String remoteId) {
        listener.onDisconnected(wrapper, remoteId);
    }

    @Override
    public void onReconnected(Wrapper wrapper, String remoteId) {
        listener.onReconnected(wrapper, remoteId);
    }

    @Override
    public void onVideoQualityWarning(Wrapper wrapper, String remoteId) {
        listener.onVideoQualityWarning(wrapper, remoteId);
    }

    @Override
    public void onVideoQualityWarningLifted(Wrapper wrapper, String remoteId) {
        listener.onVideoQualityWarningLifted(wrapper, remoteId);
    }

    @Override
    public void onAudioEnabled(Wrapper wrapper, String remoteId) {
        listener.onAudioEnabled(wrapper, remoteId);
    }

    @Override
    public void onAudioDisabled(Wrapper wrapper, String remoteId) {
        listener.onAudioDisabled(wrapper, remoteId);
    }

    @Override
    public void onAudioLevelUpdated(float audioLevel) {
        listener.onAudioLevelUpdated(audioLevel);
    }

    @Override
    public void onError(Wrapper wrapper, OpentokError error) {
        listener.onError(wrapper, error);
    }
}
