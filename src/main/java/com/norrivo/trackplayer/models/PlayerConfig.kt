/*
 * PlayerConfig holds the player settings that arrive from JavaScript as a bridge ReadableMap. It
 * is persisted as JSON under a single key in the "TrackPlayerPrefs" preferences. fromReadableMap
 * builds a full config from a setup map, and any missing key falls back to the matching
 * constructor default. withCommands returns a copy with only the remote-control fields replaced.
 * store saves the config and load reads it back, so a config stored after setup or a commands
 * update can be restored later.
 */
package com.norrivo.trackplayer.models

import android.content.Context
import com.facebook.react.bridge.ReadableMap
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Player configuration, persisted as JSON in shared preferences.
 */
@Serializable
data class PlayerConfig(
    val contentType: String = "music",
    val handleAudioBecomingNoisy: Boolean = true,
    val autoUpdateMetadataFromStream: Boolean = true,
    val liveResumeBehavior: LiveResumeBehavior = LiveResumeBehavior.POSITION,
    val audioMixing: String = "exclusive",
    val wakeMode: WakeMode = WakeMode.NONE,
    val skipSilenceEnabled: Boolean = false,
    val taskRemovedBehavior: TaskRemovedBehavior = TaskRemovedBehavior.CONTINUE,
    val availableCommands: List<PlayerCommand> = listOf(PlayerCommand.PLAY_PAUSE),
    val remoteControlHandling: RemoteControlHandling = RemoteControlHandling.NATIVE,
    val perCommandHandling: Map<String, RemoteControlHandling> = emptyMap(),
    val forwardInterval: Long = 15L,
    val backwardInterval: Long = 15L,
    val notificationChannelId: String? = null,
    val notificationChannelName: String? = null,
    val notificationSmallIcon: String? = null,
    val cacheMaxSizeBytes: Long? = null,
    val preloadWindow: Int = 0,
    val castReceiverAppId: String? = null,
    val progressSyncIntervalSeconds: Double = 0.0,
    val progressSyncHttpUrl: String? = null,
    val progressSyncHttpHeaders: Map<String, String>? = null
) : Loadable {

    /**
     * Serializes every field with the generated serializer and writes it under PLAYER_CONFIG_KEY,
     * replacing whatever was stored before. apply() updates the in-memory preferences at once and
     * writes to disk asynchronously.
     */
    override fun store(context: Context) {
        val prefs = context.getSharedPreferences(
            "TrackPlayerPrefs", Context.MODE_PRIVATE
        )
        prefs.edit()
            .putString(PLAYER_CONFIG_KEY, Json.encodeToString(serializer(), this))
            .apply()
    }

    /**
     * The result does not depend on the receiver's fields: it is either the stored config or a
     * fresh default PlayerConfig when nothing has been stored yet.
     */
    override fun load(context: Context): PlayerConfig {
        val prefs = context.getSharedPreferences(
            "TrackPlayerPrefs", Context.MODE_PRIVATE
        )
        val json = prefs.getString(PLAYER_CONFIG_KEY, null)
        return if (json != null) {
            Json.decodeFromString(serializer(), json)
        } else {
            PlayerConfig()
        }
    }

    /**
     * Returns a copy of this config, so fields the commands map leaves out keep their current
     * values. A missing or unknown "handling" string keeps the current handling mode.
     */
    fun withCommands(commands: ReadableMap): PlayerConfig {
        val mode = commands.getString("handling")
        val newHandling = when (mode) {
            "native" -> RemoteControlHandling.NATIVE
            "js" -> RemoteControlHandling.JS
            "hybrid" -> RemoteControlHandling.HYBRID
            else -> this.remoteControlHandling
        }
        // Per-command handling is only read in hybrid mode; otherwise the stored map is kept.
        val newPerCommand = if (newHandling == RemoteControlHandling.HYBRID && commands.hasKey("perCommandHandling")) {
            val perCmdMap = commands.getMap("perCommandHandling")
            // When the key is present but holds null, overrides are cleared to an empty map rather
            // than kept.
            if (perCmdMap != null) {
                val map = mutableMapOf<String, RemoteControlHandling>()
                val keyIterator = perCmdMap.keySetIterator()
                while (keyIterator.hasNextKey()) {
                    val key = keyIterator.nextKey()
                    // Any value other than "js", including "hybrid" or null, becomes NATIVE. For
                    // example {"next":"js","seek":"x"} gives next to JS and seek to NATIVE.
                    map[key] = when (perCmdMap.getString(key)) {
                        "native" -> RemoteControlHandling.NATIVE
                        "js" -> RemoteControlHandling.JS
                        else -> RemoteControlHandling.NATIVE
                    }
                }
                map
            } else emptyMap()
        } else this.perCommandHandling
        // Unrecognised capability names are dropped, so ["seek","foo","next"] yields [SEEK, NEXT].
        // An empty array yields an empty list. A null array keeps the existing commands.
        val newCommands = if (commands.hasKey("capabilities")) {
            commands.getArray("capabilities")?.toArrayList()?.mapNotNull { name ->
                when (name) {
                    "seek" -> PlayerCommand.SEEK
                    "playPause" -> PlayerCommand.PLAY_PAUSE
                    "next" -> PlayerCommand.NEXT
                    "previous" -> PlayerCommand.PREVIOUS
                    "stop" -> PlayerCommand.STOP
                    "skipForward" -> PlayerCommand.SKIP_FORWARD
                    "skipBackward" -> PlayerCommand.SKIP_BACKWARD
                    else -> null
                }
            } ?: this.availableCommands
        } else this.availableCommands
        // The intervals come in as doubles and toLong truncates them toward zero, so 7.9 is stored
        // as 7.
        return copy(
            availableCommands = newCommands,
            remoteControlHandling = newHandling,
            perCommandHandling = newPerCommand,
            forwardInterval = if (commands.hasKey("forwardInterval"))
                commands.getDouble("forwardInterval").toLong() else this.forwardInterval,
            backwardInterval = if (commands.hasKey("backwardInterval"))
                commands.getDouble("backwardInterval").toLong() else this.backwardInterval,
        )
    }

    companion object {
        /**
         * This key is shared by store and load, so both must use the same string for a saved
         * config to be found.
         */
        private const val PLAYER_CONFIG_KEY = "player_config"

        /**
         * The android, cache and progressSync sub-maps are optional. Each field read from them
         * falls back to its default when the sub-map or the key is absent.
         */
        fun fromReadableMap(map: ReadableMap): PlayerConfig {
            return PlayerConfig(
                contentType = map.getString("contentType") ?: "music",
                handleAudioBecomingNoisy = if (map.hasKey("handleAudioBecomingNoisy")) map.getBoolean("handleAudioBecomingNoisy") else true,
                autoUpdateMetadataFromStream = if (map.hasKey("autoUpdateMetadataFromStream")) map.getBoolean("autoUpdateMetadataFromStream") else true,
                liveResumeBehavior = when (map.getString("liveResumeBehavior")) {
                    "live-edge" -> LiveResumeBehavior.LIVE_EDGE
                    else -> LiveResumeBehavior.POSITION
                },
                audioMixing = map.getString("audioMixing") ?: "exclusive",
                wakeMode = when (map.getMap("android")?.getString("wakeMode")) {
                    "local" -> WakeMode.LOCAL
                    "network" -> WakeMode.NETWORK
                    else -> WakeMode.NONE
                },
                skipSilenceEnabled = if (map.getMap("android")?.hasKey("skipSilenceEnabled") == true) map.getMap("android")!!.getBoolean("skipSilenceEnabled") else false,
                taskRemovedBehavior = when (map.getMap("android")?.getString("taskRemovedBehavior")) {
                    "stop" -> TaskRemovedBehavior.STOP
                    else -> TaskRemovedBehavior.CONTINUE
                },
                notificationChannelId = map.getMap("android")?.getMap("notification")?.getString("channelId"),
                notificationChannelName = map.getMap("android")?.getMap("notification")?.getString("channelName"),
                notificationSmallIcon = map.getMap("android")?.getMap("notification")?.getString("smallIcon"),
                // 500 MB when a cache is configured without an explicit size
                cacheMaxSizeBytes = map.getMap("cache")?.let {
                    // With a "cache" map but no maxSizeBytes, the limit is 500 × 1024 × 1024 =
                    // 524,288,000 bytes. With no "cache" map at all, the field stays null.
                    if (it.hasKey("maxSizeBytes")) it.getDouble("maxSizeBytes").toLong() else 500L * 1024 * 1024
                },
                preloadWindow = map.getMap("cache")
                    ?.let { if (it.hasKey("preloading")) it.getMap("preloading") else null }
                    ?.let { if (it.hasKey("window")) it.getInt("window") else 0 }
                    ?: 0,
                castReceiverAppId = map.getMap("android")?.let {
                    // The cast receiver id is read from android.cast as a plain string. It is null
                    // when the android map or that key is absent.
                    if (it.hasKey("cast")) it.getString("cast") else null
                },
                progressSyncIntervalSeconds = map.getMap("progressSync")?.let {
                    // The interval is 0.0 both when progressSync is absent and when it lacks
                    // intervalSeconds.
                    if (it.hasKey("intervalSeconds")) it.getDouble("intervalSeconds") else 0.0
                } ?: 0.0,
                progressSyncHttpUrl = map.getMap("progressSync")?.getMap("http")?.getString("url"),
                progressSyncHttpHeaders = map.getMap("progressSync")?.getMap("http")?.getMap("headers")?.let { headersMap ->
                    val result = mutableMapOf<String, String>()
                    val keyIterator = headersMap.keySetIterator()
                    while (keyIterator.hasNextKey()) {
                        val key = keyIterator.nextKey()
                        // A header whose value reads as null is skipped by continue, so the result
                        // holds only non-null string values. It may be empty if every value is
                        // null.
                        result[key] = headersMap.getString(key) ?: continue
                    }
                    result
                },
            )
        }
    }
}
