/*
 * Holds a NavController that must be given through init before any navigate or popBackStack call.
 * Each call first checks for the controller, throws IllegalStateException if it is absent, and
 * otherwise forwards to it.
 */
package com.galtavik.opentokdemo.presentation.util

import androidx.navigation.NavController
import androidx.navigation.NavDirections

class NavManager {
    private var navController: NavController? = null

    fun init(navController: NavController) {
        this.navController = navController
    }

    fun navigate(navDirections: NavDirections) {
        checkInit()
        navController?.navigate(navDirections)
    }

    fun popBackStack() {
        checkInit()
        navController?.popBackStack()
    }

    /**
     * Pops back to destinationId, and when inclusive is true it removes that destination as well.
     */
    fun popBackStack(destinationId: Int, inclusive: Boolean) {
        checkInit()
        navController?.popBackStack(destinationId, inclusive)
    }

    private fun checkInit() {
        if (navController == null) {
            throw IllegalStateException("Class is not Initialized. Use init method before calling navigate")
        }
    }
}
