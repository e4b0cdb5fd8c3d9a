/*
 * Runs playback in a media library service. onCreate builds the player from the stored
 * configuration, with per-URI headers, an optional disk cache and a notification, and wraps it in
 * a session. The session's callback admits controllers, dispatches custom actions and serves the
 * browse tree. Remote controllers get only the commands the configuration allows, and these are
 * refreshed when the app asks. The main-thread handler drives two self-rescheduling loops,
 * progress posting and the sleep-timer countdown, while a thread pool carries the network posts
 * and cache preloads.
 */
package com.norrivo.trackplayer

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.norrivo.trackplayer.models.BrowseTree
import com.norrivo.trackplayer.models.LiveResumeBehavior
import com.norrivo.trackplayer.models.MediaHeaders
import com.norrivo.trackplayer.models.PlayerCommand
import com.norrivo.trackplayer.models.PlayerConfig
import com.norrivo.trackplayer.models.TaskRemovedBehavior
import com.norrivo.trackplayer.models.WakeMode
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The media library service that owns the player. TrackPlayerModule connects to it with a
 * MediaController and drives it with the custom commands below; remote controllers (notification,
 * headset, car) and media browsers connect to the same session.
 */
class TrackPlayerPlaybackService : MediaLibraryService() {
  private lateinit var player: ExoPlayer
  private lateinit var session: MediaLibrarySession
  /**
   * Replaced wholesale in onCreate and by the update actions. ConfiguredPlayer and
   * remotePlayerCommands read it at each use, so a reload takes effect at once.
   */
  private var config = PlayerConfig()
  private var browseTree = BrowseTree()
  /**
   * Null when no cache size is configured; then preload does nothing and the player reads straight
   * from upstream.
   */
  private var cacheDataSourceFactory: CacheDataSource.Factory? = null
  /**
   * Running cache writes by URI, so a URI is not preloaded twice at once and a cancel can find its
   * writer.
   */
  private val preloads = ConcurrentHashMap<String, CacheWriter>()
  private val executor = Executors.newCachedThreadPool()
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Lazy because getSharedPreferences needs the service's context, which is attached only after
   * field initializers run.
   */
  private val prefs by lazy { getSharedPreferences(TrackPlayerModule.PLAYER_PREFS_NAME, MODE_PRIVATE) }
  /**
   * Sleep-timer state. The deadline is on the elapsedRealtime clock, which keeps counting in deep
   * sleep and ignores wall-clock changes. sleepFadeOutMs is the fade length in ms,
   * volumeBeforeFade is the volume saved when the fade began, and sleepMediaItemIndex is the item
   * to stop after, or C.INDEX_UNSET.
   */
  private var sleepDeadline = 0L
  private var sleepFadeOutMs = 0L
  private var volumeBeforeFade: Float? = null
  private var sleepMediaItemIndex = C.INDEX_UNSET

  override fun onCreate() {
    super.onCreate()
    config = PlayerConfig().load(this)
    browseTree = BrowseTree.load(this)
    // Each request for an item URL carries the headers recorded for it.
    val upstream: DataSource.Factory =
      ResolvingDataSource.Factory(DefaultDataSource.Factory(this, DefaultHttpDataSource.Factory())) { spec ->
        MediaHeaders[spec.uri.toString()]?.let { spec.withAdditionalHeaders(it) } ?: spec
      }
    // Only one SimpleCache may use a directory at a time, so the one kept in the companion is
    // reused rather than opened again. A reused cache keeps the evictor size it was created with.
    cacheDataSourceFactory =
      config.cacheMaxSizeBytes?.let { size ->
        val cache =
          sharedCache
            ?: SimpleCache(File(cacheDir, "trackplayer"), LeastRecentlyUsedCacheEvictor(size), StandaloneDatabaseProvider(this))
              .also { sharedCache = it }
        // On a cache miss the read goes to upstream, so cached and preloaded items still carry
        // their recorded headers.
        CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(upstream)
      }
    // Any contentType other than the four names, including null, means music.
    val audioAttributes =
      AudioAttributes.Builder()
        .setUsage(C.USAGE_MEDIA)
        .setContentType(
          when (config.contentType) {
            "speech" -> C.AUDIO_CONTENT_TYPE_SPEECH
            "movie" -> C.AUDIO_CONTENT_TYPE_MOVIE
            "sonification" -> C.AUDIO_CONTENT_TYPE_SONIFICATION
            "unknown" -> C.AUDIO_CONTENT_TYPE_UNKNOWN
            else -> C.AUDIO_CONTENT_TYPE_MUSIC
          },
        ).build()
    // The player handles audio focus only when audioMixing is "exclusive"; otherwise it requests
    // none. Without a cache, the media source reads from upstream directly.
    player =
      ExoPlayer.Builder(this)
        .setMediaSourceFactory(DefaultMediaSourceFactory(cacheDataSourceFactory ?: upstream))
        .setAudioAttributes(audioAttributes, config.audioMixing == "exclusive")
        .setHandleAudioBecomingNoisy(config.handleAudioBecomingNoisy)
        .setWakeMode(
          when (config.wakeMode) {
            WakeMode.NONE -> C.WAKE_MODE_NONE
            WakeMode.LOCAL -> C.WAKE_MODE_LOCAL
            WakeMode.NETWORK -> C.WAKE_MODE_NETWORK
          },
        ).setSkipSilenceEnabled(config.skipSilenceEnabled)
        .build()
    player.addListener(playerListener)
    // Notification channels exist only from API 26; below that, the id is still handed to the
    // notification provider.
    config.notificationChannelId?.let { id ->
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        getSystemService(NotificationManager::class.java)
          ?.createNotificationChannel(NotificationChannel(id, config.notificationChannelName ?: id, NotificationManager.IMPORTANCE_LOW))
      }
    }
    val notificationProvider =
      DefaultMediaNotificationProvider.Builder(this)
        .apply { config.notificationChannelId?.let { setChannelId(it) } }
        .build()
    // getIdentifier returns 0 when no drawable has that name, so an unknown icon name leaves the
    // provider's default icon.
    config.notificationSmallIcon
      ?.let { resources.getIdentifier(it, "drawable", packageName) }
      ?.takeIf { it != 0 }
      ?.let { notificationProvider.setSmallIcon(it) }
    setMediaNotificationProvider(notificationProvider)
    // The session wraps ConfiguredPlayer, so controllers' skip forward and back use the configured
    // intervals. The custom actions below call player directly.
    session = MediaLibrarySession.Builder(this, ConfiguredPlayer(player), callback).build()
  }

  override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession = session

  override fun onTaskRemoved(rootIntent: Intent?) {
    // With STOP, swiping the app's task away pauses playback and ends the service; any other
    // behaviour keeps the service's default.
    if (config.taskRemovedBehavior == TaskRemovedBehavior.STOP) pauseAllPlayersAndStopSelf() else super.onTaskRemoved(rootIntent)
  }

  override fun onDestroy() {
    // The sleep timer is cancelled before the player is released, because cancelling writes the
    // player's volume and pause setting. Pending progress posts and preloads are stopped next.
    cancelSleepTimer()
    handler.removeCallbacksAndMessages(null)
    preloads.values.forEach { it.cancel() }
    executor.shutdown()
    session.release()
    player.release()
    // Releasing and clearing the shared cache lets the next service open it afresh, with the size
    // configured then.
    sharedCache?.release()
    sharedCache = null
    super.onDestroy()
  }

  /** Skips forward and back by the configured intervals, which setCommands may change later. */
  private inner class ConfiguredPlayer(
    player: Player,
  ) : ForwardingPlayer(player) {
    /**
     * Intervals are stored in seconds; 15 gives 15000 ms.
     */
    override fun getSeekForwardIncrement(): Long = config.forwardInterval * 1000

    override fun getSeekBackIncrement(): Long = config.backwardInterval * 1000

    override fun seekForward() {
      val target = currentPosition + seekForwardIncrement
      // The target is clamped only when the duration is known. At 170 s, with a 15 s step and a
      // 180 s duration, it seeks to 180 s.
      seekTo(if (duration == C.TIME_UNSET) target else minOf(target, duration))
    }

    override fun seekBack() = seekTo(maxOf(currentPosition - seekBackIncrement, 0))
  }

  /** Controllers other than the app's own: the notification (and so the headset), cars, other apps. */
  private fun isRemote(controller: MediaSession.ControllerInfo): Boolean =
    controller.packageName != packageName || session.isMediaNotificationController(controller)

  /**
   * Remote controllers always get read access to the current item, timeline and metadata. Each
   * configured command adds the Player commands that carry it, and NEXT and PREVIOUS add both the
   * plain and the media-item variants.
   */
  private fun remotePlayerCommands(): Player.Commands =
    Player.Commands.Builder()
      .addAll(Player.COMMAND_GET_CURRENT_MEDIA_ITEM, Player.COMMAND_GET_TIMELINE, Player.COMMAND_GET_METADATA)
      .apply {
        config.availableCommands.forEach { command ->
          when (command) {
            PlayerCommand.SEEK -> add(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
            PlayerCommand.PLAY_PAUSE -> add(Player.COMMAND_PLAY_PAUSE)
            PlayerCommand.NEXT -> addAll(Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
            PlayerCommand.PREVIOUS -> addAll(Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
            PlayerCommand.STOP -> add(Player.COMMAND_STOP)
            PlayerCommand.SKIP_FORWARD -> add(Player.COMMAND_SEEK_FORWARD)
            PlayerCommand.SKIP_BACKWARD -> add(Player.COMMAND_SEEK_BACK)
          }
        }
      }.build()

  private val callback =
    object : MediaLibrarySession.Callback {
      override fun onConnect(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
      ): MediaSession.ConnectionResult {
        val builder = MediaSession.ConnectionResult.AcceptedResultBuilder(session)
        // Remote controllers are given no custom actions, so only the app's own controller can
        // send them.
        if (isRemote(controller)) return builder.setAvailablePlayerCommands(remotePlayerCommands()).build()
        val sessionCommands = MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS.buildUpon()
        // Each action is granted with an empty bundle; the session rejects an action that was not
        // granted before onCustomCommand sees it.
        CUSTOM_COMMANDS.forEach { sessionCommands.add(SessionCommand(it, Bundle.EMPTY)) }
        return builder.setAvailableSessionCommands(sessionCommands.build()).build()
      }

      override fun onCustomCommand(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
        customCommand: SessionCommand,
        args: Bundle,
      ): ListenableFuture<SessionResult> {
        // Bundle getters return 0 for absent keys, so a seek_to without positionMs goes to the
        // start. seek_by turns seconds into ms, so 2.5 becomes 2500.
        when (customCommand.customAction) {
          "trackplayer.play" -> {
            // With LIVE_EDGE, resuming a live item jumps to its default position rather than to
            // where it paused.
            if (config.liveResumeBehavior == LiveResumeBehavior.LIVE_EDGE && player.isCurrentMediaItemLive) player.seekToDefaultPosition()
            player.play()
          }
          "trackplayer.pause" -> player.pause()
          "trackplayer.stop" -> player.stop()
          "trackplayer.seek_to" -> player.seekTo(args.getLong("positionMs"))
          "trackplayer.seek_by" -> player.seekTo(player.currentPosition + (args.getDouble("offsetSeconds") * 1000).toLong())
          "trackplayer.seek_to_next" -> player.seekToNext()
          "trackplayer.seek_to_previous" -> player.seekToPrevious()
          "trackplayer.seek_to_live_edge" -> player.seekToDefaultPosition()
          "trackplayer.update_commands" -> {
            // Reloads the configuration, then pushes the new command set to each remote controller
            // already connected. Controllers that connect later read it in onConnect.
            config = PlayerConfig().load(this@TrackPlayerPlaybackService)
            session.connectedControllers.filter { isRemote(it) }.forEach {
              session.setAvailableCommands(it, MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS, remotePlayerCommands())
            }
          }
          "trackplayer.update_browse_tree" -> {
            browseTree = BrowseTree.load(this@TrackPlayerPlaybackService)
            // notifyChildrenChanged belongs to the library session, not to the MediaSession
            // parameter, hence the outer reference. Browsers learn that the root now has as many
            // children as there are categories.
            this@TrackPlayerPlaybackService.session.notifyChildrenChanged(ROOT_ID, browseTree.categories.size, null)
          }
          "trackplayer.update_progress_sync_headers" -> config = PlayerConfig().load(this@TrackPlayerPlaybackService)
          "trackplayer.sleep_after_time" -> sleepAfterTime(args.getDouble("seconds"), args.getDouble("fadeOutSeconds"))
          "trackplayer.sleep_after_media_item" -> sleepAfterMediaItem(args.getInt("index"))
          "trackplayer.cancel_sleep_timer" -> cancelSleepTimer()
          "trackplayer.preload" -> args.getString("uri")?.let { preload(it) }
          "trackplayer.cancel_preload" -> args.getString("uri")?.let { preloads.remove(it)?.cancel() }
          else -> return Futures.immediateFuture(SessionResult(SessionError.ERROR_NOT_SUPPORTED))
        }
        return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
      }

      override fun onGetLibraryRoot(
        session: MediaLibrarySession,
        browser: MediaSession.ControllerInfo,
        params: LibraryParams?,
      ): ListenableFuture<LibraryResult<MediaItem>> = Futures.immediateFuture(LibraryResult.ofItem(folder(ROOT_ID, null), params))

      override fun onGetChildren(
        session: MediaLibrarySession,
        browser: MediaSession.ControllerInfo,
        parentId: String,
        page: Int,
        pageSize: Int,
        params: LibraryParams?,
      ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
        // The root's children are the categories, shown as folders. Any other id is looked up
        // first as a category, then as an item with children, and an unknown id yields
        // ERROR_BAD_VALUE.
        val children =
          if (parentId == ROOT_ID) {
            browseTree.categories.map { folder(it.mediaId, it.title) }
          } else {
            (browseTree.findCategory(parentId)?.items ?: browseTree.findItem(parentId)?.children)
              ?.map { it.asMediaItem(this@TrackPlayerPlaybackService) }
          } ?: return Futures.immediateFuture(LibraryResult.ofError(SessionError.ERROR_BAD_VALUE))
        // Pages count from 0, so page 2 of size 10 skips 20 and takes 10. The product is taken as
        // a Long and capped at Int.MAX_VALUE, so a huge page number gives an empty page instead of
        // overflowing.
        val pageItems = children.drop((page.toLong() * pageSize).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()).take(pageSize)
        return Futures.immediateFuture(LibraryResult.ofItemList(pageItems, params))
      }

      override fun onGetItem(
        session: MediaLibrarySession,
        browser: MediaSession.ControllerInfo,
        mediaId: String,
      ): ListenableFuture<LibraryResult<MediaItem>> =
        Futures.immediateFuture(
          browseTree.findItem(mediaId)?.let { LibraryResult.ofItem(it.asMediaItem(this@TrackPlayerPlaybackService), null) }
            ?: LibraryResult.ofError(SessionError.ERROR_BAD_VALUE),
        )

      /** Playing one browsed item queues its playable siblings and starts at it. */
      override fun onSetMediaItems(
        mediaSession: MediaSession,
        controller: MediaSession.ControllerInfo,
        mediaItems: MutableList<MediaItem>,
        startIndex: Int,
        startPositionMs: Long,
      ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
        // Only a single item without a URI, as a browser sends, is expanded. Anything else, or an
        // id with no playable siblings, gets the default handling.
        val item = mediaItems.singleOrNull()?.takeIf { it.localConfiguration == null }
        val (siblings, index) =
          item?.let { browseTree.findPlayableSiblings(it.mediaId) }
            ?: return super.onSetMediaItems(mediaSession, controller, mediaItems, startIndex, startPositionMs)
        // The start index is the browsed item's place among its siblings; the caller's startIndex
        // is not used.
        return Futures.immediateFuture(
          MediaSession.MediaItemsWithStartPosition(
            siblings.map { it.asMediaItem(this@TrackPlayerPlaybackService) },
            index,
            startPositionMs,
          ),
        )
      }

      /** Items that arrive without a URI, as browsers send them, are looked up in the browse tree. */
      override fun onAddMediaItems(
        mediaSession: MediaSession,
        controller: MediaSession.ControllerInfo,
        mediaItems: MutableList<MediaItem>,
      ): ListenableFuture<MutableList<MediaItem>> =
        Futures.immediateFuture(
          mediaItems
            .map { item ->
              if (item.localConfiguration != null) item else browseTree.findItem(item.mediaId)?.asMediaItem(this@TrackPlayerPlaybackService) ?: item
            }.toMutableList(),
        )
    }

  private fun folder(
    mediaId: String,
    title: String?,
  ): MediaItem =
    MediaItem.Builder()
      .setMediaId(mediaId)
      .setMediaMetadata(MediaMetadata.Builder().setTitle(title).setIsBrowsable(true).setIsPlayable(false).build())
      .build()

  private val playerListener =
    object : Player.Listener {
      override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Removing first keeps at most one progress post pending, so repeated play events don't
        // stack loops.
        handler.removeCallbacks(progressSync)
        if (isPlaying) scheduleProgressSync()
      }

      override fun onPlayWhenReadyChanged(
        playWhenReady: Boolean,
        reason: Int,
      ) {
        // Acts only on the pauses caused by pauseAtEndOfMediaItems while an item-based sleep timer
        // is set.
        if (reason != Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM || sleepMediaItemIndex == C.INDEX_UNSET) return
        // If the current index is the chosen one, the pause stands and the timer ends; otherwise
        // playback resumes.
        if (player.currentMediaItemIndex == sleepMediaItemIndex) cancelSleepTimer() else player.play()
      }

      override fun onEvents(
        player: Player,
        events: Player.Events,
      ) {
        // A changed item or queue shifts the window of upcoming items, so preloading runs again.
        if (events.containsAny(Player.EVENT_MEDIA_ITEM_TRANSITION, Player.EVENT_TIMELINE_CHANGED)) preloadUpcoming()
      }
    }

  private fun scheduleProgressSync() {
    // An interval of 0 or less, or no URL, leaves the loop stopped. The interval is in seconds, so
    // 30 gives 30000 ms.
    if (config.progressSyncIntervalSeconds > 0 && config.progressSyncHttpUrl != null) {
      handler.postDelayed(progressSync, (config.progressSyncIntervalSeconds * 1000).toLong())
    }
  }

  /** Sends the playing item's progress to the configured URL, then schedules the next send. */
  private val progressSync: Runnable =
    Runnable {
      // Player state is read here on the main thread; only the POST runs on the thread pool.
      val url = config.progressSyncHttpUrl
      val item = player.currentMediaItem
      if (url != null && item != null) {
        // Times go out in seconds, so 12345 ms becomes 12.345. An unknown duration, which Media3
        // gives as a negative value, is sent as 0.
        val body =
          JSONObject()
            .put("mediaId", item.mediaId)
            .put("url", item.localConfiguration?.uri?.toString())
            .put("position", player.currentPosition / 1000.0)
            .put("duration", player.duration.coerceAtLeast(0) / 1000.0)
            .toString()
        val headers = config.progressSyncHttpHeaders.orEmpty()
        executor.execute { postProgress(url, body, headers) }
      }
      // Reschedules even when nothing was sent, so the loop survives a gap with no item;
      // scheduleProgressSync stops it once the URL is gone.
      scheduleProgressSync()
    }

  private fun postProgress(
    url: String,
    body: String,
    headers: Map<String, String>,
  ) {
    try {
      val connection = URL(url).openConnection() as HttpURLConnection
      connection.requestMethod = "POST"
      connection.doOutput = true
      connection.setRequestProperty("Content-Type", "application/json")
      headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
      connection.outputStream.use { it.write(body.toByteArray()) }
      // Reading the response code completes the request and waits for the reply, and the code
      // itself is discarded. IOExceptions are logged, with no retry.
      connection.responseCode
      connection.disconnect()
    } catch (e: IOException) {
      Log.w(TAG, "Progress sync to $url failed", e)
    }
  }

  /** Fills the cache with the item at this URI in the background; without a cache it does nothing. */
  private fun preload(uri: String) {
    val factory = cacheDataSourceFactory ?: return
    if (preloads.containsKey(uri)) return
    // The writer reads through the cache factory, so this URI's headers apply. The nulls leave out
    // a temporary buffer and a progress listener.
    val writer = CacheWriter(factory.createDataSource(), DataSpec(Uri.parse(uri)), null, null)
    preloads[uri] = writer
    executor.execute {
      try {
        writer.cache()
      } catch (e: IOException) {
        Log.w(TAG, "Preloading $uri stopped", e)
      } finally {
        // Removes only this writer, so if the URI was cancelled and preloaded again meanwhile, the
        // newer writer stays registered.
        preloads.remove(uri, writer)
      }
    }
  }

  private fun preloadUpcoming() {
    // Covers the next preloadWindow items, capped at the last index. At index 3, with a window of
    // 2 and 5 items, only index 4 is preloaded; at the last item the range is empty. Items without
    // a URI are skipped.
    for (index in player.currentMediaItemIndex + 1..minOf(player.currentMediaItemIndex + config.preloadWindow, player.mediaItemCount - 1)) {
      player.getMediaItemAt(index).localConfiguration?.let { preload(it.uri.toString()) }
    }
  }

  /** Counts down to the deadline, fading the volume out over the last part, then pauses. */
  private val sleepTick: Runnable =
    object : Runnable {
      override fun run() {
        val remaining = sleepDeadline - SystemClock.elapsedRealtime()
        if (remaining <= 0) {
          player.pause()
          cancelSleepTimer()
          return
        }
        // The fade starts once less than sleepFadeOutMs remains. With no fade (0) the test never
        // passes, so nothing divides by zero.
        if (remaining < sleepFadeOutMs) {
          // The volume at the fade's start is saved once, and each tick scales from it: with 1.0
          // saved, a 10 s fade and 5 s left, the volume is 0.5.
          val volume = volumeBeforeFade ?: player.volume.also { volumeBeforeFade = it }
          player.volume = volume * remaining / sleepFadeOutMs
        }
        storeSleepState(
          JSONObject().put("type", "time").put("remainingSeconds", remaining / 1000.0).put("fadeOutSeconds", sleepFadeOutMs / 1000.0),
        )
        // Ticks every 250 ms, or sooner when less time remains, so the last tick lands on the
        // deadline.
        handler.postDelayed(this, minOf(remaining, SLEEP_TICK_MS))
      }
    }

  private fun sleepAfterTime(
    seconds: Double,
    fadeOutSeconds: Double,
  ) {
    cancelSleepTimer()
    sleepDeadline = SystemClock.elapsedRealtime() + (seconds * 1000).toLong()
    sleepFadeOutMs = (fadeOutSeconds * 1000).toLong()
    // Running the tick now stores the state and starts the loop; 0 seconds pauses at once.
    sleepTick.run()
  }

  /** An index outside the queue is ignored. */
  private fun sleepAfterMediaItem(index: Int) {
    cancelSleepTimer()
    if (index !in 0 until player.mediaItemCount) return
    // The player pauses at the end of every item, so it stops right at the end of this one;
    // after the others the listener plays on.
    sleepMediaItemIndex = index
    player.pauseAtEndOfMediaItems = true
    storeSleepState(JSONObject().put("type", "mediaItem").put("index", index))
  }

  /** Ends the running timer, if any: the volume goes back and the stored state is removed. */
  private fun cancelSleepTimer() {
    handler.removeCallbacks(sleepTick)
    sleepMediaItemIndex = C.INDEX_UNSET
    player.pauseAtEndOfMediaItems = false
    volumeBeforeFade?.let { player.volume = it }
    volumeBeforeFade = null
    prefs.edit().remove(SLEEP_TIMER_KEY).apply()
  }

  private fun storeSleepState(state: JSONObject) {
    prefs.edit().putString(SLEEP_TIMER_KEY, state.toString()).apply()
  }

  companion object {
    private const val TAG = "TrackPlayerService"
    private const val ROOT_ID = "/"
    private const val SLEEP_TIMER_KEY = "sleep_timer_state"
    private const val SLEEP_TICK_MS = 250L
    /**
     * Granted to the app's own controller in onConnect. Each action must also be handled in
     * onCustomCommand, which answers ERROR_NOT_SUPPORTED to any other.
     */
    private val CUSTOM_COMMANDS =
      listOf(
        "trackplayer.play", "trackplayer.pause", "trackplayer.stop", "trackplayer.seek_to", "trackplayer.seek_by",
        "trackplayer.seek_to_next", "trackplayer.seek_to_previous", "trackplayer.seek_to_live_edge",
        "trackplayer.update_commands", "trackplayer.update_browse_tree", "trackplayer.update_progress_sync_headers",
        "trackplayer.sleep_after_time", "trackplayer.sleep_after_media_item", "trackplayer.cancel_sleep_timer",
        "trackplayer.preload", "trackplayer.cancel_preload",
      )

    /** The disk cache while a service with a configured cache runs; null otherwise. */
    @Volatile var sharedCache: SimpleCache? = null

    /** Removes everything from the cache. */
    fun clearCache() {
      sharedCache?.let { cache -> cache.keys.forEach { cache.removeResource(it) } }
    }
  }
}
