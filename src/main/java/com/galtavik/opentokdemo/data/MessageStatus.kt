/*
 * These two are the only states a ChatMessage's messageStatus can hold.
 */
package com.galtavik.opentokdemo.data

/**
 * Whether a chat message was sent by this user or received from another.
 */
enum class MessageStatus {
    SENT, RECEIVED
}
