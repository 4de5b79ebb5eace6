/*
 * Stand-in for the OpenTok accelerator core's MediaType (not served here): the kinds of media a
 * stream carries.
 */
package com.opentok.accelerator.core.utils;

public enum MediaType {
    AUDIO, VIDEO
}
