/*
 * Exercises the TrackPlayer module end to end under Robolectric. Each test calls the module as
 * JavaScript would, against a real playback service and a local HTTP server that serves generated
 * WAV files and records every request. setup must precede any other player call: it stores the
 * config, starts the service and waits for the controller to connect. Player calls are
 * asynchronous, so every check waits through idleUntil.
 */
package com.norrivo.trackplayer

import android.content.ComponentName
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaBrowser
import androidx.media3.session.SessionToken
import com.elviria.ReactNativeSide
import com.elviria.ReactNativeSide.Companion.idleUntil
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.norrivo.trackplayer.models.MediaHeaders
import com.norrivo.trackplayer.models.PlayerConfig
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The player's jobs, driven as JavaScript drives the module that the app's package created. */
@RunWith(RobolectricTestRunner::class)
class TrackPlayerTest {
  /**
   * JUnit creates the class anew for each test, so each test gets fresh modules and an empty event
   * list.
   */
  private val rn = ReactNativeSide()
  private val player = rn.modules["TrackPlayer"] as TrackPlayerSpec
  private lateinit var service: TrackPlayerPlaybackService
  /**
   * Port 0 lets the system pick a free port, which base reads back after binding.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

  /** Path, headers and body of each request that the local server received. */
  private val requests = CopyOnWriteArrayList<Triple<String, Map<String, String>, String>>()
  private val base get() = "http://127.0.0.1:${server.address.port}"

  @Before
  fun startServer() {
    // Serves a 60 s WAV for any .wav path, or a 1 s WAV when the path contains short, and an empty
    // body otherwise. The -1 tells HttpServer that no body follows, since 0 would mean a chunked
    // body.
    server.createContext("/") { exchange ->
      val path = exchange.requestURI.path
      // HttpServer normalises header names to a single capital first letter, so X-Token is stored
      // as X-token. Only the first value of each header is kept.
      requests += Triple(path, exchange.requestHeaders.mapValues { it.value.first() }, String(exchange.requestBody.readBytes()))
      val body = if (path.endsWith(".wav")) wav(if ("short" in path) 1 else 60) else ByteArray(0)
      exchange.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    // Requests are handled on pool threads, which is why requests is a copy-on-write list that the
    // test thread reads.
    server.executor = Executors.newCachedThreadPool()
    server.start()
  }

  @After
  fun stop() {
    player.destroy()
    // The service is destroyed only if setup got as far as starting it.
    if (::service.isInitialized) service.onDestroy()
    server.stop(0)
  }

  private fun setup(config: ReadableMap = JavaOnlyMap()) {
    // Robolectric binds at once to a service made beforehand, so that service must find the
    // config that setupPlayer stores, as Android's would when it starts on the bind.
    PlayerConfig.fromReadableMap(config).store(rn.app)
    service = rn.startPlaybackService()
    player.setupPlayer(config)
    assertTrue(idleUntil { connected() })
  }

  private fun connected(): Boolean {
    // Reads the module's private controller field by reflection, and a non-null get() is taken as
    // a connected controller.
    val field = TrackPlayerModule::class.java.getDeclaredField("controller").apply { isAccessible = true }
    return (field.get(player) as MainThreadMediaController).get() != null
  }

  /**
   * By default each item points at a 60 s WAV on the local server, named after its id.
   */
  private fun item(
    id: String,
    url: Any = "$base/$id.wav",
  ) = JavaOnlyMap.of("mediaId", id, "url", url, "title", "Title $id")

  /** Plays the items; the player renders as fast as it loads, so a run of seconds needs a repeat. */
  private fun playQueue(vararg items: ReadableMap) {
    player.setMediaItems(JavaOnlyArray.from(items.toList()), 0.0)
    player.play()
    assertTrue(idleUntil { player.isPlaying() })
  }

  /**
   * Its url has no scheme, so it resolves to one of the app's raw resources.
   */
  private val asset = item("correct", "src_pages_recitewords_components_correct")

  /**
   * Position in seconds, from the same progress map that holds duration and cached.
   */
  private fun position() = player.getProgress().getDouble("position")

  /** A controller or browser that connects as the notification (with its hint) or a car would. */
  private fun connectBrowser(hints: Bundle = Bundle.EMPTY): MediaBrowser {
    val token = SessionToken(rn.app, ComponentName(rn.app, TrackPlayerPlaybackService::class.java))
    // buildAsync connects through the binder registered in startPlaybackService, and the future is
    // awaited with the looper before get.
    val future = MediaBrowser.Builder(rn.app, token).setConnectionHints(hints).buildAsync()
    assertTrue(idleUntil { future.isDone })
    return future.get()
  }

  @Test
  fun setupAndTransport() {
    setup(JavaOnlyMap.of("contentType", "speech", "android", JavaOnlyMap.of("wakeMode", "local")))
    assertEquals(0.0, player.getProgress().getDouble("duration"), 0.0) // unknown until an item is ready
    player.setMediaItems(JavaOnlyArray.of(item("a"), item("b"), item("c")), 0.0)
    assertTrue(idleUntil { player.getPlaybackState() == "ready" })
    player.seekTo(12.5)
    assertTrue(idleUntil { position() == 12.5 })
    player.seekBy(-2.5)
    assertTrue(idleUntil { position() == 10.0 })
    // 60 s because every default item is the 60 s WAV.
    assertEquals(60.0, player.getProgress().getDouble("duration"), 0.01)
    player.skipToNext()
    assertTrue(idleUntil { player.getActiveMediaItemIndex() == 1.0 })
    player.skipToIndex(2.0)
    assertTrue(idleUntil { player.getActiveMediaItemIndex() == 2.0 })
    // Index 7 is past the three items. The next assertion expects skipToPrevious to go from 2 to
    // 1, so this skip must leave the index at 2.
    player.skipToIndex(7.0)
    player.skipToPrevious()
    assertTrue(idleUntil { player.getActiveMediaItemIndex() == 1.0 })
    player.play()
    assertTrue(idleUntil { player.isPlaying() })
    player.pause()
    assertTrue(idleUntil { !player.isPlaying() })
    player.setPlaybackSpeed(1.5)
    player.setVolume(1.5)
    // Speed 1.5 is kept, but a volume of 1.5 is expected to read back as 1.0.
    assertTrue(idleUntil { player.getPlaybackSpeed() == 1.5 && player.getVolume() == 1.0 })
    player.setVolume(0.25)
    assertTrue(idleUntil { player.getVolume() == 0.25 })
    player.stop()
    assertTrue(idleUntil { player.getPlaybackState() == "idle" })
    // After stop, retry must bring the same queue back to ready.
    player.retry()
    assertTrue(idleUntil { player.getPlaybackState() == "ready" })
    player.seekToLiveEdge()
    // The item is not live, and the test expects seekToLiveEdge to leave the position under one
    // second.
    assertTrue(idleUntil { position() < 1.0 })
  }

  @Test
  fun queue() {
    setup()
    val extras = JavaOnlyMap.of("album", "x", "n", 2.0)
    val withHeaders = item("h", JavaOnlyMap.of("uri", "$base/h.wav", "headers", JavaOnlyMap.of("X-Token", "secret")))
    withHeaders.putMap("extras", extras)
    player.setMediaItems(JavaOnlyArray.of(withHeaders, asset), 0.0)
    assertTrue(idleUntil { player.getPlaybackState() == "ready" })
    // The key is X-token, not X-Token, because of HttpServer's header name normalisation.
    assertTrue(requests.any { it.first == "/h.wav" && it.second["X-token"] == "secret" })
    val active = player.getActiveMediaItem()!!
    assertEquals(withHeaders.getMap("url"), active.getMap("url"))
    assertEquals(extras, active.getMap("extras"))
    // The asset's url comes back resolved to a raw resource of the com.elviria package.
    assertTrue(player.getQueue().getMap(1)!!.getString("url")!!.startsWith("android.resource://com.elviria/"))
    // The asset plays its raw sound to the end.
    player.skipToIndex(1.0)
    player.play()
    assertTrue(idleUntil { player.getPlaybackState() == "ended" })

    player.clear()
    // An empty queue has no active index, which reads back as null.
    assertTrue(idleUntil { player.getQueue().size() == 0 && player.getActiveMediaItemIndex() == null })
  }

  @Test
  fun queueEditsKeepOrderAndMetadata() {
    setup()
    // Trace: [a,b], add c gives [a,b,c], insert d at 0 gives [d,a,b,c], move 0 to 3 gives
    // [a,b,c,d], replace 0 gives [e,b,c,d], remove 1 gives [e,c,d]. updateMetadata(1) edits c, and
    // the out-of-range index 9 must change nothing.
    player.setMediaItems(JavaOnlyArray.of(item("a"), item("b")), 0.0)
    player.addMediaItem(item("c"))
    player.insertMediaItem(0.0, item("d"))
    player.moveMediaItem(0.0, 3.0)
    player.replaceMediaItem(0.0, item("e"))
    player.removeMediaItem(1.0)
    player.updateMetadata(1.0, JavaOnlyMap.of("title", "New", "artist", "Someone"))
    player.updateMetadata(9.0, JavaOnlyMap.of("title", "Nowhere"))
    assertTrue(idleUntil { player.getQueue().size() == 3 })
    val queue = (0 until 3).map { player.getQueue().getMap(it)!! }
    assertEquals(listOf("e", "c", "d"), queue.map { it.getString("mediaId") })
    assertEquals("New", queue[1].getString("title"))
    assertEquals("Someone", queue[1].getString("artist"))
  }

  @Test
  fun repeatAndShuffle() {
    setup()
    player.setRepeatMode("one")
    player.setShuffleEnabled(true)
    assertTrue(idleUntil { player.getRepeatMode() == "one" && player.isShuffleEnabled() })
    player.setRepeatMode("all")
    assertTrue(idleUntil { player.getRepeatMode() == "all" })
    // An unknown mode name is expected to fall back to off.
    player.setRepeatMode("sideways")
    player.setShuffleEnabled(false)
    assertTrue(idleUntil { player.getRepeatMode() == "off" && !player.isShuffleEnabled() })
  }

  @Test
  fun eventsReachJavaScript() {
    setup()
    player.setMediaItems(JavaOnlyArray.of(item("a"), item("b")), 0.0)
    assertTrue(idleUntil { player.getPlaybackState() == "ready" })
    player.updateMetadata(0.0, JavaOnlyMap.of("artist", "A"))
    player.skipToNext()
    player.play()
    assertTrue(idleUntil { "isPlayingChanged" in rn.eventNames() })
    val names = rn.eventNames()
    assertTrue(names.containsAll(listOf("queueChanged", "playbackStateChanged", "isPlayingChanged", "mediaMetadataChanged")))
    // After skipToNext, the latest transition event reports index 1.
    assertEquals(1.0, (rn.events.last { it.first == "mediaItemTransition" }.second as ReadableMap).getDouble("index"), 0.0)
    // Each metadata change is sent once.
    val titles = rn.events.filter { it.first == "mediaMetadataChanged" }.map { it.second }
    // Duplicate bodies would shrink distinct(), so equal sizes mean no change was sent twice.
    assertEquals(titles.distinct().size, titles.size)

    // Binding port 0 and then closing the socket gives a port nothing listens on, so the load
    // fails to connect.
    val closed = ServerSocket(0).use { it.localPort }
    player.setMediaItem(item("x", "http://127.0.0.1:$closed/x.wav"))
    assertTrue(idleUntil { rn.events.any { it.first == "playbackError" } })
    player.setMediaItem(item("y", "file:///nowhere/y.wav"))
    assertTrue(idleUntil { rn.events.count { it.first == "playbackError" } == 2 })
    val codes = rn.events.filter { it.first == "playbackError" }.map { (it.second as ReadableMap).getString("code") }
    // A refused connection must map to the code network and a missing file to source, in that
    // order.
    assertEquals(listOf("network", "source"), codes)
  }

  @Test
  fun remoteControllersGetTheConfiguredCommands() {
    setup()
    // The connection hint marks this browser as the notification controller.
    val notification = connectBrowser(Bundle().apply { putBoolean("androidx.media3.session.MediaNotificationManager", true) })
    assertTrue(notification.isCommandAvailable(Player.COMMAND_PLAY_PAUSE))
    // Before setCommands, the default set has play/pause but no seek forward.
    assertFalse(notification.isCommandAvailable(Player.COMMAND_SEEK_FORWARD))
    player.setMediaItem(item("a"))
    assertTrue(idleUntil { player.getPlaybackState() == "ready" })
    // forwardInterval is in seconds: one seekForward moves 30 s, checked below as at least before
    // + 30 and under before + 31.
    player.setCommands(JavaOnlyMap.of("capabilities", JavaOnlyArray.of("playPause", "skipForward"), "forwardInterval", 30.0))
    assertTrue(idleUntil { notification.isCommandAvailable(Player.COMMAND_SEEK_FORWARD) })
    // Only playPause and skipForward were allowed, so next, back, stop and seeking within the item
    // stay unavailable.
    listOf(Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_BACK, Player.COMMAND_STOP, Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
      .forEach { assertFalse(notification.isCommandAvailable(it)) }
    val before = position()
    notification.seekForward()
    assertTrue(idleUntil { position() >= before + 30 })
    assertTrue(position() < before + 31)
    notification.release()
  }

  @Test
  fun browsingAndPlayingABrowsedItem() {
    setup()
    val folder = JavaOnlyMap.of("mediaId", "folder", "title", "Folder", "children", JavaOnlyArray.of(item("inner")))
    player.setBrowseTree(
      JavaOnlyArray.of(
        JavaOnlyMap.of("mediaId", "music", "title", "Music", "items", JavaOnlyArray.of(item("a"), folder, item("b"))),
        JavaOnlyMap.of("mediaId", "talk", "title", "Talk", "items", JavaOnlyArray.of(item("t"))),
      ),
    )
    val car = connectBrowser()
    // Each future is awaited by idling the looper, and value is its result payload.
    val root = car.getLibraryRoot(null).also { idleUntil { it.isDone } }.get().value!!
    fun children(id: String) = car.getChildren(id, 0, 10, null).also { idleUntil { it.isDone } }.get().value!!.map { it.mediaId }
    assertEquals(listOf("music", "talk"), children(root.mediaId))
    assertEquals(listOf("a", "folder", "b"), children("music"))
    assertEquals(listOf("inner"), children("folder"))
    // The car asks for b by id alone. The queue becomes a and b, the playable items of the music
    // folder, with b active and the folder item left out.
    car.setMediaItem(MediaItem.Builder().setMediaId("b").build())
    car.prepare()
    assertTrue(idleUntil { player.getQueue().size() == 2 && player.getActiveMediaItemIndex() == 1.0 })
    assertEquals("a", player.getQueue().getMap(0)!!.getString("mediaId"))
    car.release()
  }

  @Test
  fun progressIsSentWithTheConfiguredHeaders() {
    val http = JavaOnlyMap.of("url", "$base/progress", "headers", JavaOnlyMap.of("Authorization", "one"))
    // Progress is posted every second to the configured url with these headers.
    setup(JavaOnlyMap.of("progressSync", JavaOnlyMap.of("intervalSeconds", 1.0, "http", http)))
    // Repeat one keeps the asset playing across several sync intervals.
    player.setRepeatMode("one")
    playQueue(asset)
    assertTrue(idleUntil { requests.any { it.first == "/progress" } })
    val (_, headers, body) = requests.first { it.first == "/progress" }
    assertEquals("one", headers["Authorization"])
    assertTrue(body.contains("\"mediaId\":\"correct\""))
    // Later posts must carry the replaced header value.
    player.updateProgressSyncHeaders(JavaOnlyMap.of("Authorization", "two"))
    assertTrue(idleUntil { requests.any { it.first == "/progress" && it.second["Authorization"] == "two" } })
  }

  @Test
  fun sleepTimer() {
    setup()
    player.setRepeatMode("one")
    playQueue(asset)
    // A 2 s timer: the volume is expected to dip below 1 before playback stops, and to be back at
    // 1 once the timer has cleared.
    player.sleepAfterTime(2.0, 1.0)
    assertEquals("time", player.getSleepTimer()!!.getString("type"))
    assertTrue(idleUntil { player.getVolume() < 1.0 })
    assertTrue(idleUntil { !player.isPlaying() })
    assertNull(player.getSleepTimer())
    assertEquals(1.0, player.getVolume(), 0.0)

    player.play()
    // A cancelled timer must leave playback running for at least 1.5 s and report no timer.
    player.sleepAfterTime(1.0, 0.0)
    player.cancelSleepTimer()
    idleUntil(1500) { false }
    assertTrue(player.isPlaying())
    assertNull(player.getSleepTimer())

    player.setRepeatMode("off")
    // Each short item is a 1 s WAV, since its path contains short.
    player.setMediaItems(JavaOnlyArray.of(item("short1"), item("short2"), item("short3")), 0.0)
    assertTrue(idleUntil { player.getQueue().size() == 3 })
    // The timer targets item 1. It must pause at that item's end rather than move on, leaving
    // index 1 and a position of at least 1 s.
    player.sleepAfterMediaItemAtIndex(1.0)
    assertEquals(1, player.getSleepTimer()!!.getInt("index"))
    // It pauses at the end of that item.
    assertTrue(idleUntil { player.getSleepTimer() == null })
    assertFalse(player.isPlaying())
    assertEquals(1.0, player.getActiveMediaItemIndex())
    assertTrue(position() >= 1.0)
  }

  @Test
  fun cacheAndPreloading() {
    // 10e6 gives a 10,000,000-byte cache, large enough for several 960,044-byte WAVs.
    setup(JavaOnlyMap.of("cache", JavaOnlyMap.of("maxSizeBytes", 10e6, "preloading", JavaOnlyMap.of("window", 1))))
    val cache = TrackPlayerPlaybackService.sharedCache!!
    player.preload(item("p"), 0.0)
    // wav(60) is 44 header bytes plus 480,000 two-byte samples, 960,044 bytes in all, so this
    // waits for the whole file to be cached.
    assertTrue(idleUntil { cache.getCachedBytes("$base/p.wav", 0, -1) == wav(60).size.toLong() })
    player.setMediaItems(JavaOnlyArray.of(item("p"), item("next")), 0.0)
    // cached is in seconds, so the fully cached item reports all 60.
    assertTrue(idleUntil { player.getProgress().getDouble("cached") == 60.0 })
    // The window preloads the item after the current one.
    assertTrue(idleUntil { cache.getCachedBytes("$base/next.wav", 0, -1) == wav(60).size.toLong() })
    player.stop()
    assertTrue(idleUntil { player.getPlaybackState() == "idle" })
    player.clearCache()
    assertTrue(idleUntil { cache.keys.isEmpty() })
  }

  @Test
  fun preloadWithoutCacheDoesNothing() {
    // The config has no cache, so sharedCache stays null, and preload, cancelPreload and
    // clearCache must not reach the server.
    setup()
    player.preload(item("p"), 0.0)
    player.cancelPreload(item("p"))
    player.clearCache()
    idleUntil(500) { false }
    assertNull(TrackPlayerPlaybackService.sharedCache)
    assertTrue(requests.isEmpty())
  }

  @Test
  fun destroyForgetsTheControllerAndHeaders() {
    setup()
    player.setMediaItem(item("h", JavaOnlyMap.of("uri", "$base/h.wav", "headers", JavaOnlyMap.of("X-Token", "t"))))
    assertTrue(idleUntil { player.getQueue().size() == 1 })
    // After destroy the controller is gone and the recorded headers are cleared. Calls made
    // afterwards change nothing until setupPlayer connects again.
    player.destroy()
    assertFalse(connected())
    assertNull(MediaHeaders["$base/h.wav"])
    player.setMediaItem(item("a"))
    player.play()
    idleUntil(300) { false }
    assertEquals(0, player.getQueue().size())
    assertFalse(player.isPlaying())
    player.setupPlayer(JavaOnlyMap())
    assertTrue(idleUntil { connected() })
    player.setMediaItem(item("b"))
    assertTrue(idleUntil { player.getQueue().size() == 1 })
  }

  companion object {
    /** A mono 8 kHz 16-bit WAV of this many seconds. */
    fun wav(seconds: Int): ByteArray {
      val n = 8000 * seconds
      val data = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
      // RIFF/WAVE header: the chunk size is 36 plus the data bytes. Then comes a 16-byte fmt chunk
      // with PCM format 1, one channel, 8000 Hz, a byte rate of 16000 (8000 × 2) and block align 2
      // for 16-bit samples.
      data.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVE".toByteArray()).put("fmt ".toByteArray()).putInt(16)
      data.putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(n * 2)
      // Each sample advances the sine by 0.3 radians, about 382 Hz at 8 kHz, scaled to ±8000 so it
      // fits a 16-bit short.
      for (i in 0 until n) data.putShort((Math.sin(i * 0.3) * 8000).toInt().toShort())
      return data.array()
    }
  }
}
