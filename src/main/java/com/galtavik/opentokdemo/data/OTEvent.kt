/*
 * Pairs a Type with an optional id and an EVENT value.
 */
package com.galtavik.opentokdemo.data

data class OTEvent (var type: Type,
                    var id: String? = null,
                    var event: EVENT)
