package com.norrivo.trackplayer.models

import kotlinx.serialization.Serializable

/** Which lock the player holds while it plays. */
@Serializable
enum class WakeMode {
  /** No lock. */
  NONE,

  /** Keeps the CPU awake. */
  LOCAL,

  /** Keeps the CPU and Wi-Fi awake. */
  NETWORK,
}
