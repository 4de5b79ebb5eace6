/*
 * Holds the state of a running video meeting and links the meeting and chat screens to OTManager,
 * which runs the session. init must come first: it stores the room, user and media settings. On a
 * first join it connects and routes OTManager callbacks into LiveData; on a rejoin it only
 * refreshes the screen. It also prepares the JSON shared by chat signals. The screens then drive
 * media toggles, screen sharing, chat sends and archive requests through this class, and
 * navigation passes the stored values on. endMeeting disconnects, clears the lists and unhooks
 * every callback, so a later init connects afresh.
 */
package com.galtavik.opentokdemo.presentation.screen.meeting

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galtavik.opentokdemo.R
import com.galtavik.opentokdemo.core.helper.OTManager
import com.galtavik.opentokdemo.core.helper.extension.Event
import com.galtavik.opentokdemo.core.helper.extension.asLiveData
import com.galtavik.opentokdemo.data.ArchiveInfoResponse
import com.galtavik.opentokdemo.data.ChatMessage
import com.galtavik.opentokdemo.data.MessageStatus
import com.galtavik.opentokdemo.data.OTEvent
import com.galtavik.opentokdemo.data.Participant
import com.galtavik.opentokdemo.data.RoomRetrofitService
import com.galtavik.opentokdemo.presentation.screen.signal.SignalFragmentDirections
import com.galtavik.opentokdemo.presentation.util.NavManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer
import kotlin.concurrent.schedule
import kotlin.properties.Delegates
import kotlinx.coroutines.launch
import org.json.JSONObject

class MeetingViewModel(
    private val navManager: NavManager,
    private val otManager: OTManager,
    private val roomRetrofitService: RoomRetrofitService
) : ViewModel() {

    /**
     * These lateinit and notNull fields are set only in init, and reading any of them before init
     * throws; the navigate, send and archive methods all read them.
     */
    private lateinit var userName: String
    private lateinit var roomName: String
    var mParticipantsList: MutableList<Participant> = ArrayList()
    /**
     * Insertion order is kept, and a message equal to one already held under ChatMessage's equals
     * is not added again.
     */
    val messageList = LinkedHashSet<ChatMessage>()
    var audio by Delegates.notNull<Boolean>()
    /**
     * enableLocalVideo sets 1, disableLocalVideo sets 0, and switchCamera adds 1 to whatever value
     * it holds.
     */
    var video by Delegates.notNull<Int>()
    var lastMessage = ChatMessage("", "", "", MessageStatus.RECEIVED, "", 0L)

    /**
     * onScreenSharing keeps isScreenSharing and isCallInProgress opposite, while init and
     * endMeeting set only isCallInProgress.
     */
    internal var isScreenSharing = false
    internal var alertCount = 0
    internal var isCallInProgress = false
    internal var isArchiveEnabled = false

    private val inMilliseconds = 1500L

    /**
     * Each MutableLiveData below is written here only with postValue and exposed through
     * asLiveData. postValue can be called from any thread, and values posted before the main
     * thread handles them collapse to the last one.
     */
    private val toastMutableLiveData = MutableLiveData<String>()
    val toastLiveData = toastMutableLiveData.asLiveData()

    private val contentMutableLiveData = MutableLiveData<Boolean>()
    val contentLiveData = contentMutableLiveData.asLiveData()

    private val participantMutableLiveData = MutableLiveData<Int>()
    val participantLiveData = participantMutableLiveData.asLiveData()

    private val videoPreviewMutableLiveData = MutableLiveData<Event<Participant>>()
    val videoPreviewLiveData = videoPreviewMutableLiveData.asLiveData()

    private val localVideoEnabledMutableLiveData = MutableLiveData<Boolean>()
    val localVideoEnabledLiveData = localVideoEnabledMutableLiveData.asLiveData()

    private val localAudioEnabledMutableLiveData = MutableLiveData<Boolean>()
    val localAudioEnabledLiveData = localAudioEnabledMutableLiveData.asLiveData()

    private val otEventMutableLiveData = MutableLiveData<OTEvent>()
    val otEventLiveData = otEventMutableLiveData.asLiveData()

    private val signalMutableLiveData = MutableLiveData<ChatMessage>()
    val signalLiveData = signalMutableLiveData.asLiveData()

    /**
     * Both objects are created once and filled in by init. Each send overwrites only the keys it
     * sets, so keys from earlier sends stay in later payloads.
     */
    private val signalPayload = JSONObject()
    private val messageWrapper = JSONObject()

    fun init(roomName: String, userName: String, audio: Boolean, video: Int) {
        this.userName = userName
        this.roomName = roomName
        this.audio = audio
        this.video = video

        // A first join connects and attaches the listeners, and content appears only when the
        // connected callback fires. If a session is already connected, for example on return from
        // the chat screen, the listeners are still attached, so content is shown at once, the
        // camera is re-enabled and the current participant count is posted.
        if (!otManager.isConnected) {
            otManager.connect()
            addListeners()
            Timer("SettingUp", false).schedule(inMilliseconds) {
            }
        } else {
            contentMutableLiveData.postValue(true)
            otManager.enableLocalVideo()
            participantMutableLiveData.postValue(otManager.participantsCount)
        }
        // Posted on both branches, so the local video control starts enabled whichever path ran.
        localVideoEnabledMutableLiveData.postValue(true)
        isCallInProgress = true

        // Reset the alert count for any rejoin events
        resetAlertCount()
        // The sender is fixed for every later signal, and the same _head object goes into every
        // payload sent from this ViewModel.
        messageWrapper.put("sender", userName)
        val head = JSONObject()
        head.put("id", 1)
        head.put("seq", 0)
        head.put("tot", 0)
        signalPayload.put("_head", head)
    }

    private fun addListeners() {
        otManager.apply {
            // Publishing starts only after the session reports it is connected, and the meeting
            // content is revealed at the same moment.
            setOnConnectedListener {
                startPublishingCameraMedia()
                contentMutableLiveData.postValue(true)
            }

            setSignalInfoListener {
                signalMutableLiveData.postValue(it)
            }

            // Any session error ends the screen: its message is shown as a toast and the back
            // stack is popped.
            setOnErrorListener {
                toastMutableLiveData.postValue(it.message)
                navManager.popBackStack()
            }

            setOtEventListener {
                otEventMutableLiveData.postValue(it)
            }

            setParticipantsCountChangeListener {
                participantMutableLiveData.postValue(it)
            }

            setVideoPreviewChangeListener {
                videoPreviewMutableLiveData.postValue(it)
            }

            setLocalVideoEnabledChangeListener {
                localVideoEnabledMutableLiveData.postValue(it)
            }

            setLocalAudioEnabledChangeListener {
                localAudioEnabledMutableLiveData.postValue(it)
            }

        }
    }

    /**
     * Clears the same eight listeners that addListeners sets, so OTManager keeps no callback into
     * this ViewModel.
     */
    private fun removeListeners() {
        otManager.apply {
            setOnConnectedListener(null)
            setOnErrorListener(null)
            setParticipantsCountChangeListener(null)
            setVideoPreviewChangeListener(null)
            setLocalVideoEnabledChangeListener(null)
            setLocalAudioEnabledChangeListener(null)
            setSignalInfoListener(null)
            setOtEventListener(null)
        }
    }

    fun addMessage(chatMessage: ChatMessage) {
        messageList.add(chatMessage)
    }

    fun switchCamera() {
        otManager.cycleCamera()
        video++
    }

    fun enableLocalVideo() {
        otManager.enableLocalVideo()
        video = 1
    }

    fun disableLocalVideo() {
        otManager.disableLocalVideo()
        video = 0
    }

    /**
     * Passing first = true changes the state without a toast. This suits setting the starting mute
     * state rather than a user tap.
     */
    fun enableLocalAudio(first: Boolean = false) {
        audio = true
        otManager.enableLocalAudio()
        if (!first) {
            toastMutableLiveData.postValue("Unmuted")
        }
    }

    fun disableLocalAudio(first: Boolean = false) {
        audio = false
        otManager.disableLocalAudio()
        if (!first) {
            toastMutableLiveData.postValue("Muted")
        }
    }

    fun enableRemoteVideo() {
        otManager.enableRemoteVideo()
    }

    fun disableRemoteVideo() {
        otManager.disableRemoteVideo()
    }

    fun sendMessage(msg: String) {
        // The wrapper is serialized into the payload's data field as a string, so receivers get
        // JSON nested inside a JSON string.
        messageWrapper.put("text", msg)
        // With the "h:mm a" pattern and an English locale, a send at 15:05 is stamped "3:05 PM".
        val simpleDateFormat = SimpleDateFormat("h:mm a", Locale.ENGLISH)
        messageWrapper.put("time", simpleDateFormat.format(Date()))
        signalPayload.put("data", messageWrapper.toString())
        otManager.sendMessage(signalPayload.toString())
    }

    /**
     * The parameter shadows the userName field: it is written to the userName and to keys, while
     * the sender key keeps the name stored by init.
     */
    fun sendStatus(userName: String) {
        messageWrapper.put("userName", userName)
        val simpleDateFormat = SimpleDateFormat("h:mm a", Locale.ENGLISH)
        messageWrapper.put("time", simpleDateFormat.format(Date()))
        signalPayload.put("data", messageWrapper.toString())
        signalPayload.put("to", userName)
        otManager.sendStatus(signalPayload.toString())
    }

    /**
     * The lists are cleared and the listeners removed, so the next init finds OTManager
     * disconnected and takes the first-join path. Navigation returns to introFragment and keeps it
     * on the stack.
     */
    fun endMeeting() {
        isCallInProgress = false
        // reset the screen to the main page after the session is completed
        mParticipantsList.clear()
        messageList.clear()
        otManager.disconnect()
        removeListeners()
        navManager.popBackStack(R.id.introFragment, false)
    }

    fun navigateToChatFragment() {
        // The stored user, room, audio and video values are handed to the chat screen, so the
        // meeting can be restored when it navigates back.
        val action =
            MeetingFragmentDirections.actionMeetingFragmentToSignalFragment(
                userName,
                roomName,
                audio,
                video,
                "meeting"
            )
        navManager.navigate(action)
    }

    fun navigateToMeetingFragment() {
        val action =
            SignalFragmentDirections.actionSignalFragmentToMeetingFragment(
                userName,
                roomName,
                audio,
                video,
                "meeting"
            )
        navManager.navigate(action)
    }

    /**
     * Each call toggles: the first starts sharing the given Activity's screen, the next stops
     * sharing and marks the call as in progress again.
     */
    fun onScreenSharing(context: Activity) {
        if (isScreenSharing) {
            isScreenSharing = false
            isCallInProgress = true
            otManager.stopScreenShare()
        } else {
            isScreenSharing = true
            isCallInProgress = false
            otManager.startScreenShare(context)
        }
    }

    suspend fun startArchiving(): ArchiveInfoResponse? {
        var response: ArchiveInfoResponse? = null
        // The flag changes right away. The request runs in viewModelScope, which cancels it if the
        // ViewModel is cleared, and the answer is returned once it has run.
        isArchiveEnabled = true
        viewModelScope.launch {
            response = roomRetrofitService.performArchive(roomName, userName, "startComposite")
        }.join()
        return response
    }

    suspend fun stopArchiving(): ArchiveInfoResponse? {
        var response: ArchiveInfoResponse? = null
        // Mirrors startArchiving with the "stop" action. The flag clears before the request runs,
        // and null comes back if the launched job is cancelled before it assigns a response.
        isArchiveEnabled = false
        viewModelScope.launch {
            response = roomRetrofitService.performArchive(roomName, userName, "stop")
        }.join()
        return response
    }

    fun navigateToVonage() {
        val action =
            MeetingFragmentDirections.actionMeetingFragmentToAboutVonageWebPage()
        navManager.navigate(action)
    }

    fun resetAlertCount() {
        alertCount = 0
    }

    /**
     * Unlike endMeeting, only the session is disconnected. Listeners, lists and flags stay as they
     * are.
     */
    fun disconnect() {
        otManager.disconnect()
    }

}
