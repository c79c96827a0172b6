// Stand-in for the IDE platform (utilities): typed keys, user data, disposables.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.concurrent.ConcurrentHashMap

class Key<T> private constructor(private val name: String) {
  override fun toString() = name

  companion object {
    fun <T> create(name: String) = Key<T>(name)
  }
}

open class UserDataHolderBase {
  private val userData = ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  fun <T> getUserData(key: Key<T>): T? = userData[key] as T?

  fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) userData.remove(key) else userData[key] = value
  }
}

object Disposer {
  private val children = ConcurrentHashMap<Disposable, MutableList<Disposable>>()

  fun register(parent: Disposable, child: Disposable) {
    children.getOrPut(parent) { mutableListOf() } += child
  }

  fun newDisposable(parent: Disposable, debugName: String): Disposable =
    object : Disposable {
      override fun dispose() {}
      override fun toString() = debugName
    }.also { register(parent, it) }

  fun dispose(disposable: Disposable) {
    // Children are disposed in the order they were registered, while the platform's Disposer
    // disposes them in reverse order of registration.
    children.remove(disposable)?.forEach { dispose(it) }
    disposable.dispose()
  }
}
