/*
 * Round-trips two stores through Robolectric's application context: a PlayerConfig that
 * withCommands changes after reloading, and a BrowseTree built from bridge arrays. Each test
 * stores first and only then loads, so what it asserts on is what came back from storage.
 */
package com.norrivo.trackplayer.models

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The stored config and browse tree that the service reloads on its commands. */
@RunWith(RobolectricTestRunner::class)
class ModelsTest {
  private val context = RuntimeEnvironment.getApplication()

  @Test
  fun setCommandsChangesOnlyWhatItNames() {
    val http = JavaOnlyMap.of("url", "http://127.0.0.1/p", "headers", JavaOnlyMap.of("A", "1"))
    // An empty cache map is expected to give the default of 524,288,000 bytes.
    val stored = PlayerConfig.fromReadableMap(JavaOnlyMap.of("cache", JavaOnlyMap(), "progressSync", JavaOnlyMap.of("http", http)))
    assertEquals(500L * 1024 * 1024, stored.cacheMaxSizeBytes)
    stored.store(context)
    // bogus should be dropped, and 7.9 truncated to 7 rather than rounded.
    val commands =
      JavaOnlyMap.of(
        "capabilities", JavaOnlyArray.of("next", "bogus"), "backwardInterval", 7.9,
        "handling", "hybrid", "perCommandHandling", JavaOnlyMap.of("next", "js", "play", "hybrid"),
      )
    val updated = PlayerConfig().load(context).withCommands(commands)
    assertEquals(listOf(PlayerCommand.NEXT), updated.availableCommands)
    assertEquals(7L, updated.backwardInterval)
    assertEquals(15L, updated.forwardInterval)
    // play asks for hybrid yet is expected as NATIVE, while the top-level handling stays HYBRID.
    assertEquals(mapOf("next" to RemoteControlHandling.JS, "play" to RemoteControlHandling.NATIVE), updated.perCommandHandling)
    // Comparing with a copy of stored shows the http sync, its headers and the cache size survived
    // withCommands.
    assertEquals(stored.copy(availableCommands = updated.availableCommands, backwardInterval = 7, remoteControlHandling = RemoteControlHandling.HYBRID, perCommandHandling = updated.perCommandHandling), updated)
  }

  @Test
  fun browseTreeKeepsItsShapeAndFindsPlayableSiblings() {
    val folder = JavaOnlyMap.of("mediaId", "f", "children", JavaOnlyArray.of(JavaOnlyMap.of("mediaId", "x", "url", "u/x")))
    val items = JavaOnlyArray.of(JavaOnlyMap.of("mediaId", "a", "url", "u/a"), folder, JavaOnlyMap.of("mediaId", "b", "url", "u/b", "extras", JavaOnlyMap.of("k", 1.0)))
    BrowseTree
      .fromReadableArray(JavaOnlyArray.of(JavaOnlyMap.of("mediaId", "c", "title", "C", "items", items), JavaOnlyMap.of("mediaId", "no-items", "title", "N")))
      .store(context)
    val tree = BrowseTree.load(context)
    // The category without items is expected to be left out.
    assertEquals(listOf("c"), tree.categories.map { it.mediaId })
    assertEquals(1.0, MediaItemExtras.jsonToBundle(tree.findItem("b")!!.extras!!).getDouble("k"), 0.0)
    // Only playable entries count, so b is second.
    assertEquals(listOf("a", "b") to 1, tree.findPlayableSiblings("b")!!.let { (list, index) -> list.map { it.mediaId } to index })
    // x is looked up inside folder f, among its own children only.
    assertEquals(listOf("x") to 0, tree.findPlayableSiblings("x")!!.let { (list, index) -> list.map { it.mediaId } to index })
    // The folder itself is not playable, so it gets null.
    assertNull(tree.findPlayableSiblings("f"))
  }
}
