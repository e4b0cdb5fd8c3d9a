/*
 * Stands in for the running app under Robolectric. ReactNativeSide builds a React context on the
 * manifest's application, records every event the modules emit to JavaScript, and creates the
 * native modules of every package the app's host lists. Tests call those modules directly, start
 * the playback service by hand, and wait for asynchronous work with idleUntil, which advances the
 * main looper.
 */
package com.elviria

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.session.MediaSessionService
import com.facebook.react.ReactNativeHost
import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.norrivo.trackplayer.TrackPlayerPlaybackService
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays React Native's part for the app that Robolectric starts from the manifest: the React
 * context, with the JavaScript side that receives the modules' events, and the native modules of
 * the packages that the app's React Native host registers.
 */
class ReactNativeSide {
  /**
   * Throws ClassCastException if the manifest's application is not MainApplication.
   */
  val app = RuntimeEnvironment.getApplication() as MainApplication

  /** The events that reached JavaScript, as name and body. */
  val events = mutableListOf<Pair<String, Any?>>()

  /**
   * Every JavaScript module is a proxy: each emit call is recorded as a name and a body, and every
   * method returns null.
   */
  val context =
    object : BridgeReactContext(app) {
      @Suppress("UNCHECKED_CAST")
      override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
        Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
          if (method.name == "emit") events += args[0] as String to args[1]
          null
        } as T
    }

  val modules: Map<String, NativeModule>

  init {
    // As when the app's activity resumes.
    context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
    // getPackages is protected, so it is called by reflection, and invoking it on the app's host
    // runs the app's override.
    val getPackages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    val packages = getPackages.invoke(app.reactNativeHost) as List<BaseReactPackage>
    // Module names come from each package's info provider. A name for which getModule returns null
    // is dropped, and a repeated name keeps the last module.
    modules =
      packages
        .flatMap { p -> p.getReactModuleInfoProvider().getReactModuleInfos().keys.mapNotNull { p.getModule(it, context) } }
        .associateBy { it.name }
  }

  fun eventNames(): List<String> = events.map { it.first }

  /** Plays the system's part: creates the playback service and lets controllers bind to it. */
  fun startPlaybackService(): TrackPlayerPlaybackService {
    val component = ComponentName(app, TrackPlayerPlaybackService::class.java)
    val service = Robolectric.buildService(TrackPlayerPlaybackService::class.java).create().get()
    // Registers the service's binder for that component, so a media controller's bindService
    // connects to this instance instead of creating another.
    shadowOf(app).setComponentNameAndServiceForBindService(
      component,
      service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)),
    )
    return service
  }

  companion object {
    /** Runs the main looper, moving its clock, until the condition holds or the time is out. */
    fun idleUntil(
      millis: Long = 5000,
      condition: () -> Boolean,
    ): Boolean {
      // The deadline is in real time, while each pass moves the looper clock 20 ms. At most 1000
      // passes fit in 5000 ms, so virtual time can advance by up to 20 s, and the 5 ms sleep lets
      // other threads make progress.
      val end = System.currentTimeMillis() + millis
      while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return true
        Thread.sleep(5)
      }
      return condition()
    }
  }
}

/** The app's start: `mvn -q test -Dtest=AppExample` prints the names of the modules that React Native creates. */
@RunWith(RobolectricTestRunner::class)
class AppExample {
  @Test
  fun start() {
    ReactNativeSide().modules.keys.sorted().forEach { println(it) }
  }
}
