// Stand-in for Nitro's core module and package (com.jalderix.nitro.core), which no registry serves:
// when React Native creates the app's modules, this one keeps the context for HybridObjects.
package com.jalderix.nitro.core

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class NitroModules(
  context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context) {
  init {
    applicationContext = context
  }

  override fun getName(): String = NAME

  companion object {
    const val NAME = "NitroModules"

    /** The context of the React instance that created this module; null before that. */
    @Volatile var applicationContext: ReactApplicationContext? = null
  }
}

class NitroModulesPackage : BaseReactPackage() {
  override fun getModule(
    name: String,
    reactContext: ReactApplicationContext,
  ): NativeModule? = if (name == NitroModules.NAME) NitroModules(reactContext) else null

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider =
    ReactModuleInfoProvider {
      mapOf(NitroModules.NAME to ReactModuleInfo(NitroModules.NAME, NitroModules::class.java.name, false, false, false, false))
    }
}
