/*
 * Declares a single back-press callback for implementers to handle.
 */
package com.galtavik.opentokdemo.presentation.util

interface BackPressHandler {
    fun onBackPressed()
}
