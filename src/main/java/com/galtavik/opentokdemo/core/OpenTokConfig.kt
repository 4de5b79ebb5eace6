/*
 * Holds the OpenTok API key and token as compile-time constants.
 */
package com.galtavik.opentokdemo.core

object OpenTokConfig {
    const val API_KEY = "YOUR_API_KEY"
    const val TOKEN = "YOUR_TOKEN"
}
