/*
 * Holds a participant's Type, optional id, StreamStatus and container Size, all reassignable.
 */
package com.galtavik.opentokdemo.data

import android.util.Size

import com.opentok.accelerator.core.utils.StreamStatus

data class Participant (var type: Type,
                        var id: String? = null,
                        var status: StreamStatus,
                        var container: Size )
