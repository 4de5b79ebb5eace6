package com.galtavik.opentokdemo

import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.galtavik.opentokdemo.presentation.NavHostActivity
import kotlinx.android.synthetic.main.fragment_intro.view.*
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

    protected val currentFragment: Fragment
        get() = activity.supportFragmentManager.findFragmentById(R.id.navHostFragment)!!
            .childFragmentManager.primaryNavigationFragment!!

    @Before
    fun startApp() {
        roomService = RoomService(RoomService.configuredPort())
        roomService.start()
        activity = Robolectric.buildActivity(NavHostActivity::class.java).setup().get()
    }

    @After
    fun stopApp() {
        roomService.stop()
        stopKoin()
    }

    /** Runs the main looper, as the app and its services post to it, until the condition holds. */
    protected fun idleUntil(condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("condition not reached")
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    protected fun <T : View> view(id: Int): T = currentFragment.requireView().findViewById(id)

    /** Names the user on the intro screen, joins and accepts the terms. */
    protected fun joinFromIntro(userName: String): String {
        val intro = currentFragment.requireView()
        val roomName = intro.roomNameEditText.text.toString()
        intro.userNameEditText.setText(userName)
        intro.joinMeetingButton.performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btAcceptDialog).performClick()
        return roomName
    }
}
