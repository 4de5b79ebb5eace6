/*
 * Base for the Robolectric tests. Before each test it starts a room service on its configured port
 * and launches NavHostActivity. After each test it stops both the service and Koin, so the next
 * test starts a fresh app. Helpers find the current fragment through the navigation host's primary
 * navigation fragment and pump the main looper until asynchronous work lands. The join helpers
 * build on each other: joinFromIntro fills the intro screen, openJoinScreen also waits for the
 * join destination, and startMeeting also taps join and waits for the meeting content.
 */
package com.galtavik.opentokdemo

import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.galtavik.opentokdemo.presentation.NavHostActivity
import com.opentok.accelerator.core.listeners.BasicListener
import com.opentok.accelerator.core.utils.OTConfig
import com.opentok.accelerator.core.wrapper.OTWrapper
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.net.URL
import kotlinx.android.synthetic.main.fragment_intro.view.*
import kotlinx.android.synthetic.main.fragment_join_meeting.view.*
import kotlinx.android.synthetic.main.fragment_meeting.view.*
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import roomservice.RoomService

/**
 * Starts the room service stand-in and NavHostActivity as the manifest declares it, with
 * BaseApplication and the app's Koin module.
 */
abstract class AppTest {
    protected lateinit var roomService: RoomService
    protected lateinit var activity: NavHostActivity

    protected val navController: NavController
        get() = (activity.supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment).navController

    /**
     * Each !! fails the test at once if the host or its shown child fragment is missing.
     */
    protected val currentFragment: Fragment
        get() = activity.supportFragmentManager.findFragmentById(R.id.navHostFragment)!!
            .childFragmentManager.primaryNavigationFragment!!

    @Before
    fun startApp() {
        roomService = RoomService(RoomService.configuredPort())
        roomService.start()
        // setup() takes the activity through create, start, resume and visible, so the intro
        // screen is showing when a test begins.
        activity = Robolectric.buildActivity(NavHostActivity::class.java).setup().get()
    }

    @After
    fun stopApp() {
        roomService.stop()
        // Clears the global Koin context that the application started, since starting Koin twice
        // throws and the next test's application starts it again.
        stopKoin()
    }

    /** Runs the main looper, as the app and its services post to it, until the condition holds. */
    protected fun idleUntil(condition: () -> Boolean) {
        // Up to 500 rounds of idling and then sleeping 10 ms, about five seconds in all, before
        // the test fails. The sleep gives background threads, such as network calls, time to post
        // their results.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            // Returns as soon as the condition holds, so a condition that is already true costs
            // one idle.
            if (condition()) return
            Thread.sleep(10)
        }
        fail("condition not reached")
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Searches only the current fragment's view; ids on other screens are not found.
     */
    protected fun <T : View> view(id: Int): T = currentFragment.requireView().findViewById(id)

    /** Joins from the intro and join screens and waits until the meeting shows its content. */
    protected fun startMeeting(userName: String): String {
        val roomName = openJoinScreen(userName)
        currentFragment.requireView().joinButton.performClick()
        // A visible contentContainer means the meeting has connected; the extra idle then runs
        // work posted by that change.
        idleUntil { currentFragment.view?.contentContainer?.visibility == View.VISIBLE }
        idle()
        return roomName
    }

    /**
     * Another participant: a second stand-in connection to the room's session, with credentials
     * from the room service, whose listener calls are recorded as the method name and its text
     * arguments.
     */
    protected fun otherParticipant(roomName: String, calls: MutableList<List<String>>): OTWrapper {
        // Asks the same room service the app uses, for the same room under its own user name, so
        // this connection joins the app's session.
        val info = JSONObject(URL("${BuildConfig.GRADLE_API_BASE_URL}room/$roomName/info?userName=Bob").readText())
        val wrapper = OTWrapper(activity, OTConfig(info.getString("apiKey"), info.getString("sessionId"),
            info.getString("token"), "Bob", false, true))
        // A dynamic proxy implements every BasicListener method with this one handler. Each call
        // is recorded as its method name followed by its String arguments, and other argument
        // types are dropped; a no-argument call gives just the name.
        val recorder = InvocationHandler { _, method, args ->
            calls.add(listOf(method.name) + args.orEmpty().filterIsInstance<String>())
            null
        }
        wrapper.addBasicListener(Proxy.newProxyInstance(javaClass.classLoader,
            arrayOf(BasicListener::class.java), recorder) as BasicListener<OTWrapper>)
        return wrapper
    }

    /** Joins from the intro screen and waits for the join screen. */
    protected fun openJoinScreen(userName: String): String {
        val roomName = joinFromIntro(userName)
        // The !! fails the test if the graph has no current destination.
        idleUntil { navController.currentDestination!!.id == R.id.joinMeetingFragment }
        return roomName
    }

    /** Names the user on the intro screen, joins and accepts the terms. */
    protected fun joinFromIntro(userName: String): String {
        val intro = currentFragment.requireView()
        // Read before anything is typed, so it is the generated name the app will send.
        val roomName = intro.roomNameEditText.text.toString()
        intro.userNameEditText.setText(userName)
        intro.joinMeetingButton.performClick()
        // The accept button is taken from the most recent dialog Robolectric has recorded.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btAcceptDialog).performClick()
        return roomName
    }
}
