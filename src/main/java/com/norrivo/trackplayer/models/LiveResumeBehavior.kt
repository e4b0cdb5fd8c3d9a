package com.norrivo.trackplayer.models

import kotlinx.serialization.Serializable

/** Where playback of a live track resumes. */
@Serializable
enum class LiveResumeBehavior {
  /** Resume at the given position. */
  POSITION,

  /** Resume at the live edge. */
  LIVE_EDGE,
}
