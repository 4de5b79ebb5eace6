/*
 * Tests the meeting screen end to end with a second participant who connects to the same session
 * and, usually, publishes a camera, with its listener calls recorded in bobCalls. State is read
 * from the activity-scoped MeetingViewModel and from the grid's tiles, which tile() lays out on
 * demand. Toasts are the visible sign of session events. Together the tests cover connecting,
 * following the remote participant's media and connection, the local controls, leaving, session
 * errors, screen sharing both ways, archiving, and how grid spans change with the participant
 * count.
 */
package com.galtavik.opentokdemo

import android.net.Uri
import android.util.Size
import android.util.TypedValue
import android.view.View
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import com.galtavik.opentokdemo.core.helper.OTManager
import com.galtavik.opentokdemo.data.ArchiveInfoResponse
import com.galtavik.opentokdemo.data.Participant
import com.galtavik.opentokdemo.data.Type
import com.galtavik.opentokdemo.presentation.screen.meeting.MeetingLayoutAdapter
import com.galtavik.opentokdemo.presentation.screen.meeting.MeetingViewModel
import com.opentok.accelerator.core.utils.MediaType
import com.opentok.accelerator.core.utils.PreviewConfig
import com.opentok.accelerator.core.utils.StreamStatus
import com.opentok.accelerator.core.wrapper.OTWrapper
import kotlinx.android.synthetic.main.fragment_intro.view.roomNameEditText
import kotlinx.android.synthetic.main.fragment_join_meeting.view.joinButton
import kotlinx.android.synthetic.main.fragment_meeting.view.*
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MeetingTest : AppTest() {
    /**
     * Shared by every participant a test creates, so when several are added their calls mix in
     * this one list.
     */
    private val bobCalls = mutableListOf<List<String>>()

    /**
     * getViewModel on the activity gives the activity-scoped instance, which still exists after
     * the meeting screen is left.
     */
    private val viewModel: MeetingViewModel
        get() = activity.getViewModel()

    private val meeting: View
        get() = currentFragment.requireView()

    /**
     * Publishes the camera with a default preview configuration; the false second argument is the
     * one screen sharing passes as true.
     */
    private fun publishCamera(wrapper: OTWrapper) =
        wrapper.startPublishingMedia(PreviewConfig.PreviewConfigBuilder().build(), false)

    private fun bobPublishing(roomName: String) = otherParticipant(roomName, bobCalls).apply {
        connect()
        publishCamera(this)
    }

    /**
     * single fails the test unless exactly one remote participant is in the list.
     */
    private fun remote(): Participant = viewModel.mParticipantsList.single { it.type == Type.REMOTE }

    /**
     * Waits until the grid's adapter, which diffs each list off the main thread, holds the view
     * model's list, then lays the grid out and gives the tile at a position: the local one first,
     * then the remote ones.
     */
    private fun tile(position: Int): View {
        val grid = meeting.meeting_layout_container
        idleUntil { grid.adapter!!.itemCount == viewModel.mParticipantsList.size }
        // A fixed exact size of 1080×1920 makes the layout, and so which positions have view
        // holders, independent of the test screen.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1080, 1920)
        // The !! fails if the position has no laid-out holder.
        return grid.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun toastAfter(action: () -> Unit): String {
        // Resetting first ensures the toast read afterwards comes from this action and not an
        // earlier one.
        ShadowToast.reset()
        action()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun connectsAndPublishes() {
        // Read on the intro screen before joining, so the second participant can be in the room
        // first.
        val roomName = currentFragment.requireView().roomNameEditText.text.toString()
        // The second participant is already publishing when the app joins, so its stream already
        // exists when the app connects.
        bobPublishing(roomName)
        idle()
        startMeeting("Ada")
        idleUntil { viewModel.mParticipantsList.size == 2 }

        assertEquals(View.GONE, meeting.progressBar.visibility)
        // The subtitle combines both names, as "Meeting: <room> User: <user>".
        assertEquals("Meeting: $roomName User: Ada", meeting.toolbar_home.subtitle)
        assertEquals(roomName, meeting.roomNameTextView.text.toString())
        assertEquals("Ada", meeting.userNameTextView.text.toString())
        // Two participants counted: the local one plus the remote one.
        assertEquals("2", meeting.numParticipantsTextView.text.toString())
        val local = viewModel.mParticipantsList.single { it.type == Type.LOCAL }
        // The local video view sits inside the first tile's itemView, so position 0 is the local
        // tile.
        assertEquals(tile(0).findViewById(R.id.itemView), local.status.view.parent)
        // The second participant receives the app's published stream.
        assertTrue(bobCalls.any { it[0] == "onRemoteViewReady" })

        // The about menu item opens the external about page.
        meeting.toolbar_home.menu.performIdentifierAction(R.id.this_about, 0)
        assertEquals(Uri.parse("https://conferencing.example/about"), shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun remoteTileFollowsTheOtherParticipant() {
        val bob = bobPublishing(startMeeting("Ada"))
        idleUntil { viewModel.mParticipantsList.size == 2 }

        val metrics = activity.resources.displayMetrics
        // The remote tile is the full width by half the height left after 102 dp of bars. On a
        // 1080×1920 screen at density 2.0, bars are 204 px and the tile is 1080×858.
        val bars = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 102F, metrics).toInt()
        assertEquals(Size(metrics.widthPixels, (metrics.heightPixels - bars) / 2), remote().container)
        // With video on, the audio-only placeholder is hidden.
        assertEquals(View.GONE, tile(1).findViewById<View>(R.id.audioOnlyView).visibility)
        // Tapping a remote tile shows its controls.
        tile(1).performClick()
        assertEquals(View.VISIBLE, tile(1).findViewById<View>(R.id.remoteControls).visibility)

        // Turning the remote video off shows first in the participant's status, then after one
        // more idle in the tile's audio-only placeholder; turning it on reverses both.
        bob.enableLocalMedia(MediaType.VIDEO, false)
        idleUntil { !remote().status.has(MediaType.VIDEO) }
        idle()
        assertEquals(View.VISIBLE, tile(1).findViewById<View>(R.id.audioOnlyView).visibility)
        bob.enableLocalMedia(MediaType.VIDEO, true)
        idleUntil { remote().status.has(MediaType.VIDEO) }
        idle()
        assertEquals(View.GONE, tile(1).findViewById<View>(R.id.audioOnlyView).visibility)
        // A cell bound to another participant drops the video it showed.
        val bobView = remote().status.view
        // Binding tile 1 to position 0, the local participant, must detach the remote video view
        // from the cell.
        val grid = meeting.meeting_layout_container
        (grid.adapter as MeetingLayoutAdapter).onBindViewHolder(grid.getChildViewHolder(tile(1))
            as MeetingLayoutAdapter.ParticipantViewHolder, 0)
        assertEquals(null, bobView.parent)

        // Each remote connection change surfaces as its own toast text.
        assertEquals("Reconnecting...", toastAfter { bob.reconnect() })
        assertEquals("Quality Degraded", toastAfter { bob.setUplinkDegraded(true) })
        assertEquals("Quality Restored", toastAfter { bob.setUplinkDegraded(false) })
        // The leading space in " Participant left" is part of the message text.
        assertEquals(" Participant left", toastAfter { bob.disconnect() })
        // After the participant leaves, only the local participant remains.
        assertEquals(listOf(Type.LOCAL), viewModel.mParticipantsList.map { it.type })
    }

    @Test
    fun localMediaControls() {
        val bob = bobPublishing(startMeeting("Ada"))
        idleUntil { viewModel.mParticipantsList.size == 2 }

        // Muting shows a toast and swaps which audio button is visible; unmuting swaps them back.
        assertEquals("Muted", toastAfter { meeting.disableAudioButton.performClick() })
        assertEquals(View.VISIBLE, meeting.enableAudioButton.visibility)
        assertEquals(View.GONE, meeting.disableAudioButton.visibility)
        assertEquals("Unmuted", toastAfter { meeting.enableAudioButton.performClick() })
        assertEquals(View.GONE, meeting.enableAudioButton.visibility)
        assertEquals(View.VISIBLE, meeting.disableAudioButton.visibility)

        // Video off shows the enable button and hides the camera switch, since there is no video
        // to switch.
        meeting.disableVideoButton.performClick()
        idle()
        assertEquals(View.VISIBLE, meeting.enableVideoButton.visibility)
        assertEquals(View.GONE, meeting.switchCameraButton.visibility)
        // The second participant sees the change as a remote video change.
        assertTrue(bobCalls.last().take(1) == listOf("onRemoteVideoChanged"))
        meeting.enableVideoButton.performClick()
        idle()
        assertEquals(View.GONE, meeting.enableVideoButton.visibility)
        assertEquals(View.VISIBLE, meeting.switchCameraButton.visibility)

        // Clearing the log first means the check can only match a log written after this click.
        ShadowLog.clear()
        meeting.switchCameraButton.performClick()
        idle()
        assertTrue(ShadowLog.getLogs().any { it.msg == "OTManager onCameraChanged" })

        // The switch unsubscribes from the remote video without the remote side stopping it, and
        // subscribedTo reflects the change without an idle.
        meeting.remoteVideoSwitch.isChecked = false
        assertFalse(remote().status.subscribedTo(MediaType.VIDEO))
        meeting.remoteVideoSwitch.isChecked = true
        assertTrue(remote().status.subscribedTo(MediaType.VIDEO))
    }

    @Test
    fun endMeetingAndBackLeaveTheSession() {
        val roomName = startMeeting("Ada")
        val bob = otherParticipant(roomName, bobCalls)
        bob.connect()
        idle()
        // Back from the meeting goes to the join screen and disconnects the session.
        activity.onBackPressed()
        idleUntil { navController.currentDestination!!.id == R.id.joinMeetingFragment }
        val otManager = GlobalContext.get().get<OTManager>()
        idleUntil { !otManager.isConnected }

        // Joining again from the join screen reconnects to the session.
        currentFragment.requireView().joinButton.performClick()
        idleUntil { currentFragment.view?.contentContainer?.visibility == View.VISIBLE }
        idleUntil { bobCalls.any { it[0] == "onRemoteViewReady" } }
        // Ending the meeting returns to the intro screen, and the second participant sees the app
        // leave.
        meeting.endMeeting.performClick()
        idleUntil { navController.currentDestination!!.id == R.id.introFragment }
        idleUntil { bobCalls.any { it[0] == "onRemoteLeft" } }
        // Both the connection and the participant list are cleared by ending.
        assertFalse(otManager.isConnected)
        assertTrue(viewModel.mParticipantsList.isEmpty())
    }

    @Test
    fun sessionErrorToastsAndPopsTheMeeting() {
        openJoinScreen("Ada")
        // Credentials with an empty token make the connection fail.
        GlobalContext.get().get<OTManager>().updateCredentials("session", "", "key")
        currentFragment.requireView().joinButton.performClick()

        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        // The error toast mentions the token, and the meeting is popped back to the join screen.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("token"))
        assertEquals(R.id.joinMeetingFragment, navController.currentDestination!!.id)
    }

    @Test
    fun screenSharingBothWays() {
        val bob = bobPublishing(startMeeting("Ada"))
        idleUntil { viewModel.mParticipantsList.size == 2 }

        // onScreenSharing toggles. The first call publishes a screen stream, which the second
        // participant sees as a second remote view of type SCREEN.
        viewModel.onScreenSharing(activity)
        idleUntil { bobCalls.count { it[0] == "onRemoteViewReady" } == 2 }
        // Each recorded call puts the stream id right after the method name.
        val screenId = bobCalls.last { it[0] == "onRemoteViewReady" }[1]
        assertEquals(StreamStatus.StreamType.SCREEN, bob.getRemoteStreamStatus(screenId).type)
        // The second call stops the share, and the second participant's view for that stream is
        // destroyed.
        viewModel.onScreenSharing(activity)
        idleUntil { bobCalls.contains(listOf("onRemoteViewDestroyed", screenId)) }

        // The other way: a share that ends is reported as such, not as the participant leaving.
        bob.startPublishingMedia(PreviewConfig.PreviewConfigBuilder().build(), true)
        // Three entries: the local participant, the remote camera and the remote screen.
        idleUntil { viewModel.mParticipantsList.size == 3 }
        // Publishing the camera again ends the remote share. The app reports that with its own
        // toast and keeps only the camera entry.
        assertEquals(" ScreenSharing Ended", toastAfter { publishCamera(bob) })
        assertEquals(listOf(StreamStatus.StreamType.CAMERA), viewModel.mParticipantsList
            .filter { it.type == Type.REMOTE }.map { it.status.type })
    }

    @Test
    fun archivingStartsAndStopsTheRoomsArchive() {
        val roomName = startMeeting("Ada")
        val answers = mutableListOf<ArchiveInfoResponse?>()
        // startArchiving suspends, so it runs in a coroutine on the view model's scope and its
        // answer is collected when it resumes.
        viewModel.viewModelScope.launch { answers += viewModel.startArchiving() }
        idleUntil { answers.size == 1 }
        // A non-null answer, with the service holding an archive for the room.
        assertTrue(answers[0] != null && roomService.archiveOf(roomName) != null)
        // Stopping removes the room's archive from the service.
        viewModel.viewModelScope.launch { answers += viewModel.stopArchiving() }
        idleUntil { answers.size == 2 }
        assertTrue(answers[1] != null && roomService.archiveOf(roomName) == null)
        // The last space-separated part of each POST entry holds its parameters: the user name and
        // the operation, startComposite and then stop.
        assertEquals(listOf("userName=Ada&operation=startComposite", "userName=Ada&operation=stop"),
            roomService.requests().filter { it.startsWith("POST") }.map { it.substringAfterLast(' ') })
    }

    @Test
    fun tileSpansForOneToFiveParticipants() {
        val roomName = startMeeting("Ada")
        val grid = meeting.meeting_layout_container.layoutManager as GridLayoutManager
        // Spans for one to five participants in a two-span grid. One or two participants each take
        // the full width. From three on, tiles pair up one span each, and an odd last tile takes
        // both spans; with three, for example, the spans are 1, 1, 2.
        val expected = listOf(listOf(2), listOf(2, 2), listOf(1, 1, 2), listOf(1, 1, 1, 1), listOf(1, 1, 1, 1, 2))
        expected.forEachIndexed { index, spans ->
            if (index > 0) bobPublishing(roomName)
            // Each round after the first adds one more publishing participant, and all of them
            // share bobCalls.
            idleUntil { viewModel.mParticipantsList.size == index + 1 }
            // getSpanSize is read for every position in the current list.
            assertEquals(spans, spans.indices.map { grid.spanSizeLookup.getSpanSize(it) })
        }
    }
}
