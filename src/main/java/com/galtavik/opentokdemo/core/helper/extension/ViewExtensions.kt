/*
 * Small view-layer helpers that screens call directly. None of them keeps shared state; the only
 * state is the last-click time that the debouncer captures for each view.
 */
package com.galtavik.opentokdemo.core.helper.extension

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.textfield.TextInputLayout

private const val DEBOUNCE_INTERVAL_MILLIS = 500L

/**
 * A click within DEBOUNCE_INTERVAL_MILLIS of the last one handled is ignored.
 */
fun View.setOnDebouncedClickListener(action: () -> Unit) {
    // Starting one interval in the past lets the first click through. elapsedRealtime is never
    // negative, so now minus -500 is at least 500.
    var lastClickTime = -DEBOUNCE_INTERVAL_MILLIS
    // lastClickTime lives in this closure, so each view gets its own timer, and setting a new
    // listener starts the timer over.
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        // Only handled clicks move lastClickTime. Clicks at 1000 and 1300 ms run once; a third at
        // 1600 runs again, because 1600 - 1000 = 600.
        if (now - lastClickTime >= DEBOUNCE_INTERVAL_MILLIS) {
            lastClickTime = now
            action()
        }
    }
}

fun Context.toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

/**
 * Shows the string resource as the error, or clears the error for null.
 */
fun TextInputLayout.setError(@StringRes messageId: Int?) {
    error = messageId?.let { context.getString(it) }
}

/**
 * The fragment shown by the primary navigation host.
 */
fun FragmentManager.getCurrentNavigationFragment(): Fragment? =
    primaryNavigationFragment?.childFragmentManager?.primaryNavigationFragment

fun hideKeyboard(activity: Activity) {
    // When nothing has focus, a new View attached to no window is used instead.
    val view = activity.currentFocus ?: View(activity)
    val inputMethodManager =
        activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
}
