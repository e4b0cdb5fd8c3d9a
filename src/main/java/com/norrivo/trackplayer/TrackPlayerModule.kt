/*
 * Bridges React Native calls to a Media3 MediaController that is connected to the
 * TrackPlayerPlaybackService session, and turns the controller's player callbacks back into JS
 * events. setupPlayer stores the config and then builds the controller asynchronously. Until the
 * wrapper holds a controller, every call that goes through it sees null and does nothing.
 * Transport and configuration requests go to the service as named custom session commands with
 * Bundle arguments. Queue edits call controller methods directly and then emit QueueChangedEvent.
 * Getters are blocking synchronous methods that read through controller.sync and fall back to
 * defaults when there is no controller. Persisted state (PlayerConfig, BrowseTree, sleep timer)
 * lives outside the controller, and a custom command tells the service to reload it.
 */
package com.norrivo.trackplayer

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.cache.ContentMetadata
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import com.norrivo.trackplayer.extensions.emitEvent
import com.norrivo.trackplayer.models.BrowseTree
import com.norrivo.trackplayer.models.IsPlayingChangedEvent
import com.norrivo.trackplayer.models.MediaHeaders
import com.norrivo.trackplayer.models.MediaItemTransitionEvent
import com.norrivo.trackplayer.models.MediaMetadataChangedEvent
import com.norrivo.trackplayer.models.PlaybackErrorEvent
import com.norrivo.trackplayer.models.PlaybackStateChangedEvent
import com.norrivo.trackplayer.models.PlayerConfig
import com.norrivo.trackplayer.models.QueueChangedEvent
import com.norrivo.trackplayer.models.TrackPlayerMediaItem
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.google.common.util.concurrent.MoreExecutors
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Acts as both the JS-facing module and a Player.Listener; it registers itself on the controller
 * once connected, so player callbacks arrive here and are re-emitted as JS events.
 */
internal class TrackPlayerModule(
    private val context: ReactApplicationContext,
) : TrackPlayerSpec(context), Player.Listener {

    /**
     * All player access goes through this wrapper: run for fire-and-forget calls with a nullable
     * MediaController receiver, sync for calls that return a value, and set/get to swap or read
     * the instance.
     */
    private val controller: MainThreadMediaController = MainThreadMediaController()
    /**
     * Last metadata event actually emitted, kept to drop repeats; it is reset on each item
     * transition so the same metadata on a new item is emitted again.
     */
    private var lastMediaMetadata: MediaMetadataChangedEvent? = null

    override fun getName(): String {
        return NAME
    }

    /**
     * The config is stored before the session connection is requested, so it is already persisted
     * by the time the controller exists.
     */
    @ReactMethod
    override fun setupPlayer(map: ReadableMap) {
        PlayerConfig
            .fromReadableMap(map)
            .store(context)

        controller.run {
            MediaController.Builder(
                context,
                SessionToken(context, ComponentName(context, TrackPlayerPlaybackService::class.java)),
            ).buildAsync().also { future ->
                future.addListener(
                    {
                        // The listener runs on the direct executor, that is, on whichever thread
                        // completes the future. This module is attached as a listener before the
                        // controller is published, and only then is the service asked to rebuild
                        // its browse tree.
                        future.get()?.apply {
                            addListener(this@TrackPlayerModule)
                            controller.set(this)
                        }?.sendCustomCommand(
                            SessionCommand("trackplayer.update_browse_tree", Bundle.EMPTY),
                            Bundle.EMPTY
                        )
                    },
                    MoreExecutors.directExecutor(),
                )
            }
        }
    }

    @ReactMethod
    override fun play() {
        // Play, pause, stop, both skips and the live-edge seek carry empty arguments; how each is
        // carried out is decided by whoever handles the custom command.
        controller.run { this?.sendCustomCommand(SessionCommand("trackplayer.play", Bundle.EMPTY), Bundle.EMPTY) }
    }

    @ReactMethod
    override fun seekToLiveEdge() {
        controller.run { this?.sendCustomCommand(SessionCommand("trackplayer.seek_to_live_edge", Bundle.EMPTY), Bundle.EMPTY) }
    }

    @ReactMethod
    override fun pause() {
        controller.run { this?.sendCustomCommand(SessionCommand("trackplayer.pause", Bundle.EMPTY), Bundle.EMPTY) }
    }

    @ReactMethod
    override fun stop() {
        controller.run { this?.sendCustomCommand(SessionCommand("trackplayer.stop", Bundle.EMPTY), Bundle.EMPTY) }
    }

    @ReactMethod
    override fun seekTo(position: Double) {
        // Seconds become whole milliseconds, truncated: 12.3456 s is sent as 12345 ms.
        controller.run {
            this?.sendCustomCommand(
                SessionCommand("trackplayer.seek_to", Bundle.EMPTY),
                Bundle().apply { putLong("positionMs", (position * 1000).toLong()) },
            )
        }
    }

    @ReactMethod
    override fun seekBy(offset: Double) {
        // The offset is sent as raw seconds, and any conversion is left to the receiver.
        controller.run {
            this?.sendCustomCommand(
                SessionCommand("trackplayer.seek_by", Bundle.EMPTY),
                Bundle().apply { putDouble("offsetSeconds", offset) },
            )
        }
    }

    @ReactMethod
    override fun skipToNext() {
        controller.run { this?.sendCustomCommand(SessionCommand("trackplayer.seek_to_next", Bundle.EMPTY), Bundle.EMPTY) }
    }

    @ReactMethod
    override fun skipToPrevious() {
        controller.run { this?.sendCustomCommand(SessionCommand("trackplayer.seek_to_previous", Bundle.EMPTY), Bundle.EMPTY) }
    }

    @ReactMethod
    override fun skipToIndex(index: Double) {
        controller.run {
            // The index is truncated, and an index outside the queue is silently ignored: with 5
            // items, 5.0 does nothing, while 4.9 becomes 4 and seeks to the start of that item.
            this?.takeIf { index.toInt() in 0 until mediaItemCount }?.seekTo(index.toInt(), 0L)
        }
    }

    @ReactMethod
    override fun retry() {
        // Calling prepare again lets a player that was left idle by an error start loading its
        // current item again.
        controller.run { this?.prepare() }
    }

    @ReactMethod
    override fun clearCache() {
        // This runs off the calling thread, on a new single-thread executor each call, which is
        // shut down so that its thread ends once the cache is cleared.
        Executors.newSingleThreadExecutor().apply { execute { TrackPlayerPlaybackService.clearCache() } }.shutdown()
    }

    @ReactMethod
    override fun setPlaybackSpeed(speed: Double) {
        controller.run { this?.setPlaybackSpeed(speed.toFloat()) }
    }

    @ReactMethod
    override fun setVolume(volume: Double) {
        // Volume is clamped to the player's 0..1 range: 1.5 becomes 1.0 and -0.2 becomes 0.0.
        controller.run { this?.volume = volume.toFloat().coerceIn(0f, 1f) }
    }

    @ReactMethod
    override fun setMediaItem(map: ReadableMap) {
        // The item is parsed before the controller is touched. QueueChangedEvent is emitted right
        // after the call, whether or not a controller exists.
        val mediaItem = TrackPlayerMediaItem.fromReadableMap(map)
        controller.run {
            this?.setMediaItem(mediaItem.asMediaItem(context))
            this?.prepare()
        }
        context.emitEvent(QueueChangedEvent())
    }

    @ReactMethod
    override fun setMediaItems(data: ReadableArray, startIndex: Double) {
        val mediaItems = readableArrayToMediaItems(data)
        controller.run {
            // startIndex is truncated and playback starts at position 0 of that item.
            this?.setMediaItems(mediaItems, startIndex.toInt(), 0L)
            this?.prepare()
        }
        context.emitEvent(QueueChangedEvent())
    }

    @ReactMethod
    override fun addMediaItem(map: ReadableMap) {
        val mediaItem = TrackPlayerMediaItem.fromReadableMap(map).asMediaItem(context)
        controller.run { this?.addMediaItem(mediaItem) }
        context.emitEvent(QueueChangedEvent())
    }

    @ReactMethod
    override fun addMediaItems(data: ReadableArray) {
        val mediaItems = readableArrayToMediaItems(data)
        controller.run { this?.addMediaItems(mediaItems) }
        context.emitEvent(QueueChangedEvent())
    }

    @ReactMethod
    override fun insertMediaItem(index: Double, map: ReadableMap) {
        val mediaItem = TrackPlayerMediaItem.fromReadableMap(map).asMediaItem(context)
        // The index is passed to Media3 without a range check, unlike skipToIndex.
        controller.run { this?.addMediaItem(index.toInt(), mediaItem) }
        context.emitEvent(QueueChangedEvent())
    }

    @ReactMethod
    override fun insertMediaItems(index: Double, data: ReadableArray) {
        val mediaItems = readableArrayToMediaItems(data)
        controller.run { this?.addMediaItems(index.toInt(), mediaItems) }
        context.emitEvent(QueueChangedEvent())
    }

    @ReactMethod
    override fun removeMediaItem(index: Double) {
        controller.run { this?.removeMediaItem(index.toInt()) }
        context.emitEvent(QueueChangedEvent())
    }

    @ReactMethod
    override fun removeMediaItems(fromIndex: Double, toIndex: Double) {
        // Media3 treats fromIndex as inclusive and toIndex as exclusive, so (1, 3) removes the
        // items at indices 1 and 2.
        controller.run { this?.removeMediaItems(fromIndex.toInt(), toIndex.toInt()) }
        context.emitEvent(QueueChangedEvent())
    }

    @ReactMethod
    override fun clear() {
        controller.run { this?.clearMediaItems() }
        context.emitEvent(QueueChangedEvent())
    }

    @ReactMethod
    override fun replaceMediaItem(index: Double, map: ReadableMap) {
        val mediaItem = TrackPlayerMediaItem.fromReadableMap(map).asMediaItem(context)
        controller.run { this?.replaceMediaItem(index.toInt(), mediaItem) }
        context.emitEvent(QueueChangedEvent())
    }

    @ReactMethod
    override fun moveMediaItem(fromIndex: Double, toIndex: Double) {
        controller.run { this?.moveMediaItem(fromIndex.toInt(), toIndex.toInt()) }
        context.emitEvent(QueueChangedEvent())
    }

    @ReactMethod
    override fun updateMetadata(index: Double, metadata: ReadableMap) {
        // Only keys present in the map are changed; a present key with a null value clears that
        // field, for example artworkUrl: null removes the artwork. Unlike the other queue edits,
        // no QueueChangedEvent is emitted here.
        controller.run {
            val idx = index.toInt()
            if (this != null && idx >= 0 && idx < mediaItemCount) {
                val oldItem = getMediaItemAt(idx)
                val oldMetadata = oldItem.mediaMetadata
                val newMetadata = MediaMetadata.Builder()
                    .populate(oldMetadata)
                    .apply {
                        if (metadata.hasKey("title")) setTitle(metadata.getString("title"))
                        if (metadata.hasKey("artist")) setArtist(metadata.getString("artist"))
                        if (metadata.hasKey("albumTitle")) setAlbumTitle(metadata.getString("albumTitle"))
                        if (metadata.hasKey("artworkUrl")) {
                            val url = metadata.getString("artworkUrl")
                            setArtworkUri(url?.let { Uri.parse(it) })
                        }
                    }
                    .build()
                // buildUpon keeps the item's id, URI and other settings, so only the metadata
                // changes when the item is replaced in place.
                val newItem = oldItem.buildUpon().setMediaMetadata(newMetadata).build()
                replaceMediaItem(idx, newItem)
            }
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getPlaybackState(): String =
        controller.sync {
            // A missing controller or an unrecognised state reads as "idle", matching the mapping
            // used for state-change events.
            when (this?.playbackState) {
                Player.STATE_IDLE -> "idle"
                Player.STATE_BUFFERING -> "buffering"
                Player.STATE_READY -> "ready"
                Player.STATE_ENDED -> "ended"
                else -> "idle"
            }
        }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun isPlaying(): Boolean = controller.sync { this?.isPlaying == true }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getProgress(): WritableMap =
        controller.sync {
            Arguments.createMap().apply {
                // With no controller, every field is reported as zero.
                if (this@sync == null) {
                    putDouble("position", 0.0)
                    putDouble("duration", 0.0)
                    putDouble("buffered", 0.0)
                    putDouble("cached", 0.0)
                } else {
                    val durationMs = duration
                    putDouble("position", currentPosition / 1000.0)
                    // An unknown duration (C.TIME_UNSET, before the item is ready or for a live
                    // stream) is reported as 0.
                    val durationSeconds = durationMs.coerceAtLeast(0L) / 1000.0
                    putDouble("duration", durationSeconds)
                    putDouble("buffered", bufferedPosition / 1000.0)

                    // The cached amount is read from the shared cache, keyed by the current item's
                    // URI string, and only when the duration is known and positive.
                    val cache = TrackPlayerPlaybackService.sharedCache
                    val itemUri = currentMediaItem?.localConfiguration?.uri?.toString()
                    if (cache != null && itemUri != null && durationMs > 0) {
                        val metadata = cache.getContentMetadata(itemUri)
                        val contentLength = ContentMetadata.getContentLength(metadata)
                        if (contentLength > 0) {
                            val cachedBytes = cache.getCachedBytes(itemUri, 0, contentLength)
                            // Cached bytes are scaled to seconds on the assumption that bytes map
                            // evenly to time: 2,500,000 of 10,000,000 bytes on a 200 s item gives
                            // 0.25 × 200 = 50 s.
                            val cachedFraction = cachedBytes.toDouble() / contentLength.toDouble()
                            putDouble("cached", cachedFraction * durationSeconds)
                        } else {
                            putDouble("cached", 0.0)
                        }
                    } else {
                        putDouble("cached", 0.0)
                    }
                }
            }
        }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getPlaybackSpeed(): Double = controller.sync { this?.playbackParameters?.speed?.toDouble() ?: 1.0 }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getVolume(): Double = controller.sync { this?.volume?.toDouble() ?: 1.0 }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getActiveMediaItem(): WritableMap? =
        controller.sync {
            this?.currentMediaItem?.let {
                TrackPlayerMediaItem.fromMediaItem(it).toWritableMap()
            }
        }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getActiveMediaItemIndex(): Double? =
        controller.sync {
            // An empty queue reports null instead of an index; with no controller the else branch
            // also yields null through the safe calls.
            when (this?.mediaItemCount) {
                0 -> null
                else -> this?.currentMediaItemIndex?.toDouble()
            }
        }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getQueue(): WritableArray =
        controller.sync {
            // The array is created up front so that, with no controller, JS still receives an
            // empty list.
            val items: WritableArray = Arguments.createArray()
            this?.run {
                for (i in 0 until this.mediaItemCount) {
                    val item = TrackPlayerMediaItem.fromMediaItem(getMediaItemAt(i))
                    items.pushMap(item.toWritableMap())
                }
            }
            items
        }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getRepeatMode(): String =
        controller.sync {
            when (this?.repeatMode) {
                Player.REPEAT_MODE_ONE -> "one"
                Player.REPEAT_MODE_ALL -> "all"
                Player.REPEAT_MODE_OFF -> "off"
                else -> "off"
            }
        }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun isShuffleEnabled(): Boolean = controller.sync { this?.shuffleModeEnabled == true }

    @ReactMethod
    override fun setCommands(commands: ReadableMap) {
        // The stored config is loaded, merged with the new commands and stored again before the
        // service is notified, so the notification is sent only after the stored config is
        // updated.
        PlayerConfig()
            .load(context)
            .withCommands(commands)
            .store(context)

        controller.run { this?.sendCustomCommand(SessionCommand("trackplayer.update_commands", Bundle.EMPTY), Bundle.EMPTY) }
    }

    @ReactMethod
    override fun setRepeatMode(mode: String) {
        // Any string other than "one" or "all" turns repeat off.
        val repeatMode = when (mode) {
            "one" -> Player.REPEAT_MODE_ONE
            "all" -> Player.REPEAT_MODE_ALL
            else -> Player.REPEAT_MODE_OFF
        }

        controller.run { this?.repeatMode = repeatMode }
    }

    @ReactMethod
    override fun setShuffleEnabled(enabled: Boolean) {
        controller.run { this?.shuffleModeEnabled = enabled }
    }

    @ReactMethod
    override fun setBrowseTree(categories: ReadableArray) {
        // The browse tree is persisted first; the custom command then asks the session side to
        // pick it up.
        BrowseTree
            .fromReadableArray(categories)
            .store(context)

        controller.run { this?.sendCustomCommand(SessionCommand("trackplayer.update_browse_tree", Bundle.EMPTY), Bundle.EMPTY) }
    }

    @ReactMethod
    override fun updateProgressSyncHeaders(headers: ReadableMap) {
        val existing = PlayerConfig().load(context)
        // The new map replaces all existing headers rather than merging with them; keys whose
        // value reads as null are dropped.
        val newHeaders = mutableMapOf<String, String>()
        val iterator = headers.keySetIterator()
        while (iterator.hasNextKey()) {
            val key = iterator.nextKey()
            headers.getString(key)?.let { newHeaders[key] = it }
        }
        existing.copy(progressSyncHttpHeaders = newHeaders).store(context)
        controller.run { this?.sendCustomCommand(SessionCommand("trackplayer.update_progress_sync_headers", Bundle.EMPTY), Bundle.EMPTY) }
    }

    @ReactMethod
    override fun sleepAfterTime(seconds: Double, fadeOutSeconds: Double) {
        controller.run {
            // Both durations are passed through in seconds.
            val args = Bundle().apply {
                putDouble("seconds", seconds)
                putDouble("fadeOutSeconds", fadeOutSeconds)
            }
            this?.sendCustomCommand(SessionCommand("trackplayer.sleep_after_time", Bundle.EMPTY), args)
        }
    }

    @ReactMethod
    override fun sleepAfterMediaItemAtIndex(index: Double) {
        controller.run {
            // The index is truncated before it is sent.
            val args = Bundle().apply { putInt("index", index.toInt()) }
            this?.sendCustomCommand(SessionCommand("trackplayer.sleep_after_media_item", Bundle.EMPTY), args)
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getSleepTimer(): WritableMap? {
        // Reads the persisted timer state directly from shared preferences, so it works without a
        // controller.
        val prefs = context.getSharedPreferences(PLAYER_PREFS_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString("sleep_timer_state", null) ?: return null
        return try {
            val obj = JSONObject(json)
            val type = obj.getString("type")
            Arguments.createMap().apply {
                putString("type", type)
                // Any type other than "time" is read in the item-index form.
                if (type == "time") {
                    putDouble("remainingSeconds", obj.getDouble("remainingSeconds"))
                    putDouble("fadeOutSeconds", obj.getDouble("fadeOutSeconds"))
                } else {
                    putInt("index", obj.getInt("index"))
                }
            }
        } catch (e: Exception) {
            // Missing or malformed fields, for example JSON without "type", make the result null
            // rather than throwing to JS.
            null
        }
    }

    @ReactMethod
    override fun cancelSleepTimer() {
        controller.run { this?.sendCustomCommand(SessionCommand("trackplayer.cancel_sleep_timer", Bundle.EMPTY), Bundle.EMPTY) }
    }

    @ReactMethod
    override fun preload(item: ReadableMap, duration: Double) {
        // An item without a usable URL is ignored and no command is sent; only the resolved URI
        // reaches the session.
        val uri = extractUrl(item) ?: return
        controller.run {
            val args = Bundle().apply {
                putString("uri", uri)
            }
            this?.sendCustomCommand(SessionCommand("trackplayer.preload", Bundle.EMPTY), args)
        }
    }

    @ReactMethod
    override fun cancelPreload(item: ReadableMap) {
        // The URI is resolved the same way as in preload, so a cancel matches the string a preload
        // sent for the same item.
        val uri = extractUrl(item) ?: return
        controller.run {
            val args = Bundle().apply { putString("uri", uri) }
            this?.sendCustomCommand(SessionCommand("trackplayer.cancel_preload", Bundle.EMPTY), args)
        }
    }

    private fun extractUrl(item: ReadableMap): String? {
        // The url may be a plain string or a map carrying a "uri" string; any other type, or a
        // missing key, yields null.
        val rawUrl: String = if (item.hasKey("url")) {
            when (item.getDynamic("url").type) {
                ReadableType.String -> item.getDynamic("url").asString() ?: return null
                ReadableType.Map -> item.getMap("url")?.getString("uri") ?: return null
                else -> return null
            }
        } else return null
        // The raw value goes through the same asset resolution that TrackPlayerMediaItem provides.
        return TrackPlayerMediaItem.resolveAssetUrl(context, rawUrl)
    }

    @ReactMethod
    override fun destroy() {
        controller.run {
            // The listener is removed before release so the released controller sends no further
            // events. Setting the wrapper to null turns later calls into no-ops until setupPlayer
            // runs again.
            this?.removeListener(this@TrackPlayerModule)
            this?.release()
            controller.set(null)
        }
        MediaHeaders.clear()
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        context.emitEvent(IsPlayingChangedEvent(isPlaying))
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // The metadata cache is cleared even when there is no controller; without one, the
        // transition event itself is skipped.
        lastMediaMetadata = null
        val mediaController = controller.get() ?: return
        context.emitEvent(MediaItemTransitionEvent(mediaItem?.let { TrackPlayerMediaItem.fromMediaItem(it).toWritableMap() }, mediaController.currentMediaItemIndex))
    }

    override fun onPlayerError(error: PlaybackException) {
        val code = classifyError(error)
        // A null error message is replaced with a fixed fallback text.
        context.emitEvent(PlaybackErrorEvent(code, error.message ?: "Unknown playback error"))
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Same mapping as getPlaybackState, so event values and polled values agree.
        val stateString =
            when (playbackState) {
                Player.STATE_IDLE -> "idle"
                Player.STATE_BUFFERING -> "buffering"
                Player.STATE_READY -> "ready"
                Player.STATE_ENDED -> "ended"
                else -> "idle"
            }
        context.emitEvent(PlaybackStateChangedEvent(stateString))
    }

    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
        val event =
            MediaMetadataChangedEvent(
                title = mediaMetadata.title?.toString(),
                artist = mediaMetadata.artist?.toString(),
                albumTitle = mediaMetadata.albumTitle?.toString(),
                artworkUri = mediaMetadata.artworkUri?.toString(),
                genre = mediaMetadata.genre?.toString(),
            )

        // Metadata with every field null is never emitted. An event equal to the last one emitted
        // is dropped.
        if (event.title != null || event.artist != null || event.albumTitle != null || event.artworkUri != null || event.genre != null) {
            if (event == lastMediaMetadata) return
            lastMediaMetadata = event
            context.emitEvent(event)
        }
    }

    private fun classifyError(error: PlaybackException): String =
        when (error.errorCode) {
            PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW,
            PlaybackException.ERROR_CODE_TIMEOUT,
            PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
            -> "network"
            PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE,
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
            PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND,
            PlaybackException.ERROR_CODE_IO_NO_PERMISSION,
            PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED,
            PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE,
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED,
            -> "source"
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
            PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
            PlaybackException.ERROR_CODE_DECODING_RESOURCES_RECLAIMED,
            -> "renderer"
            PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED,
            PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED,
            PlaybackException.ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED,
            PlaybackException.ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED,
            -> "renderer"
            PlaybackException.ERROR_CODE_DRM_UNSPECIFIED,
            PlaybackException.ERROR_CODE_DRM_SCHEME_UNSUPPORTED,
            PlaybackException.ERROR_CODE_DRM_PROVISIONING_FAILED,
            PlaybackException.ERROR_CODE_DRM_CONTENT_ERROR,
            PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED,
            PlaybackException.ERROR_CODE_DRM_DISALLOWED_OPERATION,
            PlaybackException.ERROR_CODE_DRM_SYSTEM_ERROR,
            PlaybackException.ERROR_CODE_DRM_DEVICE_REVOKED,
            PlaybackException.ERROR_CODE_DRM_LICENSE_EXPIRED,
            -> "source"
            else -> "unknown"
        }

    private fun readableArrayToMediaItems(data: ReadableArray): List<MediaItem> =
        buildList {
            // Null entries are skipped, so positions in the result can shift: [a, null, b] yields
            // two items with b at index 1.
            for (i in 0 until data.size()) {
                val item: ReadableMap? = data.getMap(i)
                if (item != null) {
                    add(
                        TrackPlayerMediaItem
                            .fromReadableMap(item)
                            .asMediaItem(context),
                    )
                }
            }
        }

    /**
     * Listener bookkeeping is empty; events are emitted without tracking JS subscriptions.
     */
    override fun addListener(eventType: String) {}

    override fun removeListeners(count: Double) {}

    companion object {
        const val NAME = "TrackPlayer"
        /**
         * The shared preferences file that getSleepTimer reads the sleep timer state from.
         */
        const val PLAYER_PREFS_NAME = "TrackPlayerPrefs"
    }
}
