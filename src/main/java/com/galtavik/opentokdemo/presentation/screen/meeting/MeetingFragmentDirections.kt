/*
 * Builds the navigation requests that leave the meeting screen. One goes to a web page with no
 * arguments. The other goes to the signal screen and carries the same five values, under the same
 * keys and types, that MeetingFragmentArgs reads.
 */
package com.galtavik.opentokdemo.presentation.screen.meeting

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galtavik.opentokdemo.R

class MeetingFragmentDirections private constructor() {
    private data class ActionMeetingFragmentToSignalFragment(
        val userName: String,
        val roomName: String,
        val audio: Boolean,
        val video: Int,
        val sourceFragment: String
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_meetingFragment_to_signalFragment

        /**
         * The Bundle is rebuilt on each call from the data class fields, so navigating with the
         * same directions object twice sends identical arguments.
         */
        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putString("userName", this.userName)
            result.putString("roomName", this.roomName)
            result.putBoolean("audio", this.audio)
            result.putInt("video", this.video)
            result.putString("sourceFragment", this.sourceFragment)
            return result
        }
    }

    companion object {
        fun actionMeetingFragmentToSignalFragment(
            userName: String,
            roomName: String,
            audio: Boolean,
            video: Int,
            sourceFragment: String
        ): NavDirections = ActionMeetingFragmentToSignalFragment(userName, roomName, audio, video, sourceFragment)

        fun actionMeetingFragmentToAboutVonageWebPage(): NavDirections = ActionOnlyNavDirections(R.id.action_meetingFragment_to_aboutVonageWebPage)
    }
}
