// Stand-in for Nitro's core Promise (com.jalderix.nitro.core), which no registry serves: settles
// once, with a result or an error, and hands it to every listener, also to those added later.
package com.jalderix.nitro.core

class Promise<T> {
  private var result: Result<T>? = null
  private val listeners = mutableListOf<(Result<T>) -> Unit>()

  fun resolve(value: T) = settle(Result.success(value))

  fun reject(error: Throwable) = settle(Result.failure(error))

  fun then(listener: (T) -> Unit): Promise<T> = listen { it.onSuccess(listener) }

  fun catch(listener: (Throwable) -> Unit): Promise<T> = listen { it.onFailure(listener) }

  private fun settle(value: Result<T>) {
    val waiting =
      synchronized(this) {
        if (result != null) return
        result = value
        listeners.toList().also { listeners.clear() }
      }
    waiting.forEach { it(value) }
  }

  private fun listen(listener: (Result<T>) -> Unit): Promise<T> {
    val settled =
      synchronized(this) {
        result ?: run {
          listeners += listener
          null
        }
      }
    settled?.let(listener)
    return this
  }
}
