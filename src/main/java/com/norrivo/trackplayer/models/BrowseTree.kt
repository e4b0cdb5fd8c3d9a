/*
 * Holds a two-level browse catalogue: top-level categories whose items can nest further through
 * their `children`. `fromReadableArray` builds a tree from React Native data, `store` saves it as
 * JSON in shared preferences, and `load` reads it back later. `load` returns an empty tree when
 * nothing is stored or the JSON cannot be decoded. The three finders search the tree by `mediaId`:
 * `findCategory` looks only at category ids, while `findItem` and `findPlayableSiblings` walk the
 * item subtrees depth-first.
 */
package com.norrivo.trackplayer.models

import android.content.Context
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class BrowseTree(
  val categories: List<BrowseCategory> = emptyList(),
) {
  /**
   * Replaces any tree saved earlier under the same key. `apply()` queues the disk write without
   * blocking the caller.
   */
  fun store(context: Context) {
    context
      .getSharedPreferences("TrackPlayerPrefs", Context.MODE_PRIVATE)
      .edit()
      .putString(BROWSE_TREE_KEY, Json.encodeToString(serializer(), this))
      .apply()
  }

  /**
   * Only category ids are compared here; item ids never match, even at the top level of a
   * category.
   */
  fun findCategory(mediaId: String): BrowseCategory? =
    categories.find { it.mediaId == mediaId }

  /**
   * Every category is searched, even after a hit. When an id occurs in more than one category, the
   * item from the earlier category wins.
   */
  fun findItem(mediaId: String): BrowseMediaItem? =
    categories
      .flatMap { findItemRecursive(it.items, mediaId) }
      .firstOrNull()

  /**
   * Returns the playable items of the first list, found depth-first, that holds a playable item
   * with this id, plus that item's index within the filtered list. Returns null when no playable
   * item has the id.
   */
  fun findPlayableSiblings(mediaId: String): Pair<List<BrowseMediaItem>, Int>? {
    for (category in categories) {
      val result = findPlayableSiblingsInList(category.items, mediaId)
      if (result != null) return result
    }
    return null
  }

  companion object {
    private const val BROWSE_TREE_KEY = "browse_tree"

    /**
     * A missing key and a decode failure both give an empty tree rather than an exception.
     */
    fun load(context: Context): BrowseTree {
      val raw =
        context
          .getSharedPreferences("TrackPlayerPrefs", Context.MODE_PRIVATE)
          .getString(BROWSE_TREE_KEY, null)
          ?: return BrowseTree()
      return try {
        Json.decodeFromString(serializer(), raw)
      } catch (_: Exception) {
        BrowseTree()
      }
    }

    /**
     * Entries that are not maps, or that lack `mediaId`, `title` or an `items` array, are skipped
     * without error.
     */
    fun fromReadableArray(data: ReadableArray): BrowseTree {
      val categories = mutableListOf<BrowseCategory>()
      for (i in 0 until data.size()) {
        val map = data.getMap(i) ?: continue
        val mediaId = map.getString("mediaId") ?: continue
        val title = map.getString("title") ?: continue
        val items =
          map.getArray("items")?.let { parseItems(it) } ?: continue
        categories.add(BrowseCategory(mediaId, title, items))
      }
      return BrowseTree(categories = categories)
    }

    private fun parseItems(data: ReadableArray): List<BrowseMediaItem> {
      val items = mutableListOf<BrowseMediaItem>()
      for (i in 0 until data.size()) {
        val map = data.getMap(i) ?: continue
        val mediaId = map.getString("mediaId") ?: continue
        // Stays null both when the key is absent and when its value is null, so the item is
        // treated as having no sublist.
        val children =
          if (map.hasKey("children")) {
            map.getArray("children")?.let { parseItems(it) }
          } else {
            null
          }
        items.add(
          BrowseMediaItem(
            mediaId = mediaId,
            url = if (map.hasKey("url")) map.getString("url") else null,
            title = if (map.hasKey("title")) map.getString("title") else null,
            artist = if (map.hasKey("artist")) map.getString("artist") else null,
            albumTitle = if (map.hasKey("albumTitle")) map.getString("albumTitle") else null,
            artworkUrl = if (map.hasKey("artworkUrl")) map.getString("artworkUrl") else null,
            duration = if (map.hasKey("duration")) map.getDouble("duration") else null,
            isLive = if (map.hasKey("isLive")) map.getBoolean("isLive") else null,
            extras = MediaItemExtras.parseJson(map),
            children = children,
          ),
        )
      }
      return items
    }

    /**
     * Returns a list with zero or one element so that `findItem` can `flatMap` it. Search is
     * pre-order: a parent is matched before its children, and an earlier sibling's whole subtree
     * is searched before the next sibling.
     */
    private fun findItemRecursive(
      items: List<BrowseMediaItem>,
      mediaId: String,
    ): List<BrowseMediaItem> {
      for (item in items) {
        if (item.mediaId == mediaId) return listOf(item)
        item.children?.let {
          val found = findItemRecursive(it, mediaId)
          if (found.isNotEmpty()) return found
        }
      }
      return emptyList()
    }

    private fun findPlayableSiblingsInList(
      items: List<BrowseMediaItem>,
      mediaId: String,
    ): Pair<List<BrowseMediaItem>, Int>? {
      // Example: items [A playable, B folder, C playable] with id C give playable [A, C] and index
      // 1. A non-playable item never matches, even when its id is equal. Children of every item
      // are searched, playable or not.
      val playable = items.filter { it.isPlayable }
      val index = playable.indexOfFirst { it.mediaId == mediaId }
      if (index >= 0) return playable to index

      for (item in items) {
        item.children?.let {
          val result = findPlayableSiblingsInList(it, mediaId)
          if (result != null) return result
        }
      }
      return null
    }
  }
}
