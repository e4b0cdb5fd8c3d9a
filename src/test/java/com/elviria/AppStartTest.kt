/*
 * Checks that starting React Native creates exactly the app's three modules and that NitroModules
 * keeps the very React context it was created with. It also checks that setYouMengInit stores its
 * flag and leaves UMConfigure initialised.
 */
package com.elviria

import android.content.Context
import com.elviria.youmeng.YouMengInit
import com.jalderix.nitro.core.NitroModules
import com.umeng.commonsdk.UMConfigure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun reactNativeCreatesTheModulesOfTheAppsPackages() {
    val rn = ReactNativeSide()
    assertEquals(setOf("NitroModules", "TrackPlayer", "YouMengInit"), rn.modules.keys)
    assertSame(rn.context, NitroModules.applicationContext)
  }

  @Test
  fun setYouMengInitStoresTheFlagAndStartsUmeng() {
    val rn = ReactNativeSide()
    (rn.modules["YouMengInit"] as YouMengInit).setYouMengInit()
    // The flag lives under the key data in the YouMengInit preferences file.
    assertTrue(rn.app.getSharedPreferences("YouMengInit", Context.MODE_PRIVATE).getBoolean("data", false))
    assertTrue(UMConfigure.getInitStatus())
  }
}
