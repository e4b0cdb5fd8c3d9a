/*
 * Loads the NitroDataScanner native library and remembers success, so later calls return early.
 */
package com.jalderix.nitro.datascanner

import android.util.Log

@Suppress("KotlinJniMissingFunction")
class NitroDataScannerOnLoad {
  companion object {
    private const val TAG = "NitroDataScannerOnLoad"
    /**
     * Set only after loadLibrary succeeds, so a failed load is tried again on the next call.
     */
    private var didLoad = false
    @JvmStatic
    fun initializeNative() {
      if (didLoad) return
      try {
        Log.i(TAG, "Loading NitroDataScanner C++ library...")
        System.loadLibrary("NitroDataScanner")
        Log.i(TAG, "Successfully loaded NitroDataScanner C++ library!")
        didLoad = true
      } catch (e: Error) {
        Log.e(TAG, "Failed to load NitroDataScanner C++ library! Is it properly installed and linked? " +
                    "Is the name correct? (see `CMakeLists.txt`, at `add_library(...)`)", e)
        throw e
      }
    }
  }
}
