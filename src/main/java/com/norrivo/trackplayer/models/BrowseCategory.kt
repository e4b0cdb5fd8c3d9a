package com.norrivo.trackplayer.models

import kotlinx.serialization.Serializable

/** A top-level folder of the browse tree, shown under the root. */
@Serializable
data class BrowseCategory(
  val mediaId: String,
  val title: String,
  val items: List<BrowseMediaItem>,
)
