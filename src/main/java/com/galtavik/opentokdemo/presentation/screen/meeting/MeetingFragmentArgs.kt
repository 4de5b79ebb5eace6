/*
 * Carries the five values the meeting screen needs and converts them to and from a Bundle, using
 * the same keys and types the directions classes write. fromBundle fails fast with
 * IllegalArgumentException when any key is absent or a String value is null. Boolean and Int
 * values get no null check because the Bundle returns primitives for them.
 */
package com.galtavik.opentokdemo.presentation.screen.meeting

import android.os.Bundle
import androidx.navigation.NavArgs

data class MeetingFragmentArgs(
    val userName: String,
    val roomName: String,
    val audio: Boolean,
    val video: Int,
    val sourceFragment: String
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("userName", this.userName)
        result.putString("roomName", this.roomName)
        result.putBoolean("audio", this.audio)
        result.putInt("video", this.video)
        result.putString("sourceFragment", this.sourceFragment)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): MeetingFragmentArgs {
            bundle.classLoader = MeetingFragmentArgs::class.java.classLoader
            val __userName : String?
            if (bundle.containsKey("userName")) {
                __userName = bundle.getString("userName")
                if (__userName == null) {
                    throw IllegalArgumentException("Argument \"userName\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"userName\" is missing and does not have an android:defaultValue")
            }
            val __roomName : String?
            if (bundle.containsKey("roomName")) {
                __roomName = bundle.getString("roomName")
                if (__roomName == null) {
                    throw IllegalArgumentException("Argument \"roomName\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"roomName\" is missing and does not have an android:defaultValue")
            }
            val __audio : Boolean
            // containsKey is checked first because getBoolean returns false for an absent key,
            // which would otherwise look like a real false.
            if (bundle.containsKey("audio")) {
                __audio = bundle.getBoolean("audio")
            } else {
                throw IllegalArgumentException("Required argument \"audio\" is missing and does not have an android:defaultValue")
            }
            val __video : Int
            if (bundle.containsKey("video")) {
                // The same reasoning applies here: getInt yields 0 for an absent key.
                __video = bundle.getInt("video")
            } else {
                throw IllegalArgumentException("Required argument \"video\" is missing and does not have an android:defaultValue")
            }
            val __sourceFragment : String?
            if (bundle.containsKey("sourceFragment")) {
                __sourceFragment = bundle.getString("sourceFragment")
                if (__sourceFragment == null) {
                    throw IllegalArgumentException("Argument \"sourceFragment\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"sourceFragment\" is missing and does not have an android:defaultValue")
            }
            // The checks run in field order, so when several values are wrong, only the first one,
            // starting from userName, is reported.
            return MeetingFragmentArgs(__userName, __roomName, __audio, __video, __sourceFragment)
        }
    }
}
