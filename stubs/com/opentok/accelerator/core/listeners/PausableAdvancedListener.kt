/*
 * Stand-in for the OpenTok accelerator core's PausableAdvancedListener (not served here): passes
 * every call on to the listener it wraps.
 */
package com.opentok.accelerator.core.listeners

class PausableAdvancedListener<Wrapper>(listener: AdvancedListener<Wrapper>) : AdvancedListener<Wrapper> by listener
