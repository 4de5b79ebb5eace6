/*
 * Stand-in for the OpenTok accelerator core's PausableBasicListener (not served here): passes
 * every call on to the listener it wraps.
 */
package com.opentok.accelerator.core.listeners

class PausableBasicListener<Wrapper>(listener: BasicListener<Wrapper>) : BasicListener<Wrapper> by listener
