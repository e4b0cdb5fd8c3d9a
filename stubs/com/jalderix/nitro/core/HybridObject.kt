// Stand-in for Nitro's core (com.jalderix.nitro.core), which no registry serves: the base of every
// Kotlin HybridObject. Nitro's C++ side, which calls createCxxPart and initHybrid, is not built here.
package com.jalderix.nitro.core

import com.facebook.jni.HybridData

abstract class HybridObject {
  /** The C++ half of a HybridObject, made by Nitro's native code through initHybrid. */
  abstract class CxxPart(
    val javaPart: HybridObject,
  ) {
    abstract fun initHybrid(): HybridData
  }

  protected abstract fun createCxxPart(): CxxPart
}
