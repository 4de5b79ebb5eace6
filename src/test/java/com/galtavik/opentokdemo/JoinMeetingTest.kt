/*
 * Tests the join screen. The checks cover the camera preview landing in its container and a
 * meeting started with audio and video already off. They also cover how the camera switch button
 * follows the number of cameras across a trip to the avatar picker and back, and the FAQ link.
 */
package com.galtavik.opentokdemo

import android.content.Context
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.view.View
import com.galtavik.opentokdemo.core.helper.OTManager
import kotlinx.android.synthetic.main.fragment_join_meeting.view.*
import kotlinx.android.synthetic.main.fragment_meeting.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class JoinMeetingTest : AppTest() {

    @Test
    fun showsTheCameraPreview() {
        openJoinScreen("Ada")
        // Exactly one child: the preview view moved in by the observer.
        idleUntil { currentFragment.requireView().previewContainer.childCount == 1 }
    }

    @Test
    fun audioAndVideoOffBeforeJoiningStartTheMeetingWithThemOff() {
        openJoinScreen("Ada")
        val join = currentFragment.requireView()
        // Setting isChecked fires the change listeners, so audioStatus and videoStatus change as
        // if the switches had been tapped.
        join.audioSwitch.isChecked = false
        join.videoSwitch.isChecked = false
        join.joinButton.performClick()
        idleUntil { currentFragment.view?.contentContainer?.visibility == View.VISIBLE }
        idle()

        val meeting = currentFragment.requireView()
        // The meeting shows audio and video as off by showing their enable buttons.
        assertEquals(View.VISIBLE, meeting.enableAudioButton.visibility)
        assertEquals(View.VISIBLE, meeting.enableVideoButton.visibility)
        val otManager = GlobalContext.get().get<OTManager>()
        assertTrue(otManager.isConnected)
    }

    @Test
    fun switchCameraWithTwoCamerasPickAvatarAndFaq() {
        val cameras = shadowOf(activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager)
        // With a single camera, hasMultipleCameras is false, so the switch button is hidden.
        cameras.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        openJoinScreen("Ada")
        assertEquals(View.GONE, currentFragment.requireView().cycleCameraButton.visibility)

        currentFragment.requireView().pickAvatarButton.performClick()
        idle()
        assertEquals(R.id.pickMyAvatarFragment, navController.currentDestination!!.id)
        // Leaving for the picker destroys the join view, which stops the preview, and OTManager
        // logs that.
        assertTrue(ShadowLog.getLogs().any { it.msg == "OTManager onPreviewViewDestroyed" })

        // The camera added while away is picked up on return, when onViewCreated checks
        // hasMultipleCameras again.
        cameras.addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics())
        activity.onBackPressed()
        idle()
        assertEquals(R.id.joinMeetingFragment, navController.currentDestination!!.id)
        assertEquals(View.VISIBLE, currentFragment.requireView().cycleCameraButton.visibility)

        currentFragment.requireView().faqButton.performClick()
        // The FAQ button opens the external FAQ page.
        assertEquals(Uri.parse("https://conferencing.example/faq"), shadowOf(activity).nextStartedActivity.data)
    }
}
