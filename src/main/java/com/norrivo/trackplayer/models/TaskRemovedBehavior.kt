package com.norrivo.trackplayer.models

import kotlinx.serialization.Serializable

/** What playback does when the app's task is removed. */
@Serializable
enum class TaskRemovedBehavior {
  /** Playback goes on. */
  CONTINUE,

  /** Playback stops and the service ends. */
  STOP,
}
