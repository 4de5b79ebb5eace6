/*
 * Tests the intro screen against the room service. The checks cover the generated room name's
 * shape, the blank-name error that sends no request, and the single request a valid name makes
 * along with the arguments the join screen gets. They also check that a failed request brings the
 * screen back to idle and that the info buttons open external pages.
 */
package com.galtavik.opentokdemo

import android.content.Intent
import android.net.Uri
import android.view.View
import com.galtavik.opentokdemo.presentation.screen.joinmeeting.JoinMeetingFragmentArgs
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlinx.android.synthetic.main.fragment_intro.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IntroScreenTest : AppTest() {

    @Test
    fun opensIntroScreenWithGeneratedRoomName() {
        assertEquals(R.id.introFragment, navController.currentDestination!!.id)
        val roomName = currentFragment.requireView().roomNameEditText.text.toString()
        // Two lowercase words and four digits, joined by dashes.
        assertTrue(roomName, roomName.matches(Regex("[a-z]+-[a-z]+-\\d{4}")))
    }

    @Test
    fun emptyUserNameShowsErrorAndAsksNothing() {
        // An empty name still goes through joinFromIntro, terms dialog included.
        joinFromIntro("")
        idle()
        val layout = currentFragment.requireView().userNameTextInputLayout
        assertEquals(activity.getString(R.string.user_name_is_required), layout.error)
        // The blank check comes before any request, so the room service records none.
        assertTrue(roomService.requests().isEmpty())

        currentFragment.requireView().userNameEditText.setText("A")
        // Typing clears the error right away.
        assertEquals(null, layout.error)
    }

    @Test
    fun userNameJoinsThroughTheRoomService() {
        val logged = mutableListOf<String>()
        // Collects every message logged to the okhttp3.OkHttpClient logger while the join runs.
        val okHttpLog = Logger.getLogger("okhttp3.OkHttpClient")
        okHttpLog.addHandler(object : Handler() {
            override fun publish(record: LogRecord) { logged += record.message }
            override fun flush() {}
            override fun close() {}
        })
        val roomName = openJoinScreen("Ada Lovelace")
        // A release build logs no request or answer, so the token is not written out.
        assertTrue(logged.none { "token" in it })

        // The join screen's arguments carry the name exactly as typed, space included.
        assertEquals(JoinMeetingFragmentArgs("Ada Lovelace", roomName),
            JoinMeetingFragmentArgs.fromBundle(currentFragment.requireArguments()))
        // Exactly one request is made, with the space in the user name encoded as %20.
        assertEquals(listOf("GET /room/$roomName/info?userName=Ada%20Lovelace "), roomService.requests())
    }

    @Test
    fun failedRequestEndsLoadingOnTheIntroScreen() {
        // With the service stopped, the request fails and takes the branch that only ends loading.
        roomService.stop()
        joinFromIntro("Ada")
        val intro = currentFragment.requireView()
        // Loading starts at once and turns the join button off before the request resolves.
        assertEquals(false, intro.joinMeetingButton.isEnabled)

        // The button is enabled again once the failure ends loading, and the destination does not
        // change.
        idleUntil { intro.joinMeetingButton.isEnabled }
        assertTrue(intro.userNameEditText.isEnabled)
        assertEquals(View.GONE, intro.progressBar.visibility)
        assertEquals(R.id.introFragment, navController.currentDestination!!.id)
    }

    @Test
    fun aboutAndFaqOpenTheirPages() {
        val intro = currentFragment.requireView()
        intro.aboutVonageButton.performClick()
        // Each button starts an ACTION_VIEW intent for its page instead of navigating inside the
        // app.
        assertView(shadowOf(activity).nextStartedActivity, "https://conferencing.example/about")
        intro.readOurFaqButton.performClick()
        assertView(shadowOf(activity).nextStartedActivity, "https://conferencing.example/faq")
    }

    private fun assertView(intent: Intent, url: String) {
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse(url), intent.data)
    }
}
