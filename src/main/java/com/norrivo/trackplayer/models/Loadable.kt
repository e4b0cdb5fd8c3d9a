/*
 * Pairs a write to the app's preferences with a read that returns the loaded value.
 */
package com.norrivo.trackplayer.models

import android.content.Context

/** Something that is stored in and loaded from the app's preferences. */
interface Loadable {
  fun store(context: Context)

  fun load(context: Context): Loadable
}
