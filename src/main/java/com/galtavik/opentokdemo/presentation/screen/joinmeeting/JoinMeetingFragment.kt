/*
 * Lets the user set up audio and video before joining. The fragment starts the view model's camera
 * preview and moves the preview view it publishes into previewContainer. It mirrors the two
 * switches into audioStatus and videoStatus and turns button taps into navigation calls. In
 * onViewCreated the order is observe, init, then startPreview. onDestroyView stops the preview, so
 * each created view starts and stops exactly one.
 */
package com.galtavik.opentokdemo.presentation.screen.joinmeeting

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.navArgs
import com.galtavik.opentokdemo.R
import com.galtavik.opentokdemo.core.helper.extension.Event
import com.galtavik.opentokdemo.core.helper.extension.observe
import com.galtavik.opentokdemo.core.helper.extension.setOnDebouncedClickListener
import com.galtavik.opentokdemo.data.Participant
import kotlinx.android.synthetic.main.fragment_join_meeting.view.*
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Shows the camera preview and the audio and video choices before the meeting is joined.
 */
class JoinMeetingFragment : Fragment(R.layout.fragment_join_meeting) {

    private val viewModel: JoinMeetingViewModel by viewModel()

    private val navArgs: JoinMeetingFragmentArgs by navArgs()

    /**
     * Because of the Event wrapper, a given preview is attached once; a redelivered Event yields
     * null and is skipped.
     */
    private val localVideoPreviewObserver = Observer<Event<Participant>> {
        it.contentIfNotHandled?.status?.view?.let { preview ->
            (preview.parent as? ViewGroup)?.removeView(preview)
            // Clearing first keeps exactly one preview in the container.
            requireView().previewContainer.removeAllViews()
            requireView().previewContainer.addView(preview)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Bound to the view lifecycle, so the observer stops with this view and is registered
        // again when the view is recreated.
        observe(viewModel.localVideoPreviewLiveData, localVideoPreviewObserver)
        viewModel.init()
        viewModel.startPreview()

        // The switches start from the view model's values, which outlive the view, so earlier
        // choices survive a trip to the avatar picker and back.
        view.audioSwitch.isChecked = viewModel.audioStatus
        view.audioSwitch.setOnCheckedChangeListener { _, isChecked ->
            viewModel.audioStatus = isChecked
        }
        // videoStatus is a count, not a flag: any positive value means video on. Checking the
        // switch resets it to 1 and unchecking sets it to 0. For example, after two camera
        // switches it is 3 and the switch shows on.
        view.videoSwitch.isChecked = viewModel.videoStatus > 0
        view.videoSwitch.setOnCheckedChangeListener { _, isChecked ->
            viewModel.videoStatus = if (isChecked) 1 else 0
        }

        // Offered only when there is another camera to switch to; each switch counts in
        // videoStatus as it does in the meeting.
        view.cycleCameraButton.visibility =
            if (viewModel.hasMultipleCameras) View.VISIBLE else View.GONE
        // Debounced, so two quick taps within 500 ms switch the camera and bump the count only
        // once.
        view.cycleCameraButton.setOnDebouncedClickListener {
            viewModel.cycleCamera()
            viewModel.videoStatus++
        }

        view.faqButton.setOnDebouncedClickListener {
            viewModel.navigateToGaltavikFaq()
        }
        view.pickAvatarButton.setOnDebouncedClickListener {
            viewModel.navigateToPickAvatar()
        }
        view.joinButton.setOnDebouncedClickListener {
            // userName and roomName come from the arguments IntroViewModel navigated with; "join"
            // is passed on as given.
            viewModel.navigateToConnectFragment(navArgs.userName, navArgs.roomName, "join")
        }
    }

    override fun onDestroyView() {
        // Runs in onDestroyView, not onDestroy, so the preview ends whenever the view goes. That
        // includes when the avatar picker replaces it while this fragment stays on the back stack.
        viewModel.stopPreview()
        super.onDestroyView()
    }
}
