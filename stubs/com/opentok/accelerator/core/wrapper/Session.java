/*
 * Stand-in for the OpenTok accelerator core's session (not served here): one connection's handle
 * on the signals of its session in the in-process video service of stubs/.
 */
package com.opentok.accelerator.core.wrapper;

import com.opentok.accelerator.core.listeners.SignalListener;
import com.opentok.accelerator.core.signal.SignalInfo;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Session {
    private final OTWrapper connection;
    private final Map<String, Set<SignalListener<String>>> signalListeners = new HashMap<>();

    Session(OTWrapper connection) {
        this.connection = connection;
    }

    /**
     * Adding the same listener for a type again changes nothing.
     */
    public void addSignalListener(String type, SignalListener<String> listener) {
        signalListeners.computeIfAbsent(type, t -> new LinkedHashSet<>()).add(listener);
    }

    /**
     * Sends to the connection of the given id, or to every connection of the session for null.
     */
    public void sendSignal(SignalInfo<String> signalInfo, String toConnectionId) {
        connection.sendSignal(signalInfo, toConnectionId);
    }

    /**
     * Hands the signal to this connection's listeners of its type, addressed to this connection.
     */
    void receive(SignalInfo<String> signalInfo) {
        Set<SignalListener<String>> listeners = signalListeners.get(signalInfo.mSignalName);
        if (listeners == null) {
            return;
        }
        String ownId = connection.getOwnConnId();
        SignalInfo<String> received = new SignalInfo<>(signalInfo.mSrcConnId, ownId,
                signalInfo.mSignalName, signalInfo.mData);
        boolean isMine = ownId.equals(signalInfo.mSrcConnId);
        for (SignalListener<String> listener : listeners) {
            connection.post(() -> listener.onSignalReceived(received, isMine));
        }
    }
}
