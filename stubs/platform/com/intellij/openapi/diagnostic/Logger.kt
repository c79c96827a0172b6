// Stand-in for the IDE platform (logging): messages go to standard error; debug ones only with -Didea.log.debug=true.
package com.intellij.openapi.diagnostic

import java.lang.invoke.MethodHandles

class Logger(private val category: String) {
  fun debug(message: String) {
    if (java.lang.Boolean.getBoolean("idea.log.debug")) log("DEBUG", message)
  }

  fun info(message: String) = log("INFO", message)

  fun warn(t: Throwable) = log("WARN", t.toString())

  fun error(message: String) = log("ERROR", message)

  fun assertTrue(value: Boolean, message: Any?): Boolean {
    if (!value) error("Assertion failed: $message")
    return value
  }

  fun assertTrue(value: Boolean, message: () -> Any?): Boolean = assertTrue(value, if (value) null else message())

  private fun log(level: String, message: String) = System.err.println("[$level] ${category.substringAfterLast('.')}: $message")

  companion object {
    fun getInstance(category: Class<*>) = Logger(category.name)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

@Suppress("NOTHING_TO_INLINE")
inline fun fileLogger(): Logger = Logger.getInstance(MethodHandles.lookup().lookupClass())

/** Cancellation must reach the coroutine machinery, not become an error result. */
fun rethrowControlFlowException(e: Throwable) {
  if (e is java.util.concurrent.CancellationException) throw e
}
