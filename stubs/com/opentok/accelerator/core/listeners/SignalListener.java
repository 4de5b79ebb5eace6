/*
 * Stand-in for the OpenTok accelerator core's SignalListener (not served here): receives the
 * signals of one type that reach a connection of the in-process video service of stubs/.
 */
package com.opentok.accelerator.core.listeners;

import com.opentok.accelerator.core.signal.SignalInfo;

public interface SignalListener<T> {
    void onSignalReceived(SignalInfo<T> signalInfo, boolean isMine);
}
