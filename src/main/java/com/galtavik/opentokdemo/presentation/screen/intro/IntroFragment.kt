/*
 * Drives the intro screen's join form. The room name field is prefilled from the view model's
 * haikunate(). A debounced join click opens a terms dialog, and only its accept button calls
 * joinMeeting with the current room and user names. The view model's form-error and loading
 * LiveData feed two observable properties. Those properties show or clear the user-name error and
 * lock or unlock the inputs. Focusing or editing the user name clears the error. Both properties
 * call requireView(), so they must only be assigned while the fragment's view exists.
 */
package com.galtavik.opentokdemo.presentation.screen.intro

import android.app.AlertDialog
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.galtavik.opentokdemo.R
import com.galtavik.opentokdemo.core.helper.extension.KotlinTextWatcher
import com.galtavik.opentokdemo.core.helper.extension.observe
import com.galtavik.opentokdemo.core.helper.extension.setError
import com.galtavik.opentokdemo.core.helper.extension.setOnDebouncedClickListener
import kotlin.properties.Delegates
import kotlinx.android.synthetic.main.dialog_terms_conditions_layout.view.*
import kotlinx.android.synthetic.main.fragment_intro.view.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class IntroFragment : Fragment(R.layout.fragment_intro) {

    private val viewModel: IntroViewModel by viewModel()

    /**
     * Delegates.observable runs this callback on every assignment, even when the value is
     * unchanged. The initial false never runs it, so the field starts without an error.
     */
    private var showError: Boolean by Delegates.observable(false) { _, _, hasError ->
        if (hasError) {
            requireView().userNameTextInputLayout.setError(R.string.user_name_is_required)
        } else {
            requireView().userNameTextInputLayout.setError(null)
        }
    }

    /**
     * While true, the progress bar shows and all five inputs are disabled, so nothing else can be
     * triggered until the view model reports loading is false.
     */
    private var showLoading: Boolean by Delegates.observable(false) { _, _, isLoading ->
        if (isLoading) {
            requireView().progressBar.show()
            requireView().roomNameEditText.isEnabled = false
            requireView().userNameEditText.isEnabled = false
            requireView().joinMeetingButton.isEnabled = false
            requireView().readOurFaqButton.isEnabled = false
            requireView().aboutVonageButton.isEnabled = false
        } else {
            requireView().progressBar.hide()
            requireView().roomNameEditText.isEnabled = true
            requireView().userNameEditText.isEnabled = true
            requireView().joinMeetingButton.isEnabled = true
            requireView().readOurFaqButton.isEnabled = true
            requireView().aboutVonageButton.isEnabled = true
        }
    }

    /**
     * Each observer only forwards the LiveData value into a property, and the property's delegate
     * does the view work.
     */
    private val formErrorObserver = Observer<Boolean> { showError = it }
    private val loadingObserver = Observer<Boolean> { showLoading = it }

    /**
     * The dialog is the only path to joinMeeting. The field texts are read when accept is tapped,
     * not when the join button was clicked.
     */
    private fun showTermsAndConditions() {
        val inflater = layoutInflater
        val alertLayout: View =
            inflater.inflate(R.layout.dialog_terms_conditions_layout, null)

        val customDialog = AlertDialog.Builder(context)
            .setView(alertLayout)
            .show()

        val linkTextView = alertLayout.findViewById<TextView>(R.id.termsandconditionText)
        // LinkMovementMethod makes any links in the terms text respond to taps.
        linkTextView.movementMethod = LinkMovementMethod.getInstance()

        val acceptButton: Button = alertLayout.btAcceptDialog
        acceptButton.setOnClickListener {
            customDialog.dismiss()
            viewModel.joinMeeting(
                requireView().roomNameEditText.text.toString(),
                requireView().userNameEditText.text.toString()
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        observe(viewModel.formErrorLiveData, formErrorObserver)
        observe(viewModel.loadingLiveData, loadingObserver)

        // A debounced listener keeps rapid taps from stacking several terms dialogs.
        requireView().joinMeetingButton.setOnDebouncedClickListener {
            showTermsAndConditions()
        }

        requireView().roomNameEditText.setText(viewModel.haikunate())
        // Gaining focus clears the error, but losing focus leaves it as it is.
        requireView().userNameEditText.setOnFocusChangeListener { _, hasFocus: Boolean ->
            if (hasFocus) {
                showError = false
            }
        }
        val watcher = KotlinTextWatcher()
        // Any text change clears the error until the view model emits another one.
        watcher.onTextChanged { _, _, _, _ ->
            showError = false
        }
        requireView().userNameEditText.addTextChangedListener(watcher)

        requireView().aboutVonageButton.setOnDebouncedClickListener {
            viewModel.navigateToVonage()
        }

        requireView().readOurFaqButton.setOnDebouncedClickListener {
            viewModel.navigateToGaltavikFaq()
        }
    }
}
