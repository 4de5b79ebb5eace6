/*
 * Builds the navigation actions that leave the intro screen. The join-meeting action carries
 * userName and roomName as Bundle strings. The About and FAQ web page actions carry no arguments.
 * The private constructor leaves the companion factories as the only way to obtain these
 * directions.
 */
package com.galtavik.opentokdemo.presentation.screen.intro

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.galtavik.opentokdemo.R

class IntroFragmentDirections private constructor() {
    /**
     * Being a data class, two instances with the same names are equal.
     */
    private data class ActionIntroFragmentToJoinMeetingFragment(val userName: String, val roomName: String) : NavDirections {
        override fun getActionId() = R.id.action_introFragment_to_joinMeetingFragment

        override fun getArguments(): Bundle {
            val result = Bundle()
                // These keys must match the argument names the join-meeting destination reads.
                result.putString("userName", this.userName)
                result.putString("roomName", this.roomName)
            return result
        }
    }

    companion object {
        fun actionIntroFragmentToJoinMeetingFragment(userName: String, roomName: String): NavDirections = ActionIntroFragmentToJoinMeetingFragment(userName, roomName)

        fun actionIntroFragmentToAboutVonageWebPage(): NavDirections = ActionOnlyNavDirections(R.id.action_introFragment_to_aboutVonageWebPage)

        fun actionIntroFragmentToGaltavikFaqWebPage(): NavDirections = ActionOnlyNavDirections(R.id.action_introFragment_to_galtavikFaqWebPage)
    }
}
