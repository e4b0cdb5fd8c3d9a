package com.jalderix.nitro.datascanner

/**
 * Represents the enum `ScanQualityLevel` defined in TypeScript.
 */
enum class ScanQualityLevel(val value: Int) {
  /**
   * Each value equals its ordinal; reordering entries would break that.
   */
  FAST(0),
  BALANCED(1),
  ACCURATE(2);

  companion object
}
