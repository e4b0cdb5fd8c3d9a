/*
 * Hosts React Native for the app: JavaScript starts at the "index" module, and the four listed
 * packages supply its native modules.
 */
package com.elviria

import android.app.Application
import com.elviria.youmeng.YouMengPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.jalderix.nitro.core.NitroModulesPackage
import com.jalderix.nitro.datascanner.NitroDataScannerPackage
import com.norrivo.trackplayer.TrackPlayerPackage

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
    object : DefaultReactNativeHost(this) {
      override fun getPackages(): List<ReactPackage> =
        listOf(NitroModulesPackage(), TrackPlayerPackage(), NitroDataScannerPackage(), YouMengPackage())

      override fun getJSMainModuleName(): String = "index"

      // With this off, the app loads its bundled JavaScript instead of a development server.
      override fun getUseDeveloperSupport(): Boolean = false
    }
}
