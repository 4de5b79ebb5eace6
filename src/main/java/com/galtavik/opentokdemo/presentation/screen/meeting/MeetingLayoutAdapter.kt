/*
 * Drives a RecyclerView grid of meeting participants. submitList hands a list to AsyncListDiffer,
 * and onBindViewHolder passes each entry of the differ's currentList to
 * ParticipantViewHolder.bind. bind sizes the cell and either moves the participant's video view
 * into it or shows the audio-only placeholder. Tapping a remote participant's cell toggles a
 * controls overlay.
 */
package com.galtavik.opentokdemo.presentation.screen.meeting

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TableRow

import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.RecyclerView

import com.opentok.accelerator.core.utils.MediaType
import com.galtavik.opentokdemo.R
import com.galtavik.opentokdemo.data.Participant
import com.galtavik.opentokdemo.data.Type

import kotlinx.android.extensions.LayoutContainer

class MeetingLayoutAdapter(listener: ParticipantAdapterListener) : RecyclerView.Adapter<MeetingLayoutAdapter.ParticipantViewHolder>() {
    /**
     * Declared before mDiffer because properties initialize in declaration order; in the other
     * order the differ would receive a null callback.
     */
    private val diffCallback = ParticipantDiffCallback()
    private val mDiffer: AsyncListDiffer<Participant> = AsyncListDiffer(this, diffCallback)
    private var mListener : ParticipantAdapterListener = listener

    interface ParticipantAdapterListener {
        fun mediaControlChanged(remoteId: String)
    }

    override fun getItemViewType(position: Int): Int {
        return 1
    }

    override fun getItemCount(): Int {
        return mDiffer.currentList.size
    }

    /**
     * The diff runs off the main thread, so getItemCount and onBindViewHolder keep seeing the
     * previous list until the differ publishes the new one.
     */
    fun submitList(list: List<Participant?>?) {
        mDiffer.submitList(list)
    }

    class ParticipantViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), LayoutContainer {
        var id: String? = null
        var type: Type? = null
        var listener: ParticipantAdapterListener? = null
        private var container: RelativeLayout = itemView.findViewById(R.id.itemView)
        private var controls: RelativeLayout = itemView.findViewById(R.id.remoteControls)
        private var audioOnlyView: RelativeLayout = itemView.findViewById(R.id.audioOnlyView)
        private var videoView: View? = null

        override val containerView: View
            get() = itemView

        init {
            // Tapping a remote participant toggles its controls overlay
            itemView.setOnClickListener {
                if (type == Type.REMOTE) {
                    // Removing and re-adding the overlay makes it the last child, so it draws
                    // above a video view added in bind; when hiding, it stays detached.
                    container.removeView(controls)
                    if (controls.visibility == View.GONE) {
                        controls.visibility = View.VISIBLE
                        container.addView(controls)
                    } else {
                        controls.visibility = View.GONE
                    }
                }
            }
        }

        fun bind(participant: Participant) {
            id = participant.id
            type = participant.type
            val containerLayoutParams = TableRow.LayoutParams(participant.container.width, participant.container.height)
            container.layoutParams = containerLayoutParams
            // Video is shown when the participant has video and, for a remote participant, only
            // when that video is also subscribed; otherwise the cell falls back to audio-only.
            if (participant.status.has(MediaType.VIDEO)
                && (participant.type != Type.REMOTE || participant.status.subscribedTo(MediaType.VIDEO))
            ) {
                audioOnlyView.visibility = View.GONE
                if (participant.status.view != null) {
                    // A recycled cell still holds the previous participant's video view.
                    videoView?.let { container.removeView(it) }
                    videoView = participant.status.view
                    val parentView = participant.status.view.parent
                    // A View can have only one parent and addView throws if it already has one, so
                    // the view is first detached from wherever it was shown before.
                    if (parentView is ViewGroup) {
                        parentView.removeView(participant.status.view)
                    }
                    container.addView(participant.status.view)
                }
            } else {
                // Drops the video view and the controls overlay, leaving the placeholder as the
                // only child.
                container.removeAllViews()
                audioOnlyView.visibility = View.VISIBLE
                container.addView(audioOnlyView, containerLayoutParams)
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParticipantViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.meeting_grid_item, parent, false)
        return ParticipantViewHolder(view)
    }

    override fun onBindViewHolder(holder: ParticipantViewHolder, position: Int) {
        val item = mDiffer.currentList[position]
        holder.bind(item)
    }
}
