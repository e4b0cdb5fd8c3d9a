/*
 * kotlinx serialization writes these constants by name, so renaming one changes the stored values.
 */
package com.norrivo.trackplayer.models

import kotlinx.serialization.Serializable

/** A command that remote controllers (notification, headset, car) may be offered. */
@Serializable
enum class PlayerCommand {
  SEEK,
  PLAY_PAUSE,
  NEXT,
  PREVIOUS,
  STOP,
  SKIP_FORWARD,
  SKIP_BACKWARD,
}
