/*
 * Serialized by constant name, so renaming a constant changes the stored values.
 */
package com.norrivo.trackplayer.models

import kotlinx.serialization.Serializable

/** Who handles remote commands. */
@Serializable
enum class RemoteControlHandling {
  NATIVE,
  JS,
  HYBRID,
}
