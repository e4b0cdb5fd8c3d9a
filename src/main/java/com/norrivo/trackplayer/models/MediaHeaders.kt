/*
 * A process-wide table of header maps keyed by the exact url string. A second put for the same url
 * replaces the earlier map.
 */
package com.norrivo.trackplayer.models

import java.util.concurrent.ConcurrentHashMap

/**
 * The request headers of each item URL: recorded when an item is queued, and sent by the
 * playback service with every request for that URL.
 */
object MediaHeaders {
  private val headers = ConcurrentHashMap<String, Map<String, String>>()

  fun put(
    url: String,
    value: Map<String, String>,
  ) {
    headers[url] = value
  }

  /**
   * Null when no headers were recorded for that url.
   */
  operator fun get(url: String): Map<String, String>? = headers[url]

  fun clear() = headers.clear()
}
