/*
 * Carries the chat screen's navigation arguments. toBundle writes each property under a key equal
 * to its name, and fromBundle reads the same keys back, so fromBundle(args.toBundle()) yields an
 * equal instance. Every argument is required and none has a default.
 */
package com.galtavik.opentokdemo.presentation.screen.signal

import android.os.Bundle

import androidx.navigation.NavArgs

import kotlin.jvm.JvmStatic

data class SignalFragmentArgs(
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
    fun fromBundle(bundle: Bundle): SignalFragmentArgs {
      // Sets the class loader the bundle uses when unpacking its contents.
      bundle.classLoader = SignalFragmentArgs::class.java.classLoader
      val __userName : String?
      if (bundle.containsKey("userName")) {
        __userName = bundle.getString("userName")
        // A key that is present but holds null is rejected because userName is non-null here; the
        // same check follows for roomName and sourceFragment.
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
      // Boolean and Int values cannot be null, so only presence is checked; for example, a bundle
      // lacking "video" throws even if every other key is set.
      if (bundle.containsKey("audio")) {
        __audio = bundle.getBoolean("audio")
      } else {
        throw IllegalArgumentException("Required argument \"audio\" is missing and does not have an android:defaultValue")
      }
      val __video : Int
      if (bundle.containsKey("video")) {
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
      // Reached only when all five keys were found, and the values are passed in the constructor's
      // parameter order.
      return SignalFragmentArgs(__userName, __roomName, __audio, __video, __sourceFragment)
    }
  }
}
