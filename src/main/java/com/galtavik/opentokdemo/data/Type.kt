/*
 * Two-value enum separating REMOTE from LOCAL for OTEvent and Participant.
 */
package com.galtavik.opentokdemo.data

enum class Type {
    REMOTE, LOCAL
}
