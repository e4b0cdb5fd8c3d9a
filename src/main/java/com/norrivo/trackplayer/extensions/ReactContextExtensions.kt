/*
 * Emits a player event to JavaScript under the event's name, with its data converted to a bridge
 * map.
 */
package com.norrivo.trackplayer.extensions

import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.norrivo.trackplayer.models.TrackPlayerEvent

/** Sends the event to JavaScript's device event emitter. */
fun ReactContext.emitEvent(event: TrackPlayerEvent) {
  getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(event.name, event.toWritableMap())
}
