/*
 * Registers the player module with React Native by name. getModule creates TrackPlayerModule only
 * for TrackPlayerModule.NAME and returns null otherwise, and the info provider advertises the same
 * name and class with every flag false.
 */
package com.norrivo.trackplayer

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class TrackPlayerPackage : BaseReactPackage() {

  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == TrackPlayerModule.NAME) TrackPlayerModule(reactContext) else null

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
    mapOf(
      TrackPlayerModule.NAME to
        ReactModuleInfo(TrackPlayerModule.NAME, TrackPlayerModule::class.java.name, false, false, false, false),
    )
  }
}
