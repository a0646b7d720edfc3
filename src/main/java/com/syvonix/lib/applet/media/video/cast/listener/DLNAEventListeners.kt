/*
 * Callback types for cast actions and for device discovery. An action reports a typed result (a
 * String, a Long, or nothing for Void) through onSuccess, or a message through onFailed. The
 * registry listener follows devices as they appear, change and leave.
 */
package com.syvonix.lib.applet.media.video.cast.listener

import com.syvonix.lib.applet.media.video.cast.bean.CastMediaDevice

/**
 * The answer to one cast action.
 */
interface DLNAEventListener<T> {
    fun onSuccess(result: T?)

    fun onFailed(errMsg: String?)
}

interface DLNACastEventListener : DLNAEventListener<String>

interface DLNAPauseEventListener : DLNAEventListener<Void>

interface DLNAPlayEventListener : DLNAEventListener<Void>

interface DLNAStopEventListener : DLNAEventListener<Void>

interface DLNASeekToEventListener : DLNAEventListener<Long>

interface OnCastMediaDeviceRegistryListener {
    fun onDeviceAdded(device: CastMediaDevice)

    fun onDeviceRemoved(device: CastMediaDevice)

    fun onDeviceUpdated(device: CastMediaDevice)
}
