/*
 * Sets up the app process at launch: it starts Koin dependency injection, plants a Timber debug
 * log tree, starts Stetho, then attaches OTManager to the process lifecycle.
 */
package com.galtavik.opentokdemo.core

import android.app.Application
import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import com.facebook.stetho.Stetho
import com.galtavik.opentokdemo.core.helper.OTManager
import org.koin.android.ext.android.inject
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import timber.log.Timber

/**
 * Base Application class
 */
class BaseApplication : Application() {
    private var context: Context? = null
    /**
     * Resolved lazily from Koin on first read, so it must not be touched before initKoin has run.
     */
    private val otManager: OTManager by inject()

    override fun onCreate() {
        super.onCreate()
        context = this
        // Koin must start first, because registerOTManager reads otManager, whose lazy injection
        // needs a running Koin context.
        initKoin()
        initTimber()
        initStetho()
        registerOTManager()
    }

    /**
     * Adds [OTManager] as an observer for the process Lifecycle.
     */
    private fun registerOTManager() {
        // Process-wide owner, so OTManager follows the whole app moving between foreground and
        // background, not single activities.
        val lifecycleOwner = ProcessLifecycleOwner.get()
        lifecycleOwner.lifecycle.addObserver(otManager)
    }

    /**
     * Initialize Koin.
     */
    private fun initKoin() {
        startKoin {
            androidContext(this@BaseApplication)
            modules(appModule)
        }
    }

    private fun initStetho() {
        Stetho.initializeWithDefaults(this)
    }

    private fun initTimber() {
        Timber.plant(Timber.DebugTree())
    }
}
