/*
 * Adapts TextWatcher to one Kotlin lambda. onTextChanged(listener) stores the lambda, and the
 * framework's onTextChanged callback passes its four arguments to whichever lambda was stored
 * last.
 */
package com.galtavik.opentokdemo.core.helper.extension

import android.text.Editable
import android.text.TextWatcher

/**
 * A TextWatcher that passes text changes on to the lambda given to onTextChanged.
 */
class KotlinTextWatcher : TextWatcher {
    private var textChangedListener: ((CharSequence?, Int, Int, Int) -> Unit)? = null

    fun onTextChanged(listener: (s: CharSequence?, start: Int, before: Int, count: Int) -> Unit) {
        textChangedListener = listener
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Text changes made before any listener is set are dropped.
        textChangedListener?.invoke(s, start, before, count)
    }

    /**
     * Only the during-change callback reaches the lambda; the before and after callbacks do
     * nothing.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun afterTextChanged(s: Editable?) = Unit
}
