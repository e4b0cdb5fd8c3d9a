/*
 * Registers a React Native package that offers no modules; its one effect is loading the native
 * library when the class is first initialized.
 */
package com.jalderix.nitro.datascanner

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfoProvider

import java.util.HashMap

class NitroDataScannerPackage: BaseReactPackage() {

  /**
   * Returns null for every name, and the info provider below lists no modules.
   */
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    return null
  }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
    HashMap()
  }

  companion object {
    /**
     * Runs when the JVM initializes the class.
     */
    init {
      // Load the native library as soon as this package class is initialized
      NitroDataScannerOnLoad.initializeNative()
    }
  }
}
