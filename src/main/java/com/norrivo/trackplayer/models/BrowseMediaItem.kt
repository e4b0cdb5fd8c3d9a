/*
 * Describes one browse-tree entry decoded from JSON and converts it into a Media3 item for the
 * session and its browsers.
 */
package com.norrivo.trackplayer.models

import android.content.Context
import androidx.media3.common.MediaItem
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** An entry of the browse tree: a playable item when it has a url, a folder when it has children. */
@Serializable
data class BrowseMediaItem(
  val mediaId: String,
  val url: String? = null,
  val title: String? = null,
  val artist: String? = null,
  val albumTitle: String? = null,
  val artworkUrl: String? = null,
  val duration: Double? = null,
  val isLive: Boolean? = null,
  val extras: JsonObject? = null,
  val children: List<BrowseMediaItem>? = null,
) {
  val isPlayable: Boolean
    get() = url != null

  /**
   * Builds through TrackPlayerMediaItem with null as the third argument. An entry with both a url
   * and children is flagged both playable and browsable, and its JSON extras become a Bundle.
   */
  fun asMediaItem(context: Context): MediaItem =
    TrackPlayerMediaItem(
      mediaId, url, null, title, artist, albumTitle, artworkUrl, duration, isLive,
      extras?.let { MediaItemExtras.jsonToBundle(it) },
    ).asMediaItem(context, isPlayable = isPlayable, isBrowsable = children != null)
}
