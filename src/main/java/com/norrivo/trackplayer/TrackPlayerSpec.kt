/*
 * Declares the JavaScript-facing surface of the player module as abstract methods: setup,
 * transport, queue editing, queries, configuration, sleep timer, preloading and teardown. A
 * subclass supplies the bodies. Numbers arrive as Double because JavaScript numbers are doubles,
 * and structured arguments arrive as ReadableMap or ReadableArray.
 */
package com.norrivo.trackplayer

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

/** The methods that JavaScript calls on the "TrackPlayer" module. */
abstract class TrackPlayerSpec(
  context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context) {
  abstract fun setupPlayer(map: ReadableMap)
  abstract fun play()
  abstract fun seekToLiveEdge()
  abstract fun pause()
  abstract fun stop()
  abstract fun seekTo(position: Double)
  abstract fun seekBy(offset: Double)
  abstract fun skipToNext()
  abstract fun skipToPrevious()
  /**
   * Indexes are Double as well, so a whole number such as 2.0 names the third item.
   */
  abstract fun skipToIndex(index: Double)
  abstract fun retry()
  abstract fun clearCache()
  abstract fun setPlaybackSpeed(speed: Double)
  abstract fun setVolume(volume: Double)
  abstract fun setMediaItem(map: ReadableMap)
  abstract fun setMediaItems(data: ReadableArray, startIndex: Double)
  abstract fun addMediaItem(map: ReadableMap)
  abstract fun addMediaItems(data: ReadableArray)
  abstract fun insertMediaItem(index: Double, map: ReadableMap)
  abstract fun insertMediaItems(index: Double, data: ReadableArray)
  abstract fun removeMediaItem(index: Double)
  abstract fun removeMediaItems(fromIndex: Double, toIndex: Double)
  abstract fun clear()
  abstract fun replaceMediaItem(index: Double, map: ReadableMap)
  abstract fun moveMediaItem(fromIndex: Double, toIndex: Double)
  abstract fun updateMetadata(index: Double, metadata: ReadableMap)
  abstract fun getPlaybackState(): String
  abstract fun isPlaying(): Boolean
  abstract fun getProgress(): WritableMap
  abstract fun getPlaybackSpeed(): Double
  abstract fun getVolume(): Double
  /**
   * Nullable returns let a query report that there is no active item or no running timer.
   */
  abstract fun getActiveMediaItem(): WritableMap?
  abstract fun getActiveMediaItemIndex(): Double?
  abstract fun getQueue(): WritableArray
  abstract fun getRepeatMode(): String
  abstract fun isShuffleEnabled(): Boolean
  abstract fun setCommands(commands: ReadableMap)
  abstract fun setRepeatMode(mode: String)
  abstract fun setShuffleEnabled(enabled: Boolean)
  abstract fun setBrowseTree(categories: ReadableArray)
  abstract fun updateProgressSyncHeaders(headers: ReadableMap)
  abstract fun sleepAfterTime(seconds: Double, fadeOutSeconds: Double)
  abstract fun sleepAfterMediaItemAtIndex(index: Double)
  abstract fun getSleepTimer(): WritableMap?
  abstract fun cancelSleepTimer()
  abstract fun preload(item: ReadableMap, duration: Double)
  abstract fun cancelPreload(item: ReadableMap)
  abstract fun destroy()
  /**
   * React Native's NativeEventEmitter calls addListener and removeListeners on the module it
   * wraps, so both must exist.
   */
  abstract fun addListener(eventType: String)
  abstract fun removeListeners(count: Double)
}
