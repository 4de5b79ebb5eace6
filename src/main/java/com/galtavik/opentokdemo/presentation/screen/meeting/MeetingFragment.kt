/*
 * Runs the meeting screen: it shows the room and user names from the navigation arguments, watches
 * the shared MeetingViewModel's LiveData streams, and turns them into video tiles, button
 * visibility, toasts and an unread-chat badge. The tiles come from viewModel.mParticipantsList.
 * The add, update and remove helpers change that list in place, then updateParticipantList removes
 * duplicates by id, gives each tile a pixel Size and hands a sorted copy to MeetingLayoutAdapter.
 * A two-column GridLayoutManager reads the list size on every layout pass to decide how wide each
 * tile is. onViewCreated registers the observers, then initialises the view model, then builds the
 * adapter and grid.
 */
package com.galtavik.opentokdemo.presentation.screen.meeting

import android.app.Activity
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Size
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.switchmaterial.SwitchMaterial
import com.opentok.accelerator.core.utils.MediaType
import com.opentok.accelerator.core.utils.StreamStatus
import com.galtavik.opentokdemo.R
import com.galtavik.opentokdemo.core.helper.extension.Event
import com.galtavik.opentokdemo.core.helper.extension.reObserve
import com.galtavik.opentokdemo.core.helper.extension.setOnDebouncedClickListener
import com.galtavik.opentokdemo.core.helper.extension.toast
import com.galtavik.opentokdemo.data.ChatMessage
import com.galtavik.opentokdemo.data.EVENT
import com.galtavik.opentokdemo.data.MessageStatus
import com.galtavik.opentokdemo.data.OTEvent
import com.galtavik.opentokdemo.data.Participant
import com.galtavik.opentokdemo.data.Type
import com.galtavik.opentokdemo.presentation.util.BackPressHandler
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import timber.log.Timber

/**
 * Implements BackPressHandler so a back press ends the call, and ParticipantAdapterListener to
 * receive callbacks from the tile adapter.
 */
class MeetingFragment : Fragment(R.layout.fragment_meeting), BackPressHandler,
    MeetingLayoutAdapter.ParticipantAdapterListener {

    /**
     * Koin scopes this view model to the host activity, so the participant list, alert count and
     * last message live longer than this fragment's view.
     */
    private val viewModel: MeetingViewModel by sharedViewModel()

    /**
     * Supplies roomName, userName, audio and video, which are passed to viewModel.init and shown
     * in the toolbar.
     */
    private val navArgs: MeetingFragmentArgs by navArgs()
    /**
     * Set from the configuration in onViewCreated; nothing else in this class reads it.
     */
    private var mOrientation = 0
    /**
     * Nullable because the view is looked up in onViewCreated; updateMsgIcon uses safe calls, so a
     * call made before then does nothing.
     */
    private var redCircle: FrameLayout? = null
    private var countTextView: TextView? = null

    /**
     * Counts above this value are shown on the badge as "9+" instead of the number.
     */
    private var maxAlertCount = 9
    private lateinit var meetingLayoutAdapter: MeetingLayoutAdapter
    private var gridLayoutManager: GridLayoutManager? = null

    /**
     * Compared against the participant list size in setupMultipartyLayout's span lookup.
     */
    private var participantSizeOne = 1
    private var participantSizeTwo = 2
    private var participantSizeThree = 3
    private var participantSizeFour = 4

    private val toastObserver = Observer<String> {
        Timber.d(it)
        context?.toast(it)
    }

    /**
     * Only RECEIVED messages raise the badge count, and only when the message is not equal to the
     * previous one. A repeat delivery of the same message therefore counts once. Messages with any
     * other status are stored but not counted.
     */
    private val signalObserver = Observer<ChatMessage> {
        if (it.messageStatus == MessageStatus.RECEIVED) {
            if (viewModel.lastMessage != it)
                viewModel.alertCount++
            viewModel.lastMessage = it
        }
        updateMsgIcon()
        // Every message, whatever its status, is appended to the view model's history after the
        // badge is refreshed.
        viewModel.addMessage(it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
    }


    override fun onResume() {
        super.onResume()
        // Clearing the count on resume means that coming back from the chat screen hides the
        // badge.
        viewModel.resetAlertCount()
        updateMsgIcon()
    }

    /**
     * True means the session content is ready: the spinner is swapped for the content and the
     * starting media state is applied. A video value of 0 turns the camera off and 1 turns it on.
     * Any other value calls switchCamera video-1 times; for example, 3 switches twice.
     */
    private val contentObserver = Observer<Boolean> {
        requireView().findViewById<ContentLoadingProgressBar>(R.id.progressBar).visibility =
            if (!it) View.VISIBLE else View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.contentContainer).visibility =
            if (it) View.VISIBLE else View.GONE
        if (it) {
            if (viewModel.audio)
                viewModel.enableLocalAudio(true)
            else
                viewModel.disableLocalAudio(true)

            if (viewModel.video == 0) {
                viewModel.disableLocalVideo()
                // For LOCAL the id is ignored by updateParticipant, so an empty string is enough.
                updateParticipant(Type.LOCAL, "", false)
            } else if (viewModel.video == 1) {
                viewModel.enableLocalVideo()
                updateParticipant(Type.LOCAL, "", true)
            } else
                for (i in 1 until viewModel.video)
                    viewModel.switchCamera()

        }
    }

    /**
     * REMOVE_USER and REMOVE_SCREEN_SHARE drop the matching tile and relayout. VIDEO_ON and
     * VIDEO_OFF flip that participant's video flag. Connection-quality events only show a toast.
     */
    private val otEventObserver = Observer<OTEvent> {
        when (it.event) {
            EVENT.REMOVE_USER -> {
                removeParticipant(it.type, it.id)
                context?.toast(" Participant left")
            }

            EVENT.REMOVE_SCREEN_SHARE -> {
                removeParticipant(it.type, it.id)
                context?.toast(" ScreenSharing Ended")
            }
            EVENT.VIDEO_ON -> updateParticipant(it.type, it.id, true)
            EVENT.VIDEO_OFF -> updateParticipant(it.type, it.id, false)
            EVENT.RECONNECTING -> context?.toast("Reconnecting...")
            EVENT.QUALITY_DEGRADE -> context?.toast("Quality Degraded")
            EVENT.QUALITY_RESTORED -> context?.toast("Quality Restored")

        }
    }

    private val participantObserver = Observer<Int> {
        requireView().findViewById<TextView>(R.id.numParticipantsTextView).text = it.toString()
    }

    /**
     * Exactly one of enable or disable is visible at a time, and the camera switch is only offered
     * while local video is on.
     */
    private val localVideoEnabledObserver = Observer<Boolean> {
        requireView().findViewById<Button>(R.id.enableVideoButton).visibility =
            if (!it) View.VISIBLE else View.GONE
        requireView().findViewById<Button>(R.id.disableVideoButton).visibility =
            if (it) View.VISIBLE else View.GONE
        requireView().findViewById<Button>(R.id.switchCameraButton).visibility =
            if (it) View.VISIBLE else View.GONE
    }

    /**
     * The audio buttons follow the same one-of-two rule. Their visibility changes only through
     * this observer, not in the click listeners.
     */
    private val localAudioEnabledObserver = Observer<Boolean> {
        Timber.d("A localAudioEnabledObserver $it")
        requireView().findViewById<Button>(R.id.disableAudioButton).visibility =
            if (it) View.VISIBLE else View.GONE
        requireView().findViewById<Button>(R.id.enableAudioButton).visibility =
            if (it) View.GONE else View.VISIBLE
    }

    /**
     * The payload is taken through contentIfNotHandled; when that gives null, nothing is added.
     * Screen-share and camera streams are added the same way, and the tile size differs later in
     * updateParticipantList.
     */
    private val videoPreviewObserver = Observer<Event<Participant>> {
        val content = it.contentIfNotHandled
        content?.let { p ->
            if (p.status.type == StreamStatus.StreamType.SCREEN)
                addNewParticipant(p)
            else
                addNewParticipant(p)
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val actionBarTitle =
            requireView().findViewById<TextView>(R.id.roomNameTextView)
        actionBarTitle.setText(navArgs.roomName)
        val userName =
            requireView().findViewById<TextView>(R.id.userNameTextView)
        userName.setText(navArgs.userName)
        // All setup below runs only when both the activity resources and their configuration are
        // non-null.
        activity?.resources?.let { resources ->
            resources.configuration?.let { configuration ->
                mOrientation = configuration.orientation
                // Observers are registered before init, so values init posts reach them.
                setObservers()
                viewModel.init(navArgs.roomName, navArgs.userName, navArgs.audio, navArgs.video)
                setListeners()
                meetingLayoutAdapter = MeetingLayoutAdapter(this)
                // toList hands the adapter a snapshot, so later in-place edits to
                // mParticipantsList don't change what it holds.
                meetingLayoutAdapter.submitList(viewModel.mParticipantsList.toList())
                // Two columns; each tile spans one or both according to setupMultipartyLayout.
                gridLayoutManager = GridLayoutManager(activity, 2, RecyclerView.VERTICAL, false)
                setupMultipartyLayout()
                requireView().findViewById<RecyclerView>(R.id.meeting_layout_container).apply {
                    layoutManager = gridLayoutManager
                    adapter = meetingLayoutAdapter
                }
                viewModel.sendStatus(navArgs.userName)
                redCircle =
                    requireView().findViewById<FrameLayout>(R.id.view_alert_red_circle)
                countTextView =
                    requireView().findViewById<TextView>(R.id.view_alert_count_textview)

                val toolbar = requireView().findViewById<MaterialToolbar>(R.id.toolbar_home)
                val chatItem = toolbar.menu.findItem(R.id.ifRoom)

                // Clicks on a menu item's custom action view don't reach onOptionsItemSelected by
                // themselves, so they are forwarded here by hand.
                chatItem.actionView.setOnClickListener {
                    onOptionsItemSelected(chatItem)
                }

                val remoteSwitch =
                    requireView().findViewById<SwitchMaterial>(R.id.remoteVideoSwitch)
                remoteSwitch.setOnCheckedChangeListener { _, value ->
                    if (value)
                        viewModel.enableRemoteVideo()
                    else
                        viewModel.disableRemoteVideo()
                }
                buildSubTitle()
                toolbar.overflowIcon = ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.ic_baseline_menu_24
                )
                // Only the about item is handled here; the chat item is reached through its action
                // view above.
                toolbar.setOnMenuItemClickListener {
                    when (it.itemId) {
                        R.id.this_about -> {
                            viewModel.navigateToVonage()
                            true
                        }
                        else -> false
                    }
                }
                retainInstance = true

            }
        }
    }

    /**
     * Called once from onViewCreated, before viewModel.init, to attach each observer field above
     * to its LiveData.
     */
    private fun setObservers() {
        reObserve(viewModel.toastLiveData, toastObserver)
        reObserve(viewModel.contentLiveData, contentObserver)
        reObserve(viewModel.participantLiveData, participantObserver)
        reObserve(viewModel.videoPreviewLiveData, videoPreviewObserver)
        reObserve(
            viewModel.localVideoEnabledLiveData,
            localVideoEnabledObserver
        )
        reObserve(
            viewModel.localAudioEnabledLiveData,
            localAudioEnabledObserver
        )
        reObserve(viewModel.signalLiveData, signalObserver)
        reObserve(viewModel.otEventLiveData, otEventObserver)

    }

    private fun buildSubTitle() {
        // Builds a subtitle such as the meeting prefix plus the room name, then the user prefix
        // plus the user name, joined by one space.
        val meetingName = "${getString(R.string.MEETING_PREFIX)}${navArgs.roomName}"
        val userName = "${getString(R.string.USER_PREFIX)}${navArgs.userName}"
        requireView().findViewById<MaterialToolbar>(R.id.toolbar_home).subtitle =
            "$meetingName $userName"
    }


    /**
     * The video buttons update the local tile before telling the view model. The audio buttons
     * only call the view model, and their visibility changes when localAudioEnabledObserver fires.
     */
    private fun setListeners() {
        requireView().findViewById<Button>(R.id.enableVideoButton).setOnDebouncedClickListener {
            updateParticipant(Type.LOCAL, "", true)
            viewModel.enableLocalVideo()
        }
        requireView().findViewById<Button>(R.id.disableVideoButton).setOnDebouncedClickListener {
            updateParticipant(Type.LOCAL, "", false)
            viewModel.disableLocalVideo()
        }
        requireView().findViewById<Button>(R.id.switchCameraButton).setOnDebouncedClickListener {
            viewModel.switchCamera()
        }
        requireView().findViewById<Button>(R.id.enableAudioButton).setOnDebouncedClickListener {
            viewModel.enableLocalAudio()
        }
        requireView().findViewById<Button>(R.id.disableAudioButton).setOnDebouncedClickListener {
            viewModel.disableLocalAudio()
        }
        requireView().findViewById<Button>(R.id.endMeeting).setOnDebouncedClickListener {
            viewModel.endMeeting()
        }
    }


    /**
     * Opening chat refreshes the badge straight away; onResume clears the count when this screen
     * returns.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.ifRoom -> {
                viewModel.navigateToChatFragment()
                updateMsgIcon()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * A count of 0 hides the red circle, 5 shows "5" and 12 shows "9+". The circle is shown
     * whenever the count is above zero.
     */
    private fun updateMsgIcon() {
        if (1 > viewModel.alertCount || maxAlertCount < viewModel.alertCount) {
            countTextView?.text = "9+"
        } else {
            countTextView?.text = viewModel.alertCount.toString()
        }
        redCircle?.visibility = if (viewModel.alertCount > 0) View.VISIBLE else View.GONE


    }

    /**
     * Back press disconnects through the view model instead of popping this screen directly.
     */
    override fun onBackPressed() {
        viewModel.disconnect()
    }

    override fun mediaControlChanged(remoteId: String) {
        Timber.d("remote id: $remoteId")
    }

    /**
     * Removes duplicate ids, keeping the first entry, because HashSet.add returns false for an id
     * already seen; all null ids count as one key. It then resizes every tile and submits a copy
     * sorted by descending type, while mParticipantsList keeps insertion order.
     * notifyDataSetChanged forces a rebind so tiles whose Size changed in place are redrawn.
     */
    private fun updateParticipantList() {
        val seen = HashSet<String?>()
        val distinct = ArrayList<Participant>()


        viewModel.mParticipantsList.forEach {
            if (seen.add(it.id))
                distinct.add(it)
        }
        viewModel.mParticipantsList = distinct.toMutableList()

        viewModel.mParticipantsList.indices.forEach { index ->
            val participant = viewModel.mParticipantsList[index]
            if (participant.status.type == StreamStatus.StreamType.SCREEN) {
                // Screen shares get full width and half the usable height whatever the participant
                // count.
                participant.container = getScreenShareSize()
            } else
                participant.container = getParticipantSize()

            viewModel.mParticipantsList[index] = participant
        }
        meetingLayoutAdapter.submitList(viewModel.mParticipantsList.sortedByDescending { it.type })
        meetingLayoutAdapter.notifyDataSetChanged()

    }

    /**
     * A REMOTE participant must match both type and id. Any other type matches on type alone, so
     * every entry of that type is changed. A relayout always follows, even when nothing matched.
     */
    private fun updateParticipant(type: Type, id: String?, havingVideo: Boolean) {
        viewModel.mParticipantsList.indices.forEach { index ->
            val participant = viewModel.mParticipantsList[index]
            if (participant.type == type && type == Type.REMOTE) {
                if (participant.id == id) {
                    participant.status.setHas(MediaType.VIDEO, havingVideo)
                    viewModel.mParticipantsList[index] = participant
                }
            }
            if (participant.type == type && type != Type.REMOTE) {
                participant.status.setHas(MediaType.VIDEO, havingVideo)
                viewModel.mParticipantsList[index] = participant
            }
        }
        updateParticipantList()
    }

    /**
     * Outside a call in progress the participant is only stored; it appears at the next relayout.
     */
    private fun addNewParticipant(newParticipant: Participant) {
        viewModel.mParticipantsList.add(newParticipant)
        if (viewModel.isCallInProgress)
            updateParticipantList()
    }

    private fun removeParticipant(type: Type, id: String?) {
        // Walk backwards so a removal doesn't shift the indices still to be visited
        viewModel.mParticipantsList.indices.reversed().forEach { index ->
            val participant = viewModel.mParticipantsList[index]
            // Uses the same matching rules as updateParticipant: remote tiles by id, other types
            // by type alone.
            if (participant.type == type && type == Type.REMOTE) {
                if (participant.id == id)
                    viewModel.mParticipantsList.removeAt(index)
            }
            if (participant.type == type && type != Type.REMOTE)
                viewModel.mParticipantsList.removeAt(index)
        }
        updateParticipantList()
    }


    /**
     * Subtracts 102dp, converted to pixels, from the display height. On a 1080x2220 display at
     * density 3 that is 306px. Two entries give 1080x957 each; three or more give 540x957; zero or
     * one gives 1080x1914. Screen shares count towards the size.
     */
    private fun getParticipantSize(): Size {

        val displaySize = getDisplaySize()
        val toolbarHeight = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            102F,
            resources.displayMetrics
        ).toInt()
        return when {
            viewModel.mParticipantsList.size == 2 -> Size(
                displaySize.width,
                (displaySize.height - toolbarHeight) / 2
            )
            viewModel.mParticipantsList.size > 2 -> Size(
                displaySize.width / 2,
                (displaySize.height - toolbarHeight) / 2
            )
            else -> Size(displaySize.width, displaySize.height - toolbarHeight)

        }
    }

    /**
     * Converts the same 102dp height as getParticipantSize, then returns full width and half of
     * the remaining height.
     */
    private fun getScreenShareSize(): Size {
        val displaySize = getDisplaySize()
        val toolbarHeight = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            102F,
            resources.displayMetrics
        ).toInt()

        return Size(displaySize.width, (displaySize.height - toolbarHeight) / 2)
    }


    /**
     * One or two participants fill both columns. With three, the first two sit side by side and
     * the third spans the full width. Four form a 2x2 grid. Larger counts go to
     * moreThanFourParticipants.
     */
    private fun setupMultipartyLayout() {
        gridLayoutManager?.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when (viewModel.mParticipantsList.size) {
                    participantSizeOne -> 2

                    participantSizeTwo -> 2

                    participantSizeThree -> {
                        when (position) {
                            0 -> 1
                            1 -> 1
                            else -> 2
                        }
                    }

                    participantSizeFour -> 1


                    else -> moreThanFourParticipants(position)
                }
            }
        })
    }

    /**
     * An even count gives every tile one column. With an odd count the last tile spans both; with
     * five, positions 0 to 3 take one column and position 4 takes two.
     */
    private fun moreThanFourParticipants(position: Int): Int {
        return if (viewModel.mParticipantsList.size % 2 == 0) {
            1
        } else {
            if (position == viewModel.mParticipantsList.size - 1) 2 else 1
        }
    }

    private fun getDisplaySize(): Size {
        // Casting the context to Activity throws while the fragment is detached, when context is
        // null.
        val activity = context as Activity
        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Returns the default display's size in pixels, read from its DisplayMetrics.
        return Size(displayMetrics.widthPixels, displayMetrics.heightPixels)
    }

}
