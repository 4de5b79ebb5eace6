/*
 * Hosts the activity_nav_host navigation graph and hands its NavController to a NavManager taken
 * from Koin. onCreate hides the keyboard on each destination change, and back presses reach the
 * current fragment first.
 */
package com.galtavik.opentokdemo.presentation

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.findNavController

import com.galtavik.opentokdemo.R
import com.galtavik.opentokdemo.core.helper.extension.getCurrentNavigationFragment
import com.galtavik.opentokdemo.core.helper.extension.hideKeyboard
import com.galtavik.opentokdemo.presentation.util.BackPressHandler
import com.galtavik.opentokdemo.presentation.util.NavManager

import kotlin.LazyThreadSafetyMode

import org.koin.android.ext.android.getKoin

class NavHostActivity : AppCompatActivity(R.layout.activity_nav_host) {

    /**
     * Read only from onCreate here, so an unsynchronized lazy is enough.
     */
    private val navManager by lazy(LazyThreadSafetyMode.NONE) {
        getKoin().get<NavManager>()
    }

    /**
     * Resolved on every access; the !! throws if navHostFragment is absent.
     */
    private val navController
        get() = (supportFragmentManager.findFragmentById(R.id.navHostFragment)!!).findNavController()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        navManager.init(navController)
        navController.addOnDestinationChangedListener { _, _, _ ->
            hideKeyboard(this)
        }
    }

    override fun onBackPressed() {
        val fragment = supportFragmentManager.getCurrentNavigationFragment()
        (fragment as? BackPressHandler)?.onBackPressed()
        // Runs after the fragment's handler, so that handler cannot cancel the default back
        // navigation.
        super.onBackPressed()
    }
}
