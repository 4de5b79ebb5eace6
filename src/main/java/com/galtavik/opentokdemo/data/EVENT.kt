/*
 * The values are only names; what each one triggers is decided where it is received.
 */
package com.galtavik.opentokdemo.data

/**
 * Session events handed from OTManager to the meeting screen.
 */
enum class EVENT {
    REMOVE_USER, REMOVE_SCREEN_SHARE, VIDEO_ON, VIDEO_OFF, RECONNECTING, QUALITY_DEGRADE,
    QUALITY_RESTORED, CLEAN_UP
}
