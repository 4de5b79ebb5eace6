/*
 * Tells the grid's list differ when two Participant objects are the same tile and when that tile
 * needs rebinding. Identity is type plus id, so items of different types with equal ids stay
 * separate, and contents are compared with equals.
 */
package com.galtavik.opentokdemo.presentation.screen.meeting

import androidx.recyclerview.widget.DiffUtil
import com.galtavik.opentokdemo.data.Participant

/**
 * A participant is the same item while its type and id stay.
 */
class ParticipantDiffCallback : DiffUtil.ItemCallback<Participant>() {
    override fun areItemsTheSame(oldItem: Participant, newItem: Participant) =
        oldItem.type == newItem.type && oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: Participant, newItem: Participant) = oldItem == newItem
}
