// Stand-in for the IDE platform (progress steps).
package com.intellij.platform.util.progress

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

class ProgressReporter(private val size: Int) {
  private val done = AtomicInteger()

  /**
   * Prints each finished step instead of advancing a progress bar.
   */
  suspend fun <T> itemStep(action: suspend CoroutineScope.() -> T): T =
    coroutineScope(action).also { println("  step ${done.incrementAndGet()} of $size done") }
}

suspend fun <T> reportProgressScope(size: Int, action: suspend CoroutineScope.(ProgressReporter) -> T): T =
  coroutineScope { action(ProgressReporter(size)) }
