/*
 * Shares one MediaController reference across threads. set and get touch it directly, while run
 * and sync hand a block to the main thread. That block sees whatever controller is current when it
 * runs, not when it was queued.
 */
package com.norrivo.trackplayer

import android.os.Handler
import android.os.Looper
import androidx.media3.session.MediaController
import java.util.concurrent.FutureTask

/**
 * Holds the connected MediaController, or null, and runs blocks with it on the main thread, where
 * a MediaController must be used. JavaScript calls in from its own thread.
 */
class MainThreadMediaController {
  private val handler = Handler(Looper.getMainLooper())

  /**
   * Volatile so a controller set on one thread is seen by the others.
   */
  @Volatile private var controller: MediaController? = null

  fun set(controller: MediaController?) {
    this.controller = controller
  }

  fun get(): MediaController? = controller

  /** Runs the block on the main thread: at once when called there, else posted. */
  fun run(block: MediaController?.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) controller.block() else handler.post { controller.block() }
  }

  /** Runs the block on the main thread and hands back its result, waiting for it. */
  fun <T> sync(block: MediaController?.() -> T): T {
    // On the main thread the block runs inline, since posting there and then waiting would block
    // forever.
    if (Looper.myLooper() == Looper.getMainLooper()) return controller.block()
    val task = FutureTask { controller.block() }
    handler.post(task)
    return task.get()
  }
}
