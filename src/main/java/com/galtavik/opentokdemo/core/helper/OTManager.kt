/*
 * Connects a video call to an OpenTok accelerator wrapper and turns the wrapper's callbacks into
 * simple Kotlin lambda listeners. It builds the wrapper from credentials and passes it the media
 * toggles, camera and screen publishing, preview and chat signals. Call updateCredentials first:
 * every other call goes through the nullable otWrapper and does nothing while it is null. The
 * callbacks update the connection flag, the participant count, the known remote ids and the id of
 * the remote screen-share stream. Incoming "chat" signals carry JSON that is parsed into
 * ChatMessage objects for the signal listener.
 */
package com.galtavik.opentokdemo.core.helper

import android.app.Activity
import android.graphics.PixelFormat
import android.graphics.Point
import android.hardware.camera2.CameraManager
import android.media.ImageReader
import android.util.DisplayMetrics
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.lifecycle.LifecycleObserver

import com.opentok.accelerator.core.listeners.AdvancedListener
import com.opentok.accelerator.core.listeners.BasicListener
import com.opentok.accelerator.core.listeners.PausableAdvancedListener
import com.opentok.accelerator.core.listeners.PausableBasicListener
import com.opentok.accelerator.core.listeners.SignalListener
import com.opentok.accelerator.core.screensharing.ScreenSharingCapturer
import com.opentok.accelerator.core.signal.SignalInfo
import com.opentok.accelerator.core.utils.MediaType
import com.opentok.accelerator.core.utils.PreviewConfig
import com.opentok.accelerator.core.utils.StreamStatus
import com.opentok.accelerator.core.wrapper.OTWrapper
import com.opentok.android.OpentokError
import com.galtavik.opentokdemo.core.helper.extension.Event
import com.galtavik.opentokdemo.data.ChatMessage
import com.galtavik.opentokdemo.data.EVENT
import com.galtavik.opentokdemo.data.MessageStatus
import com.galtavik.opentokdemo.data.OTEvent
import com.galtavik.opentokdemo.data.Participant
import com.galtavik.opentokdemo.data.Type

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

/**
 * Holds at most one OTWrapper at a time. The same basicListener and advancedListener instances are
 * attached to each new wrapper that updateCredentials creates.
 */
class OTManager(
    private val otWrapperFactory: OTWrapperFactory,
    private val cameraManager: CameraManager
) : LifecycleObserver {

    companion object {
        /**
         * Built once with no options and shared by all instances. It is used both for the camera
         * preview and for camera publishing.
         */
        private val previewConfig = PreviewConfig.PreviewConfigBuilder().build()
    }

    /**
     * Set to true by the basic listener's onConnected and to false by its onDisconnected; outside
     * code can only read it.
     */
    var isConnected = false
        private set // Am I joined to others

    var participantsCount = 0
        /**
         * Notifies the listener on every assignment, even when the value does not change. For
         * example, if onDisconnected reports the same count as before, the listener still fires.
         */
        private set(value) {
            field = value
            participantsCountChangeListener?.invoke(value)
        }

    /**
     * Recomputed from the system camera id list on each read, so a device with a front and a back
     * camera (two ids) gives true.
     */
    val hasMultipleCameras: Boolean
        get() {
            return cameraManager.cameraIdList.size > 1
        }

    /**
     * Asks the wrapper on each read and gives false while no wrapper exists.
     */
    private val localVideoEnabled: Boolean
        get() = otWrapper?.isLocalMediaEnabled(MediaType.VIDEO) ?: false

    private val localAudioEnabled: Boolean
        get() = otWrapper?.isLocalMediaEnabled(MediaType.AUDIO) ?: false

    /**
     * Each listener slot holds one callback. Its setter replaces the previous callback, and
     * passing null clears it.
     */
    private var connectedListener: (() -> Unit)? = null
    private var errorListener: ((OpentokError) -> Unit)? = null
    private var participantsCountChangeListener: ((Int) -> Unit)? = null
    private var videoPreviewChangeListener: ((Event<Participant>) -> Unit)? = null
    private var otEventListener: ((OTEvent) -> Unit)? = null
    private var localVideoEnabledChangeListener: ((Boolean) -> Unit)? = null
    private var localAudioEnabledChangeListener: ((Boolean) -> Unit)? = null
    private var signalInfoListener: ((ChatMessage) -> Unit)? = null
    /**
     * Used as the signal type both for the listener registered in connect and for outgoing
     * messages in sendMessage.
     */
    private val signalTypeText = "chat"
    /**
     * Key read from the inner data object of a chat signal.
     */
    private val senderKey = "sender"

    /**
     * Fixed id used in local-participant events in place of a connection id.
     */
    private val localUserId = "local_user"
    /**
     * Gains remote ids in onRemoteJoined and the local type's string in onPreviewViewReady, and
     * loses ids in onRemoteLeft. A list, so the same id can appear more than once.
     */
    private var subscribers: MutableList<String> = mutableListOf()

    /**
     * Empty until a remote view whose stream type is SCREEN becomes ready. Only the most recent
     * such id is kept.
     */
    private var currentScreenSharingId = ""

    /**
     * Recreated on each startScreenShare call, after the previous reader is closed.
     */
    private var mImageReader: ImageReader? = null

    private var mWebViewContainer: WebView? = null
    private var mScreen: ViewGroup? = null

    /**
     * Null until updateCredentials runs. Every call through it uses a safe call and is skipped
     * while it is null.
     */
    private var otWrapper: OTWrapper? = null
    private var apiKey = ""

    // ==============================
//        Public getters/setters
    fun enableLocalVideo() {
        // The listener gets the state read back from the wrapper, not the value requested. With no
        // wrapper it therefore receives false.
        otWrapper?.enableLocalMedia(MediaType.VIDEO, true)
        localVideoEnabledChangeListener?.invoke(localVideoEnabled)
    }

    fun disableLocalVideo() {
        otWrapper?.enableLocalMedia(MediaType.VIDEO, false)
        localVideoEnabledChangeListener?.invoke(localVideoEnabled)
    }

    fun enableLocalAudio() {
        otWrapper?.enableLocalMedia(MediaType.AUDIO, true)
        localAudioEnabledChangeListener?.invoke(localAudioEnabled)
    }

    fun disableLocalAudio() {
        otWrapper?.enableLocalMedia(MediaType.AUDIO, false)
        localAudioEnabledChangeListener?.invoke(localAudioEnabled)
    }

    /**
     * Unlike the local toggles, the remote video toggles notify no listener.
     */
    fun enableRemoteVideo() {
        otWrapper?.enableReceivedMedia(null, MediaType.VIDEO, true)
    }

    fun disableRemoteVideo() {
        otWrapper?.enableReceivedMedia(null, MediaType.VIDEO, false)
    }

    fun setOnConnectedListener(listener: (() -> Unit)?) {
        connectedListener = listener
    }

    fun setSignalInfoListener(listener: ((ChatMessage) -> Unit)?) {
        signalInfoListener = listener
    }

    fun setOnErrorListener(listener: ((OpentokError) -> Unit)?) {
        errorListener = listener
    }

    fun setParticipantsCountChangeListener(listener: ((Int) -> Unit)?) {
        participantsCountChangeListener = listener
    }

    fun setVideoPreviewChangeListener(listener: ((Event<Participant>) -> Unit)?) {
        videoPreviewChangeListener = listener
    }

    fun setOtEventListener(listener: ((OTEvent) -> Unit)?) {
        otEventListener = listener
    }

    fun setLocalVideoEnabledChangeListener(listener: ((Boolean) -> Unit)?) {
        localVideoEnabledChangeListener = listener
    }

    fun setLocalAudioEnabledChangeListener(listener: ((Boolean) -> Unit)?) {
        localAudioEnabledChangeListener = listener
    }

    fun cycleCamera() {
        otWrapper?.cycleCamera()
    }

    /**
     * The false flag marks camera publishing; startScreenShare passes true.
     */
    fun startPublishingCameraMedia() {
        otWrapper?.startPublishingMedia(previewConfig, false)
    }

    fun startPreview() {
        otWrapper?.startPreview(previewConfig)
    }

    fun stopPreview() {
        otWrapper?.stopPreview()
    }

    /**
     * Captures the activity's root view into an ImageReader sized to the display's real size. For
     * example, a 1080 by 2400 display gives a 1080 by 2400 RGBA_8888 reader holding at most two
     * images. This reader feeds a ScreenSharingCapturer that is published with the screen-sharing
     * flag set.
     */
    fun startScreenShare(context: Activity?) {
        mScreen = context?.window?.decorView?.rootView as ViewGroup
        val displayMetrics = DisplayMetrics()
        context.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        val point = Point()
        context.windowManager?.defaultDisplay?.getRealSize(point)
        // Closes the reader left by an earlier call before making a new one, so repeated starts
        // keep only one reader open.
        mImageReader?.close()
        mImageReader = ImageReader.newInstance(point.x, point.y, PixelFormat.RGBA_8888, 2)
        val screensharingCapturer = ScreenSharingCapturer(context, mScreen as View, mImageReader as ImageReader)
        val config = PreviewConfig.PreviewConfigBuilder()
            .name("TokboxerScreen")
            .capturer(screensharingCapturer).build()
        otWrapper?.startPublishingMedia(config, true)
        mWebViewContainer?.visibility = View.VISIBLE
    }

    /**
     * Republishes camera media under the name "Tokboxer" with the screen-sharing flag false,
     * instead of stopping publication altogether.
     */
    fun stopScreenShare() {
        mWebViewContainer?.visibility = View.GONE
        otWrapper?.startPublishingMedia(PreviewConfig.PreviewConfigBuilder().name("Tokboxer").build(), false)
    }

    /**
     * The chat signal listener is added only after connect, and only if the wrapper has a session
     * at that moment; otherwise nothing is registered.
     */
    fun connect() {
        otWrapper?.connect()
        otWrapper?.session?.addSignalListener(signalTypeText, signalListener)
    }

    fun disconnect() {
        otWrapper?.disconnect()
    }

    /**
     * Disconnects the current wrapper, creates a new one for the given credentials
     * and registers the listeners on it.
     *
     * @param sessionId session id
     * @param token token
     * @param apiKey API key
     */
    fun updateCredentials(sessionId: String, token: String, apiKey: String) {
        // Disconnects the old wrapper before replacing it, so the shared listeners are never
        // attached to two live wrappers at once.
        otWrapper?.disconnect()
        otWrapper = otWrapperFactory.create(sessionId, token, apiKey)
        otWrapper?.addBasicListener(basicListener)
        otWrapper?.addAdvancedListener(advancedListener)

        this.apiKey = apiKey
    }

    /**
     * Sends a chat message to all users connected to the session.
     *
     * @param msg message text
     */
    fun sendMessage(msg: String) {
        // The source is this user's own connection id and the destination is null. sendStatus
        // differs only in using the "status" type.
        otWrapper?.session?.sendSignal(SignalInfo(otWrapper?.ownConnId, null, signalTypeText, msg), null)
    }

    fun sendStatus(msg: String) {
        otWrapper?.session?.sendSignal(SignalInfo(otWrapper?.ownConnId, null, "status", msg), null)
    }

// ==============================
//    WebRTC Listeners
    private val basicListener = PausableBasicListener<OTWrapper>(object : BasicListener<OTWrapper> {
        // Logs only; like the other log-only callbacks, it changes no state.
        override fun onStartedPublishingMedia(otWrapper: OTWrapper, isScreensharing: Boolean) {
            Timber.d("OTManager onStartedPublishingMedia")
        }

        // State is set before the connected listener runs. The count setter fires the count
        // listener first, then connectedListener is invoked, so it already sees isConnected true.
        override fun onConnected(otWrapper: OTWrapper?, participantCount: Int, connId: String?, data: String?) {
            Timber.d("OTManager onConnected")
            Timber.d("participantsCount $participantCount")
            isConnected = true
            participantsCount = participantCount
            connectedListener?.invoke()
        }

        // Removes only the first matching entry; a null or unknown id leaves the list as it is.
        override fun onRemoteLeft(otWrapper: OTWrapper, remoteId: String?) {
            subscribers.remove(remoteId)
            Timber.d("OTManager onRemoteLeft")
        }

        // Maps videoActive directly to VIDEO_ON or VIDEO_OFF; reason and subscribed are not used.
        override fun onRemoteVideoChanged(otWrapper: OTWrapper, remoteId: String?, reason: String?, videoActive: Boolean, subscribed: Boolean) {
            Timber.d("OTManager onRemoteVideoChanged")
            if (videoActive) {
                otEventListener?.invoke(OTEvent(Type.REMOTE, remoteId, EVENT.VIDEO_ON))
            } else {
                otEventListener?.invoke(OTEvent(Type.REMOTE, remoteId, EVENT.VIDEO_OFF))
            }
        }

        override fun onDisconnected(otWrapper: OTWrapper?, participantCount: Int, connId: String?, data: String?) {
            Timber.d("OTManager onDisconnected")
            isConnected = false
            participantsCount = participantCount
        }

        override fun onRemoteViewDestroyed(otWrapper: OTWrapper?, remoteId: String?) {
            Timber.d("OTManager onRemoteViewDestroyed")
            // A destroyed view whose id matches the stored screen-share id becomes
            // REMOVE_SCREEN_SHARE. Any other id, including null, becomes REMOVE_USER.
            if (remoteId == currentScreenSharingId) {
                otEventListener?.invoke(OTEvent(Type.REMOTE, remoteId, EVENT.REMOVE_SCREEN_SHARE))
            } else {
                otEventListener?.invoke(OTEvent(Type.REMOTE, remoteId, EVENT.REMOVE_USER))
            }
        }

        override fun onPreviewViewDestroyed(otWrapper: OTWrapper?) {
            Timber.d("OTManager onPreviewViewDestroyed")
            otEventListener?.invoke(OTEvent(Type.LOCAL, localUserId, EVENT.REMOVE_USER))
        }

        override fun onRemoteJoined(otWrapper: OTWrapper, remoteId: String?) {
            // Null ids are not added; repeated joins with the same id add duplicates.
            if (remoteId != null) {
                subscribers.add(remoteId)
            }
            Timber.d("OTManager onRemoteJoined")
        }

        override fun onRemoteViewReady(otWrapper: OTWrapper, remoteView: View, remoteId: String?, data: String?) {
            Timber.d("OTManager onRemoteViewReady")

            // The screen-share id is recorded before the preview listener fires, so a later
            // onRemoteViewDestroyed can match it. The participant is created with a size of 0 by
            // 0.
            if (otWrapper.getRemoteStreamStatus(remoteId).type == StreamStatus.StreamType.SCREEN && remoteId != null) {
                currentScreenSharingId = remoteId
            }
            videoPreviewChangeListener?.invoke(Event(Participant(Type.REMOTE, remoteId, otWrapper.getRemoteStreamStatus(remoteId), Size(0, 0))))
        }

        override fun onPreviewViewReady(otWrapper: OTWrapper, localView: View) {
            Timber.d("OTManager onPreviewViewReady")
            // Adds the local marker each time the preview becomes ready, so repeated previews add
            // it more than once.
            subscribers.add(Type.LOCAL.toString())
            videoPreviewChangeListener?.invoke(Event(Participant(Type.LOCAL, localUserId, otWrapper.localStreamStatus, Size(0, 0))))
        }

        override fun onError(otWrapper: OTWrapper, error: OpentokError) {
            Timber.d("OTManager onError")
            // Sends CLEAN_UP first, then the error. Unlike the advanced listener's onError, this
            // path does not disconnect.
            otEventListener?.invoke(OTEvent(Type.REMOTE, null, EVENT.CLEAN_UP))
            errorListener?.invoke(error)
        }

        override fun onStoppedPublishingMedia(otWrapper: OTWrapper, isScreensharing: Boolean) {
            Timber.d("OTManager onStoppedPublishingMedia")
        }
    })

    /**
     * Registered in connect for the "chat" type. Each signal is classed as SENT or RECEIVED before
     * it is parsed.
     */
    private val signalListener = object : SignalListener<String> {
        override fun onSignalReceived(signalInfo: SignalInfo<String>?, isMine: Boolean) {
            // signalInfo: string message received from connected participants
            val signalInfoReceived: String = signalInfo?.mData.toString()
            // The pattern reads times such as "3:45 PM". Because it has no day, month or year, the
            // parsed timestamp carries no calendar date.
            val df: DateFormat = SimpleDateFormat("h:mm a", Locale.ENGLISH)
            // a message whose source and destination connection match was sent by this user
            val status = if (signalInfo?.mSrcConnId == signalInfo?.mDstConnId) {
                MessageStatus.SENT
            } else {
                MessageStatus.RECEIVED
            }
            // A malformed payload is logged and dropped without calling signalInfoListener. Only
            // these three exception types are caught; any other exception from parsing passes on
            // to the caller.
            try {
                handleChatSignal(signalInfo, signalInfoReceived, df, status)
            } catch (e: JSONException) {
                Timber.w(e, "OTManager ignoring malformed chat signal")
            } catch (e: ParseException) {
                Timber.w(e, "OTManager ignoring chat signal with invalid time")
            } catch (e: ClassCastException) {
                Timber.w(e, "OTManager ignoring chat signal with invalid sender")
            }
        }

        // Expects a payload such as {"data": "{\"sender\":\"u1\",\"text\":\"hi\",\"time\":\"3:45
        // PM\"}"}. The data value is turned into a string and parsed again, so it may be a nested
        // object or a JSON string. A payload without "data" is ignored. A sender that is not a
        // string causes a ClassCastException. Each message gets a random UUID, so two identical
        // signals produce two distinct messages.
        private fun handleChatSignal(signalInfo: SignalInfo<String>?, signalInfoReceived: String, df: DateFormat, status: MessageStatus) {
            if (status == MessageStatus.SENT) {
                val message = JSONObject(signalInfoReceived)
                if (message.has("data")) {
                    val dataJsonString = message.get("data").toString()
                    val dataJson = JSONObject(dataJsonString)
                    val sender = dataJson.get(senderKey)
                    var dateString: String? = dataJson.getString("time")

                    if (dateString == null) {
                        dateString = Date().toString()
                    }
                    signalInfoListener?.invoke(ChatMessage(signalInfo?.mSrcConnId.toString(),
                        UUID.randomUUID().toString(), sender as String, status,
                        dataJson.getString("text"),
                        df.parse(dateString).time)
                    )
                }
            } else {
                // Same parsing as the SENT branch; only the status passed to ChatMessage differs.
                val message = JSONObject(signalInfoReceived)
                if (message.has("data")) {
                    val dataJsonString = message.get("data").toString()
                    val dataJson = JSONObject(dataJsonString)
                    val sender = dataJson.get(senderKey)
                    var dateString: String? = dataJson.getString("time")

                    if (dateString == null) {
                        dateString = Date().toString()
                    }
                    signalInfoListener?.invoke(ChatMessage(signalInfo?.mSrcConnId.toString(),
                        UUID.randomUUID().toString(), sender as String, status,
                        dataJson.getString("text"),
                        df.parse(dateString).time)
                    )
                }
            }
        }
    }

    private val advancedListener = PausableAdvancedListener<OTWrapper>(object : AdvancedListener<OTWrapper> {
        // A disconnect reported here is sent on as a RECONNECTING event with a null id.
        override fun onDisconnected(otWrapper: OTWrapper?, remoteId: String?) {
            Timber.d("OTManager onDisconnected")
            otEventListener?.invoke(OTEvent(Type.REMOTE, null, EVENT.RECONNECTING))
        }

        override fun onCameraChanged(otWrapper: OTWrapper?) {
            Timber.d("OTManager onCameraChanged")
        }

        override fun onReconnecting(otWrapper: OTWrapper?) {
            Timber.d("OTManager onReconnecting")
        }

        override fun onReconnected(otWrapper: OTWrapper?, remoteId: String?) {
            Timber.d("OTManager onReconnected with remoteId")
        }

        // The event carries a null id rather than remoteId, so listeners cannot tell which stream
        // degraded; the same holds for QUALITY_RESTORED.
        override fun onVideoQualityWarning(otWrapper: OTWrapper?, remoteId: String) {
            Timber.d("OTManager onVideoQualityWarning")
            otEventListener?.invoke(OTEvent(Type.REMOTE, null, EVENT.QUALITY_DEGRADE))
        }

        // Sends CLEAN_UP, then disconnects the current wrapper. The error itself is not passed to
        // errorListener.
        override fun onError(otWrapper: OTWrapper?, error: OpentokError) {
            Timber.d("OTManager onError")
            otEventListener?.invoke(OTEvent(Type.REMOTE, null, EVENT.CLEAN_UP))
            disconnect()
        }

        override fun onReconnected(otWrapper: OTWrapper?) {
            Timber.d("OTManager onReconnected")
        }

        override fun onVideoQualityWarningLifted(otWrapper: OTWrapper?, remoteId: String) {
            Timber.d("OTManager onVideoQualityWarningLifted")
            otEventListener?.invoke(OTEvent(Type.REMOTE, null, EVENT.QUALITY_RESTORED))
        }

        override fun onAudioEnabled(otWrapper: OTWrapper?, remoteId: String?) {
            Timber.d("OTManager onAudioEnabled")
        }

        override fun onAudioDisabled(otWrapper: OTWrapper?, remoteId: String?) {
            Timber.d("OTManager onAudioDisabled")
        }

        override fun onAudioLevelUpdated(audioLevel: Float) {
            Timber.d("OTManager onAudioLevelUpdated")
        }
    })
}
