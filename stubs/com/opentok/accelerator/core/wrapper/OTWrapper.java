/*
 * Stand-in for the OpenTok accelerator core's OTWrapper (not served here; the real SDK is native
 * video code): one connection to a session of a video service that runs in this process. Sessions
 * are kept by session id; streams carry no media, each is seen as a plain View. Every listener call
 * is posted to the main looper after the call that caused it returns, one at a time, as the real
 * service answers later.
 */
package com.opentok.accelerator.core.wrapper;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.opentok.accelerator.core.listeners.AdvancedListener;
import com.opentok.accelerator.core.listeners.BasicListener;
import com.opentok.accelerator.core.signal.SignalInfo;
import com.opentok.accelerator.core.utils.MediaType;
import com.opentok.accelerator.core.utils.OTConfig;
import com.opentok.accelerator.core.utils.PreviewConfig;
import com.opentok.accelerator.core.utils.StreamStatus;
import com.opentok.accelerator.core.utils.StreamStatus.StreamType;
import com.opentok.android.OpentokError;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class OTWrapper {
    /** The connected connections of each session, by session id. */
    private static final Map<String, List<OTWrapper>> SESSIONS = new HashMap<>();
    private static int lastId;

    private final Context context;
    private final OTConfig config;
    private final Session session = new Session(this);
    private final List<BasicListener<OTWrapper>> basicListeners = new ArrayList<>();
    private final List<AdvancedListener<OTWrapper>> advancedListeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Runnable> pendingCalls = new ArrayDeque<>();
    /** This connection's own streams, by stream id. */
    private final Map<String, StreamStatus> publishedStreams = new LinkedHashMap<>();
    /** The other connections' streams as this one receives them, by stream id. */
    private final Map<String, StreamStatus> remoteStreams = new LinkedHashMap<>();
    private String connectionId;
    private View cameraView;
    private StreamStatus localStreamStatus;
    private boolean audioEnabled = true;
    private boolean videoEnabled = true;

    public OTWrapper(Context context, OTConfig config) {
        this.context = context;
        this.config = config;
    }

    public Session getSession() {
        return session;
    }

    public String getOwnConnId() {
        return connectionId;
    }

    public StreamStatus getLocalStreamStatus() {
        return localStreamStatus;
    }

    public StreamStatus getRemoteStreamStatus(String remoteId) {
        return remoteStreams.get(remoteId);
    }

    public void addBasicListener(BasicListener<OTWrapper> listener) {
        basicListeners.add(listener);
    }

    public void addAdvancedListener(AdvancedListener<OTWrapper> listener) {
        advancedListeners.add(listener);
    }

    /**
     * Joins the session: onConnected with the session's connection count, then every stream
     * already published there as a remote stream. Blank credentials report onError instead.
     */
    public void connect() {
        if (isBlank(config.getApiKey()) || isBlank(config.getSessionId()) || isBlank(config.getToken())) {
            OpentokError error = new OpentokError("Cannot connect: apiKey, sessionId and token are required");
            basic(listener -> listener.onError(this, error));
            return;
        }
        if (connectionId != null) {
            return;
        }
        connectionId = "connection-" + ++lastId;
        List<OTWrapper> connections = SESSIONS.computeIfAbsent(config.getSessionId(), id -> new ArrayList<>());
        connections.add(this);
        int count = connections.size();
        String id = connectionId;
        basic(listener -> listener.onConnected(this, count, id, null));
        for (OTWrapper other : others()) {
            for (Map.Entry<String, StreamStatus> stream : other.publishedStreams.entrySet()) {
                receive(stream.getKey(), stream.getValue());
            }
        }
    }

    /**
     * Leaves the session: its streams end at the others, and onDisconnected reports the count left.
     */
    public void disconnect() {
        if (connectionId == null) {
            return;
        }
        new ArrayList<>(publishedStreams.keySet()).forEach(this::unpublish);
        remoteStreams.clear();
        List<OTWrapper> connections = connections();
        connections.remove(this);
        int left = connections.size();
        String id = connectionId;
        connectionId = null;
        basic(listener -> listener.onDisconnected(this, left, id, null));
    }

    public void startPreview(PreviewConfig previewConfig) {
        showCamera();
    }

    /**
     * Takes the camera view back, unless the camera is being published.
     */
    public void stopPreview() {
        if (cameraView == null || publishedStream(StreamType.CAMERA) != null) {
            return;
        }
        cameraView = null;
        localStreamStatus = null;
        basic(listener -> listener.onPreviewViewDestroyed(this));
    }

    /**
     * Publishes the camera, or a screen beside it. Publishing the camera ends a screen share,
     * as the publisher goes back to the camera.
     */
    public void startPublishingMedia(PreviewConfig previewConfig, boolean screensharing) {
        if (connectionId == null) {
            return;
        }
        if (screensharing) {
            if (publishedStream(StreamType.SCREEN) == null) {
                // Only the receivers show a screen stream, each in a view of its own.
                publish(new StreamStatus(null, StreamType.SCREEN, false, true));
            }
            return;
        }
        String screenId = publishedStream(StreamType.SCREEN);
        if (screenId != null) {
            unpublish(screenId);
            basic(listener -> listener.onStoppedPublishingMedia(this, true));
        }
        showCamera();
        if (publishedStream(StreamType.CAMERA) == null) {
            publish(localStreamStatus);
        }
    }

    public boolean isLocalMediaEnabled(MediaType mediaType) {
        return mediaType == MediaType.AUDIO ? audioEnabled : videoEnabled;
    }

    /**
     * Turns the local audio or video on or off; the others see the camera stream change.
     */
    public void enableLocalMedia(MediaType mediaType, boolean enabled) {
        if (mediaType == MediaType.AUDIO) {
            audioEnabled = enabled;
        } else {
            videoEnabled = enabled;
        }
        if (localStreamStatus != null) {
            localStreamStatus.setHas(mediaType, enabled);
        }
        String cameraId = publishedStream(StreamType.CAMERA);
        if (cameraId != null) {
            for (OTWrapper other : others()) {
                other.remoteMediaChanged(cameraId, mediaType, enabled);
            }
        }
    }

    /**
     * Receives or stops receiving a media type of one remote stream, or of all for a null id.
     */
    public void enableReceivedMedia(String remoteId, MediaType mediaType, boolean enabled) {
        for (Map.Entry<String, StreamStatus> stream : remoteStreams.entrySet()) {
            if (remoteId == null || remoteId.equals(stream.getKey())) {
                stream.getValue().setSubscribedTo(mediaType, enabled);
            }
        }
    }

    /**
     * In this stub, cycleCamera only reports onCameraChanged to the advanced listeners, even with
     * no preview or published camera, and no camera is switched. The real wrapper asks its
     * publisher to cycle the device camera and does nothing when it has no publisher.
     */
    public void cycleCamera() {
        advanced(listener -> listener.onCameraChanged(this));
    }

    /**
     * Drops this connection's link and restores it, as a network change would: it reports
     * reconnecting and reconnected, and those who receive its streams see each one drop and
     * reconnect.
     */
    public void reconnect() {
        advanced(listener -> listener.onReconnecting(this));
        advanced(listener -> listener.onReconnected(this));
        for (String streamId : publishedStreams.keySet()) {
            for (OTWrapper other : others()) {
                other.advanced(listener -> listener.onDisconnected(other, streamId));
                other.advanced(listener -> listener.onReconnected(other, streamId));
            }
        }
    }

    /**
     * Degrades or restores this connection's uplink, as its network would: those who receive
     * its camera stream get a video quality warning, or see it lifted.
     */
    public void setUplinkDegraded(boolean degraded) {
        String cameraId = publishedStream(StreamType.CAMERA);
        if (cameraId == null) {
            return;
        }
        for (OTWrapper other : others()) {
            other.advanced(listener -> {
                if (degraded) {
                    listener.onVideoQualityWarning(other, cameraId);
                } else {
                    listener.onVideoQualityWarningLifted(other, cameraId);
                }
            });
        }
    }

    /**
     * Every connected connection of this session with a listener of the signal's type receives
     * it (only the one named, where one is); this connection too.
     */
    void sendSignal(SignalInfo<String> signalInfo, String toConnectionId) {
        if (connectionId == null) {
            return;
        }
        for (OTWrapper connection : connections()) {
            if (toConnectionId == null || toConnectionId.equals(connection.connectionId)) {
                connection.session.receive(signalInfo);
            }
        }
    }

    void post(Runnable call) {
        pendingCalls.add(call);
        if (pendingCalls.size() == 1) {
            mainHandler.post(this::runNextCall);
        }
    }

    /**
     * Runs one call, then posts the next behind whatever that call posted.
     */
    private void runNextCall() {
        Runnable call = pendingCalls.peek();
        try {
            call.run();
        } finally {
            pendingCalls.poll();
            if (!pendingCalls.isEmpty()) {
                mainHandler.post(this::runNextCall);
            }
        }
    }

    private void basic(Consumer<BasicListener<OTWrapper>> call) {
        post(() -> basicListeners.forEach(call));
    }

    private void advanced(Consumer<AdvancedListener<OTWrapper>> call) {
        post(() -> advancedListeners.forEach(call));
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private List<OTWrapper> connections() {
        List<OTWrapper> connections = SESSIONS.get(config.getSessionId());
        return connections == null ? new ArrayList<>() : connections;
    }

    private List<OTWrapper> others() {
        List<OTWrapper> others = new ArrayList<>(connections());
        others.remove(this);
        return others;
    }

    private String publishedStream(StreamType type) {
        for (Map.Entry<String, StreamStatus> stream : publishedStreams.entrySet()) {
            if (stream.getValue().getType() == type) {
                return stream.getKey();
            }
        }
        return null;
    }

    /**
     * Gives the camera view, made on first use.
     */
    private void showCamera() {
        if (cameraView == null) {
            cameraView = new View(context);
            cameraView.setBackgroundColor(Color.rgb(0x00, 0x69, 0x5C));
            localStreamStatus = new StreamStatus(cameraView, StreamType.CAMERA, audioEnabled, videoEnabled);
        }
        View view = cameraView;
        basic(listener -> listener.onPreviewViewReady(this, view));
    }

    private void publish(StreamStatus stream) {
        String streamId = "stream-" + ++lastId;
        publishedStreams.put(streamId, stream);
        boolean screensharing = stream.getType() == StreamType.SCREEN;
        basic(listener -> listener.onStartedPublishingMedia(this, screensharing));
        for (OTWrapper other : others()) {
            other.receive(streamId, stream);
        }
    }

    /**
     * Ends one of this connection's streams at the others.
     */
    private void unpublish(String streamId) {
        publishedStreams.remove(streamId);
        for (OTWrapper other : others()) {
            other.drop(streamId);
        }
    }

    private void receive(String streamId, StreamStatus published) {
        View view = new View(context);
        view.setBackgroundColor(published.getType() == StreamType.SCREEN
                ? Color.rgb(0xFF, 0x8F, 0x00) : Color.rgb(0x28, 0x35, 0x93));
        StreamStatus stream = new StreamStatus(view, published.getType(),
                published.has(MediaType.AUDIO), published.has(MediaType.VIDEO));
        remoteStreams.put(streamId, stream);
        basic(listener -> listener.onRemoteJoined(this, streamId));
        basic(listener -> listener.onRemoteViewReady(this, view, streamId, null));
    }

    private void drop(String streamId) {
        if (remoteStreams.remove(streamId) == null) {
            return;
        }
        basic(listener -> listener.onRemoteViewDestroyed(this, streamId));
        basic(listener -> listener.onRemoteLeft(this, streamId));
    }

    private void remoteMediaChanged(String streamId, MediaType mediaType, boolean enabled) {
        StreamStatus stream = remoteStreams.get(streamId);
        if (stream == null || stream.has(mediaType) == enabled) {
            return;
        }
        stream.setHas(mediaType, enabled);
        if (mediaType == MediaType.VIDEO) {
            boolean subscribed = stream.subscribedTo(MediaType.VIDEO);
            String reason = enabled ? "publishVideoEnabled" : "publishVideoDisabled";
            basic(listener -> listener.onRemoteVideoChanged(this, streamId, reason, enabled, subscribed));
        } else {
            advanced(listener -> {
                if (enabled) {
                    listener.onAudioEnabled(this, streamId);
                } else {
                    listener.onAudioDisabled(this, streamId);
                }
            });
        }
    }
}
