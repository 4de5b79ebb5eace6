/*
 * Carries the join screen's two navigation arguments in a Bundle. toBundle writes userName and
 * roomName under keys of the same names, and fromBundle reads them back and requires both to be
 * present and non-null. The fragment's navArgs() reads its arguments through fromBundle on first
 * access, so a navigation that leaves out either key fails there.
 */
package com.galtavik.opentokdemo.presentation.screen.joinmeeting

import android.os.Bundle
import androidx.navigation.NavArgs

data class JoinMeetingFragmentArgs(
    val userName: String,
    val roomName: String
) : NavArgs {
    /**
     * Writes the same keys fromBundle reads, and the ones IntroFragmentDirections writes.
     */
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("userName", this.userName)
        result.putString("roomName", this.roomName)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): JoinMeetingFragmentArgs {
            bundle.classLoader = JoinMeetingFragmentArgs::class.java.classLoader
            val __userName : String?
            if (bundle.containsKey("userName")) {
                // Bundle.getString returns null both for a null value and for a value of another
                // type, so a non-string userName also ends in the null error.
                __userName = bundle.getString("userName")
                if (__userName == null) {
                    throw IllegalArgumentException("Argument \"userName\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"userName\" is missing and does not have an android:defaultValue")
            }
            val __roomName : String?
            if (bundle.containsKey("roomName")) {
                // roomName goes through the same two checks as userName.
                __roomName = bundle.getString("roomName")
                if (__roomName == null) {
                    throw IllegalArgumentException("Argument \"roomName\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"roomName\" is missing and does not have an android:defaultValue")
            }
            // Reached only when both values are non-null, which lets them pass as the
            // constructor's non-null Strings.
            return JoinMeetingFragmentArgs(__userName, __roomName)
        }
    }
}
