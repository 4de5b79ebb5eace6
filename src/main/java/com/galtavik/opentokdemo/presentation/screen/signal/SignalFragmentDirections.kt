/*
 * Builds the navigation action from the signal screen to the meeting screen: the companion factory
 * wraps five values in a private data class, which gives the action id and packs the values into a
 * Bundle.
 */
package com.galtavik.opentokdemo.presentation.screen.signal

import android.os.Bundle
import androidx.navigation.NavDirections
import com.galtavik.opentokdemo.R

class SignalFragmentDirections private constructor() {
  private data class ActionSignalFragmentToMeetingFragment(
    val userName: String,
    val roomName: String,
    val audio: Boolean,
    val video: Int,
    val sourceFragment: String
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_signalFragment_to_meetingFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      // These keys are plain strings, so the meeting destination must read the same names and
      // types.
      result.putString("userName", this.userName)
      result.putString("roomName", this.roomName)
      result.putBoolean("audio", this.audio)
      result.putInt("video", this.video)
      result.putString("sourceFragment", this.sourceFragment)
      return result
    }
  }

  companion object {
    fun actionSignalFragmentToMeetingFragment(
      userName: String,
      roomName: String,
      audio: Boolean,
      video: Int,
      sourceFragment: String
    ): NavDirections = ActionSignalFragmentToMeetingFragment(userName, roomName, audio, video, sourceFragment)
  }
}
