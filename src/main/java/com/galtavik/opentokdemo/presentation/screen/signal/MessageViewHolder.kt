/*
 * Base holder for chat message rows; bind does nothing here, so subclasses override it.
 */
package com.galtavik.opentokdemo.presentation.screen.signal

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.galtavik.opentokdemo.data.ChatMessage

open class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
  open fun bind(message: ChatMessage) {}
}
