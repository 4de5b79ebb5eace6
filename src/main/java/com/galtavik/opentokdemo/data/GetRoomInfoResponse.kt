package com.galtavik.opentokdemo.data

/**
 * The room service's credentials for joining a room's session.
 */
data class GetRoomInfoResponse(val apiKey: String, val sessionId: String, val token: String)
