/*
 * Holds the join-meeting screen's state and forwards its actions: camera and preview calls go to
 * OTManager, and navigation goes through NavManager. init must run first, because it registers the
 * listener that feeds localVideoPreviewLiveData. The audio and video fields are read only when
 * navigateToConnectFragment builds the meeting directions.
 */
package com.galtavik.opentokdemo.presentation.screen.joinmeeting

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galtavik.opentokdemo.core.helper.OTManager
import com.galtavik.opentokdemo.core.helper.extension.Event
import com.galtavik.opentokdemo.core.helper.extension.asLiveData
import com.galtavik.opentokdemo.data.Participant
import com.galtavik.opentokdemo.presentation.util.NavManager

class JoinMeetingViewModel(
        private val navManager: NavManager,
        private val otManager: OTManager
) : ViewModel() {

    private val localVideoPreviewMutableLiveData = MutableLiveData<Event<Participant>>()
    val localVideoPreviewLiveData: LiveData<Event<Participant>> = localVideoPreviewMutableLiveData.asLiveData()
    /**
     * These start at 1 and true, and whatever they hold when navigateToConnectFragment runs is
     * what the meeting screen receives as its video and audio arguments.
     */
    var videoStatus: Int = 1
    var audioStatus: Boolean = true

    val hasMultipleCameras: Boolean
        get() = otManager.hasMultipleCameras

    fun init() {
        otManager.setVideoPreviewChangeListener {
            // postValue lets the listener fire from any thread, and LiveData delivers the value on
            // the main thread afterwards.
            localVideoPreviewMutableLiveData.postValue(it)
        }
    }

    fun navigateToGaltavikFaq() {
        navManager.navigate(
                JoinMeetingFragmentDirections.actionJoinMeetingFragmentToGaltavikFaqWebPage()
        )
    }

    fun navigateToConnectFragment(userName: String, roomName: String, sourceFragment: String) {
        navManager.navigate(
                JoinMeetingFragmentDirections.actionJoinMeetingFragmentToMeetingFragment(
                        userName, roomName, audioStatus, videoStatus, sourceFragment
                )
        )
    }

    fun navigateToPickAvatar() {
        navManager.navigate(
                JoinMeetingFragmentDirections.actionJoinMeetingFragmentToPickMyAvatarFragment()
        )
    }

    fun cycleCamera() = otManager.cycleCamera()

    fun startPreview() = otManager.startPreview()

    fun stopPreview() = otManager.stopPreview()

}
