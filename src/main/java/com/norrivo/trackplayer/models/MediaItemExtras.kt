/*
 * Converts a React Native item's optional `extras` map into a `Bundle`, and between that `Bundle`
 * and a kotlinx `JsonObject`, so extras can be serialized with other data and rebuilt later.
 * `attachToMetadataExtras` nests the bundle in metadata extras under `METADATA_KEY`. Bundle to
 * JSON and back is lossy for some types, so the result can differ from the input.
 */
package com.norrivo.trackplayer.models

import android.os.Bundle
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

object MediaItemExtras {
  const val METADATA_KEY = "rntp.extras"

  /**
   * Returns null both when the `extras` key is absent and when its value is null.
   */
  fun parseBundle(map: ReadableMap): Bundle? {
    if (!map.hasKey("extras")) return null
    return map.getMap("extras")?.let { Arguments.toBundle(it) }
  }

  fun parseJson(map: ReadableMap): JsonObject? = parseBundle(map)?.let { bundleToJsonObject(it) }

  fun jsonToBundle(json: JsonObject): Bundle = jsonObjectToBundle(json)

  fun attachToMetadataExtras(
    metadataExtras: Bundle,
    payload: Bundle?,
  ) {
    // A null payload leaves `metadataExtras` untouched, including any bundle already stored under
    // the key.
    payload?.let { metadataExtras.putBundle(METADATA_KEY, it) }
  }

  private fun bundleToJsonObject(bundle: Bundle): JsonObject =
    JsonObject(
      bundle.keySet().associateWith { key ->
        bundleValueToJson(bundle[key])
      },
    )

  /**
   * A `Float` is widened to `Double`. Any type not listed becomes its `toString()` text, so it
   * comes back as a `String`.
   */
  private fun bundleValueToJson(value: Any?): JsonElement =
    when (value) {
      null -> JsonNull
      is Boolean -> JsonPrimitive(value)
      is Int -> JsonPrimitive(value)
      is Long -> JsonPrimitive(value)
      is Double -> JsonPrimitive(value)
      is Float -> JsonPrimitive(value.toDouble())
      is String -> JsonPrimitive(value)
      is Bundle -> bundleToJsonObject(value)
      is ArrayList<*> -> JsonArray(value.map { bundleValueToJson(it) })
      else -> JsonPrimitive(value.toString())
    }

  private fun jsonObjectToBundle(obj: JsonObject): Bundle =
    Bundle().apply {
      for ((key, value) in obj) {
        putJsonElement(this, key, value)
      }
    }

  private fun putJsonElement(
    bundle: Bundle,
    key: String,
    value: JsonElement,
  ) {
    when (value) {
      // JSON nulls are dropped, so the key is simply absent from the rebuilt bundle.
      JsonNull -> Unit
      is JsonObject -> bundle.putBundle(key, jsonObjectToBundle(value))
      is JsonArray ->
        bundle.putSerializable(
          key,
          ArrayList(value.map { jsonElementToValue(it) }),
        )
      is JsonPrimitive -> {
        // Primitives are matched by content: boolean, then long, then double. So 5 becomes a
        // `Long`, 2.5 a `Double`, and even the quoted string "true" a `Boolean`.
        value.booleanOrNull?.let { bundle.putBoolean(key, it) }
          ?: value.longOrNull?.let { bundle.putLong(key, it) }
          ?: value.doubleOrNull?.let { bundle.putDouble(key, it) }
          ?: value.intOrNull?.let { bundle.putInt(key, it) }
          ?: bundle.putString(key, value.content)
      }
    }
  }

  /**
   * Array elements follow the same order as single values. Nested arrays become Kotlin lists and
   * objects become bundles.
   */
  private fun jsonElementToValue(element: JsonElement): Any? =
    when (element) {
      JsonNull -> null
      is JsonObject -> jsonObjectToBundle(element)
      is JsonArray -> element.map { jsonElementToValue(it) }
      is JsonPrimitive ->
        element.booleanOrNull
          ?: element.longOrNull
          ?: element.doubleOrNull
          ?: element.intOrNull
          ?: element.content
    }
}
