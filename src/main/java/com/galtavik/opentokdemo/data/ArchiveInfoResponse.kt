package com.galtavik.opentokdemo.data

/**
 * The room service's answer to an archive operation; nothing in it is read.
 */
class ArchiveInfoResponse
