/*
 * Models each event sent to JavaScript as a subclass that fixes the event name in its constructor
 * and builds the body map on demand. A sender reads name and calls toWritableMap to get the
 * payload. Because the class is sealed, every event kind is one of the subclasses here.
 */
package com.norrivo.trackplayer.models

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

/** An event that reaches JavaScript as a device event: its name and its body. */
sealed class TrackPlayerEvent(
  val name: String,
) {
  /**
   * Builds a new map on every call, so one event object can be emitted more than once.
   */
  abstract fun toWritableMap(): WritableMap
}

/**
 * Carries no data, so its body is an empty map.
 */
class QueueChangedEvent : TrackPlayerEvent("queueChanged") {
  override fun toWritableMap(): WritableMap = Arguments.createMap()
}

data class IsPlayingChangedEvent(
  val isPlaying: Boolean,
) : TrackPlayerEvent("isPlayingChanged") {
  override fun toWritableMap(): WritableMap = Arguments.createMap().apply { putBoolean("isPlaying", isPlaying) }
}

data class PlaybackStateChangedEvent(
  val state: String,
) : TrackPlayerEvent("playbackStateChanged") {
  override fun toWritableMap(): WritableMap = Arguments.createMap().apply { putString("state", state) }
}

data class MediaItemTransitionEvent(
  val mediaItem: WritableMap?,
  val index: Int,
) : TrackPlayerEvent("mediaItemTransition") {
  /**
   * A null mediaItem is put under its key as a null value rather than left out.
   */
  override fun toWritableMap(): WritableMap =
    Arguments.createMap().apply {
      putMap("mediaItem", mediaItem)
      putInt("index", index)
    }
}

data class MediaMetadataChangedEvent(
  val title: String?,
  val artist: String?,
  val albumTitle: String?,
  val artworkUri: String?,
  val genre: String?,
) : TrackPlayerEvent("mediaMetadataChanged") {
  /**
   * Every key is always written, and absent fields go out as nulls.
   */
  override fun toWritableMap(): WritableMap =
    Arguments.createMap().apply {
      putString("title", title)
      putString("artist", artist)
      putString("albumTitle", albumTitle)
      putString("artworkUri", artworkUri)
      putString("genre", genre)
    }
}

data class PlaybackErrorEvent(
  val code: String,
  val message: String,
) : TrackPlayerEvent("playbackError") {
  override fun toWritableMap(): WritableMap =
    Arguments.createMap().apply {
      putString("code", code)
      putString("message", message)
    }
}
