/*
 * Shows the meeting chat. Each time the view is created, a fresh adapter is filled with the
 * messages already stored in the shared MeetingViewModel. Each new ChatMessage from signalLiveData
 * is appended to both the adapter and the view model's store, so the history survives view
 * recreation. Text is sent through the view model from either the keyboard's done action or the
 * send button.
 */
package com.galtavik.opentokdemo.presentation.screen.signal

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager

import com.galtavik.opentokdemo.R
import com.galtavik.opentokdemo.core.helper.extension.reObserve
import com.galtavik.opentokdemo.core.helper.extension.setOnDebouncedClickListener
import com.galtavik.opentokdemo.data.ChatMessage
import com.galtavik.opentokdemo.presentation.screen.meeting.MeetingViewModel
import com.galtavik.opentokdemo.presentation.util.BackPressHandler

import kotlinx.android.synthetic.main.signal_fragment.*

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class SignalFragment : Fragment(R.layout.signal_fragment), BackPressHandler {
    private val viewModel: MeetingViewModel by sharedViewModel()
    private lateinit var signalMessageAdapter: SignalMessageAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The instance survives configuration changes, so onCreate runs once while onViewCreated,
        // and the adapter rebuild in it, runs for each new view.
        retainInstance = true
    }
    override fun onResume() {
        super.onResume()
        // Resets the view model's alert count each time the chat becomes visible.
        viewModel.resetAlertCount()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        reObserve(this, viewModel.signalLiveData, signalObserver)

        signalMessageAdapter = SignalMessageAdapter(requireContext())
        signalMessageAdapter.clearData()
        signalMessageAdapter.addMessageList(viewModel.messageList)

        messageList.layoutManager = LinearLayoutManager(
            context,
            LinearLayoutManager.VERTICAL,
            false
        ).apply {
            // New rows fill from the bottom, as in a chat transcript.
            stackFromEnd = true
            isSmoothScrollbarEnabled = true
        }

        messageList.adapter = signalMessageAdapter

        txtMessage.setOnEditorActionListener { v, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    val input = v.context
                        .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    // Hides the keyboard before sending; returning true marks the done action as
                    // handled.
                    input.hideSoftInputFromWindow(v.windowToken, 0)
                    viewModel.sendMessage(txtMessage.text.toString())
                    true
                }
                else -> false
            }
        }

        btnClose.setOnDebouncedClickListener { requireActivity().onBackPressed() }
        btnSend.setOnDebouncedClickListener {
            viewModel.sendMessage(txtMessage.text.toString())
            txtMessage.setText("")
        }
    }

    private val signalObserver = Observer<ChatMessage> {
        // Also stored in the view model, so the rebuild in onViewCreated restores it later.
        signalMessageAdapter.addMessage(it)
        viewModel.addMessage(it)

        messageList.run {
            smoothScrollToPosition(signalMessageAdapter.itemCount)
        }
    }

    override fun onBackPressed() {
        // Back navigation is routed through the view model to the meeting screen.
        viewModel.navigateToMeetingFragment()
    }
}
