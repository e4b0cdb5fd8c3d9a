/*
 * Carries one scan result: the decoded text and its BarcodeFormat, which may be UNKNOWN. equals
 * and hashCode compare field contents, and fromCpp is a static factory the annotations keep from
 * shrinking.
 */
package com.jalderix.nitro.datascanner

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects

/**
 * Represents the JavaScript object/struct "ScannedBarcode".
 */
data class ScannedBarcode(
  val value: String,
  val format: BarcodeFormat
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ScannedBarcode) return false
    return Objects.deepEquals(value, other.value) &&
      Objects.deepEquals(format, other.format)
  }

  /**
   * Hashes a two-element array, so equal value and format always give equal hashes, in line with
   * equals.
   */
  override fun hashCode(): Int {
    return arrayOf<Any?>(value, format).contentDeepHashCode()
  }

  @Keep
  @DoNotStrip
  @Suppress("unused")
  private companion object {
    @DoNotStrip
    @Keep
@JvmStatic
    fun fromCpp(value: String, format: BarcodeFormat): ScannedBarcode {
      return ScannedBarcode(
        value,
        format
      )
    }
  }
}
