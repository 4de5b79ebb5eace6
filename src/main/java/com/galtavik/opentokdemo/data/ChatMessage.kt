package com.galtavik.opentokdemo.data

/**
 * A chat message as received through the session; messageId tells equal texts apart.
 */
data class ChatMessage(
    val senderId: String,
    val messageId: String,
    val senderAlias: String,
    val messageStatus: MessageStatus,
    val text: String,
    val timestamp: Long
)
