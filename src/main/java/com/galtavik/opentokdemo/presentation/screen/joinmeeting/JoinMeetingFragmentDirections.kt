/*
 * Builds the navigation requests that leave the join-meeting screen. The FAQ page and avatar
 * picker carry only an action id. The meeting destination packs five values into a Bundle under
 * fixed string keys, and those keys must match what MeetingFragmentArgs.fromBundle reads, or the
 * meeting screen throws on arrival.
 */
package com.galtavik.opentokdemo.presentation.screen.joinmeeting

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galtavik.opentokdemo.R

class JoinMeetingFragmentDirections private constructor() {
    private data class ActionJoinMeetingFragmentToMeetingFragment(
            val userName: String,
            val roomName: String,
            val audio: Boolean,
            val video: Int,
            val sourceFragment: String
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_joinMeetingFragment_to_meetingFragment

        /**
         * A fresh Bundle is built on every call, with audio stored as a Boolean and video as an
         * Int, because those are the types fromBundle reads back.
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
        fun actionJoinMeetingFragmentToGaltavikFaqWebPage(): NavDirections = ActionOnlyNavDirections(R.id.action_joinMeetingFragment_to_galtavikFaqWebPage)

        fun actionJoinMeetingFragmentToMeetingFragment(
                userName: String,
                roomName: String,
                audio: Boolean,
                video: Int,
                sourceFragment: String
        ): NavDirections = ActionJoinMeetingFragmentToMeetingFragment(userName, roomName, audio, video, sourceFragment)

        fun actionJoinMeetingFragmentToPickMyAvatarFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_joinMeetingFragment_to_pickMyAvatarFragment)
    }
}
