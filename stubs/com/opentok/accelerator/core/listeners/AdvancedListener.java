/*
 * Stand-in for the OpenTok accelerator core's AdvancedListener (not served here): the finer events
 * of a connection of the in-process video service of stubs/, on the main looper.
 */
package com.opentok.accelerator.core.listeners;

import com.opentok.android.OpentokError;

public interface AdvancedListener<Wrapper> {
    void onCameraChanged(Wrapper wrapper);

    void onReconnecting(Wrapper wrapper);

    void onReconnected(Wrapper wrapper);

    void onDisconnected(Wrapper wrapper, String remoteId);

    void onReconnected(Wrapper wrapper, String remoteId);

    void onVideoQualityWarning(Wrapper wrapper, String remoteId);

    void onVideoQualityWarningLifted(Wrapper wrapper, String remoteId);

    void onAudioEnabled(Wrapper wrapper, String remoteId);

    void onAudioDisabled(Wrapper wrapper, String remoteId);

    void onAudioLevelUpdated(float audioLevel);

    void onError(Wrapper wrapper, OpentokError error);
}
