/*
 * Hands its content to one reader only, which suits LiveData that replays its last value.
 */
package com.galtavik.opentokdemo.core.helper.extension

/**
 * Wraps a value that is to be handled once, such as a new preview handed to a screen.
 */
class Event<out T>(private val content: T) {
    /**
     * Turns true on the first read and never goes back, so at most one reader gets the content.
     */
    private var hasBeenHandled = false

    /**
     * The content on the first read, null on every read after it.
     */
    val contentIfNotHandled: T?
        get() = if (hasBeenHandled) {
            null
        } else {
            hasBeenHandled = true
            content
        }
}
