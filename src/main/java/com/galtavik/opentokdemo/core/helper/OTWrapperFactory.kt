/*
 * Builds an OTWrapper for a given session, bound to the Context supplied when the factory is
 * constructed.
 */
package com.galtavik.opentokdemo.core.helper

import android.content.Context
import com.opentok.accelerator.core.utils.OTConfig
import com.opentok.accelerator.core.wrapper.OTWrapper

class OTWrapperFactory(private val context: Context) {

    fun create(sessionId: String, token: String, apiKey: String): OTWrapper {

        // Each call builds a fresh config and wrapper, and nothing is cached between sessions.
        val config = OTConfig(apiKey, sessionId, token, "android-opentok-demo", false, true)

        return OTWrapper(
            context,
            config
        )
    }

}
