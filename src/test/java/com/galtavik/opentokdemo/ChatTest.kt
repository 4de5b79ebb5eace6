/*
 * Tests the chat with a second participant on the same session, who sends "chat" signals carrying
 * the message as JSON. Each test first starts a meeting and then connects that participant. The
 * checks cover how bubbles show text, sender and time, whether history and connection survive
 * leaving and reopening the chat, how the unread badge on the meeting toolbar counts and resets,
 * and that malformed signals are dropped.
 */
package com.galtavik.opentokdemo

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galtavik.opentokdemo.core.helper.OTManager
import com.opentok.accelerator.core.signal.SignalInfo
import com.opentok.accelerator.core.wrapper.OTWrapper
import kotlinx.android.synthetic.main.chat_action_layout.view.*
import kotlinx.android.synthetic.main.fragment_meeting.view.toolbar_home
import kotlinx.android.synthetic.main.signal_fragment.view.*
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatTest : AppTest() {
    private lateinit var bob: OTWrapper

    @Before
    fun joinWithBob() {
        // startMeeting returns the room name, and the second participant's credentials are
        // requested for that room.
        bob = otherParticipant(startMeeting("Ada"), mutableListOf())
        bob.connect()
        idle()
    }

    /** Bob's chat signal, its data as MeetingViewModel.sendMessage writes it. */
    private fun bobSays(data: String) {
        // The signal's data is a JSON object whose "data" field holds the message JSON as a
        // string, so the message is JSON nested inside a string.
        bob.session.sendSignal(SignalInfo(bob.ownConnId, null, "chat", JSONObject().put("data", data).toString()), null)
        idle()
    }

    /**
     * A well-formed message has sender, text and a 12-hour time such as 3:07 PM.
     */
    private fun bobSays(text: String, time: String) =
        bobSays(JSONObject().put("sender", "Bob").put("text", text).put("time", time).toString())

    private fun openChat() {
        // The chat opens from the action view of the toolbar item R.id.ifRoom, which also carries
        // the unread badge.
        currentFragment.requireView().toolbar_home.menu.findItem(R.id.ifRoom).actionView!!.performClick()
        idleUntil { navController.currentDestination!!.id == R.id.signalFragment }
    }

    /** The chat's bubbles, each as its texts. */
    private fun bubbles(): List<List<String>> {
        val list = currentFragment.requireView().messageList
        // RecyclerView creates children only when laid out, so the list is measured unconstrained
        // and laid out at 1080×5000 before its children are read. The tall height leaves room for
        // every bubble these tests produce.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 5000)
        // Only attached children are read, in layout order; each bubble is a ViewGroup whose
        // children are all TextViews.
        return (0 until list.childCount).map { index ->
            val bubble = list.getChildAt(index) as android.view.ViewGroup
            (0 until bubble.childCount).map { (bubble.getChildAt(it) as TextView).text.toString() }
        }
    }

    @Test
    fun sendsAndReceivesAndKeepsTheHistory() {
        openChat()
        val chat = currentFragment.requireView()
        chat.txtMessage.setText("Hello")
        chat.btnSend.performClick()
        // Sending clears the input field.
        assertEquals("", chat.txtMessage.text.toString())
        chat.txtMessage.setText("Done key")
        // The keyboard's Done action sends a message just as the button does.
        chat.txtMessage.onEditorAction(EditorInfo.IME_ACTION_DONE)
        bobSays("Hi Ada", "3:07 PM")
        // Three items: the two sent messages and the received one.
        idleUntil { (chat.messageList.adapter as RecyclerView.Adapter<*>).itemCount == 3 }

        val history = bubbles()
        // The user's own bubbles show the text and then the time, with no sender.
        assertEquals(listOf("Hello", "Done key"), history.take(2).map { it[0] })
        // The local time is shown as a two-digit hour and minutes plus AM or PM.
        assertTrue(history[0][1].matches(Regex("\\d\\d:\\d\\d [AP]M")))
        // The received time "3:07 PM" is shown zero-padded as "03:07 PM", after the sender and the
        // text.
        assertEquals(listOf("Bob", "Hi Ada", "03:07 PM"), history[2])

        chat.btnClose.performClick()
        idleUntil { navController.currentDestination!!.id == R.id.meetingFragment }
        openChat()
        // Reopening shows the same bubbles, so the history outlives the chat screen's view.
        assertEquals(history, bubbles())
    }

    @Test
    fun unreadBadgeCountsOnTheMeetingScreen() {
        val badge = currentFragment.requireView().toolbar_home.menu.findItem(R.id.ifRoom).actionView!!
        // No badge before any message arrives.
        assertEquals(View.GONE, badge.view_alert_red_circle.visibility)
        bobSays("one", "9:00 AM")
        idleUntil { badge.view_alert_red_circle.visibility == View.VISIBLE }
        // After one message the count reads 1; with ten messages in all, the text caps at "9+".
        assertEquals("1", badge.view_alert_count_textview.text.toString())
        (2..10).forEach { bobSays("message $it", "9:00 AM") }
        idle()
        assertEquals("9+", badge.view_alert_count_textview.text.toString())

        openChat()
        // Visiting the chat clears the unread count: on return the badge is hidden and counting
        // starts again from one.
        activity.onBackPressed()
        idleUntil { navController.currentDestination!!.id == R.id.meetingFragment }
        // The meeting screen's view was rebuilt, so the badge is looked up again instead of
        // reusing the old reference.
        val newBadge = currentFragment.requireView().toolbar_home.menu.findItem(R.id.ifRoom).actionView!!
        assertEquals(View.GONE, newBadge.view_alert_red_circle.visibility)
        bobSays("after", "9:01 AM")
        idleUntil { newBadge.view_alert_red_circle.visibility == View.VISIBLE }
        assertEquals("1", newBadge.view_alert_count_textview.text.toString())
    }

    @Test
    fun closeAndBackReturnToTheMeetingStillConnected() {
        // The OTManager instance from the app's Koin module, so its connection state is the app's.
        val otManager = GlobalContext.get().get<OTManager>()
        openChat()
        // Back from the chat returns to the meeting, and the session stays connected.
        activity.onBackPressed()
        idle()
        assertEquals(R.id.meetingFragment, navController.currentDestination!!.id)
        assertTrue(otManager.isConnected)

        openChat()
        currentFragment.requireView().btnClose.performClick()
        idleUntil { navController.currentDestination!!.id == R.id.meetingFragment }
        assertTrue(otManager.isConnected)
        // One back on the meeting leaves it.
        activity.onBackPressed()
        // Leaving goes to the join screen, and the disconnect completes later, hence the separate
        // wait.
        idleUntil { navController.currentDestination!!.id == R.id.joinMeetingFragment }
        idleUntil { !otManager.isConnected }
    }

    @Test
    fun malformedChatSignalsAreDropped() {
        openChat()
        // These three signals lack the sender, lack the time, or carry a 24-hour time without
        // AM/PM; none of them may produce a bubble.
        bobSays(JSONObject().put("text", "no sender").put("time", "9:00 AM").toString())
        bobSays(JSONObject().put("sender", "Bob").put("text", "no time").toString())
        bobSays("Bad time", "09:00")
        bobSays("Fine", "9:00 AM")
        // Signals arrive in order, so once the valid one shows, the earlier bad ones have been
        // handled and dropped, not merely delayed.
        idleUntil { bubbles().isNotEmpty() }
        assertEquals(listOf(listOf("Bob", "Fine", "09:00 AM")), bubbles())
    }
}
