/*
 * Converts a queue item between the map JavaScript sends and receives and the Media3 MediaItem the
 * player holds. Going to Media3, a scheme-less url is resolved to a raw resource, and headers are
 * recorded in MediaHeaders under the resolved url. isLive and extras travel in the metadata extras
 * bundle. Coming back, the uri, headers and extras are read from the same places, so headers
 * return only while MediaHeaders still holds them.
 */
package com.norrivo.trackplayer.models

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap

/**
 * A queue item as JavaScript sees it. Its url is a string or a map with "uri" and "headers".
 */
data class TrackPlayerMediaItem(
  val mediaId: String,
  val url: String?,
  val headers: Map<String, String>?,
  val title: String?,
  val artist: String?,
  val albumTitle: String?,
  val artworkUrl: String?,
  val duration: Double?,
  val isLive: Boolean?,
  val extras: Bundle?,
) {
  /**
   * The url is resolved first, and any headers are recorded in MediaHeaders under the resolved
   * url, where the service's requests look them up.
   */
  fun asMediaItem(
    context: Context,
    isPlayable: Boolean = true,
    isBrowsable: Boolean = false,
  ): MediaItem {
    // A null url gives a MediaItem with no uri, which fromMediaItem later reads back as a null
    // url.
    val uri = url?.let { resolveAssetUrl(context, it) }
    // Keyed by the resolved uri, because that is the string that requests and fromMediaItem see.
    // An item without headers leaves any earlier entry in place.
    if (uri != null && headers != null) MediaHeaders.put(uri, headers)
    val metadataExtras =
      Bundle().apply {
        // Written only when isLive is set, so fromMediaItem's containsKey check turns an unset
        // value back into null instead of false.
        isLive?.let { putBoolean(IS_LIVE_KEY, it) }
        MediaItemExtras.attachToMetadataExtras(this, extras)
      }
    // Duration goes from seconds to whole milliseconds, truncated: 12.5 becomes 12500, and 1.0004
    // becomes 1000.
    val metadata =
      MediaMetadata.Builder()
        .setTitle(title)
        .setArtist(artist)
        .setAlbumTitle(albumTitle)
        .setArtworkUri(artworkUrl?.let { Uri.parse(it) })
        .setDurationMs(duration?.let { (it * 1000).toLong() })
        .setIsPlayable(isPlayable)
        .setIsBrowsable(isBrowsable)
        .setExtras(metadataExtras)
        .build()
    return MediaItem.Builder().setMediaId(mediaId).setUri(uri).setMediaMetadata(metadata).build()
  }

  fun toWritableMap(): WritableMap =
    Arguments.createMap().apply {
      putString("mediaId", mediaId)
      // url is written as a map only when headers exist. A url map given without headers therefore
      // comes back as a plain string.
      if (headers != null) {
        putMap(
          "url",
          Arguments.createMap().apply {
            putString("uri", url)
            putMap("headers", Arguments.createMap().apply { headers.forEach { (k, v) -> putString(k, v) } })
          },
        )
      } else {
        putString("url", url)
      }
      putString("title", title)
      putString("artist", artist)
      putString("albumTitle", albumTitle)
      putString("artworkUrl", artworkUrl)
      duration?.let { putDouble("duration", it) }
      isLive?.let { putBoolean("isLive", it) }
      extras?.let { putMap("extras", Arguments.fromBundle(it)) }
    }

  companion object {
    private const val IS_LIVE_KEY = "rntp.isLive"

    fun fromReadableMap(map: ReadableMap): TrackPlayerMediaItem {
      val urlMap = if (map.hasKey("url") && map.getType("url") == ReadableType.Map) map.getMap("url") else null
      // A missing mediaId becomes an empty string. Header values that are not strings are dropped,
      // so {X-Token: "t", n: 2} keeps only X-Token.
      return TrackPlayerMediaItem(
        mediaId = map.getString("mediaId") ?: "",
        url = if (urlMap != null) urlMap.getString("uri") else if (map.hasKey("url")) map.getString("url") else null,
        headers =
          urlMap?.getMap("headers")?.toHashMap()?.mapNotNull { (key, value) ->
            (value as? String)?.let { key to it }
          }?.toMap(),
        title = map.getString("title"),
        artist = map.getString("artist"),
        albumTitle = map.getString("albumTitle"),
        artworkUrl = map.getString("artworkUrl"),
        duration = if (map.hasKey("duration")) map.getDouble("duration") else null,
        isLive = if (map.hasKey("isLive")) map.getBoolean("isLive") else null,
        extras = MediaItemExtras.parseBundle(map),
      )
    }

    fun fromMediaItem(mediaItem: MediaItem): TrackPlayerMediaItem {
      val uri = mediaItem.localConfiguration?.uri?.toString()
      val metadata = mediaItem.mediaMetadata
      val extras = metadata.extras
      // Reverses asMediaItem: durationMs 60000 becomes 60.0 seconds, and isLive stays null when
      // its key is absent. The headers are whatever MediaHeaders holds for the uri at this moment.
      return TrackPlayerMediaItem(
        mediaId = mediaItem.mediaId,
        url = uri,
        headers = uri?.let { MediaHeaders[it] },
        title = metadata.title?.toString(),
        artist = metadata.artist?.toString(),
        albumTitle = metadata.albumTitle?.toString(),
        artworkUrl = metadata.artworkUri?.toString(),
        duration = metadata.durationMs?.let { it / 1000.0 },
        isLive = extras?.takeIf { it.containsKey(IS_LIVE_KEY) }?.getBoolean(IS_LIVE_KEY),
        extras = extras?.getBundle(MediaItemExtras.METADATA_KEY),
      )
    }

    /**
     * A url without a scheme names one of the app's raw resources, the way React Native hands
     * bundled assets to native code. A name that matches no resource is kept as it is.
     */
    fun resolveAssetUrl(
      context: Context,
      url: String,
    ): String {
      if (Uri.parse(url).scheme != null) return url
      val id = context.resources.getIdentifier(url, "raw", context.packageName)
      // getIdentifier gives 0 when no raw resource has that name. Otherwise the id is built into
      // an android.resource uri under the app's package.
      return if (id == 0) url else "android.resource://${context.packageName}/$id"
    }
  }
}
