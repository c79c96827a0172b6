// Stand-in for the IDE platform (the application): its services, its background scope, the EDT, the user's input,
// and a wait until all background work is done.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import java.io.BufferedReader
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

object Application : ComponentManager() {
  override val coroutineJob: Job = SupervisorJob()
  private val scopeJobs = ConcurrentHashMap.newKeySet<Job>()

  /** Where dialogs read the user's answers. */
  var input: BufferedReader = System.`in`.bufferedReader()

  val coroutineScope: CoroutineScope = newScope(coroutineJob)

  fun newScope(parent: Job): CoroutineScope = CoroutineScope(newScopeJob(parent) + Dispatchers.Default)

  fun newScopeJob(parent: Job): Job = SupervisorJob(parent).also { scopeJobs += it }

  fun readAnswer(question: String): Boolean {
    println("$question [y/N]")
    return input.readLine()?.trim()?.lowercase() in setOf("y", "yes")
  }

  /** Returns once no coroutine of the application, its projects or services has run for a few checks in a row. */
  fun awaitIdle() = runBlocking {
    var quietChecks = 0
    while (quietChecks < 3) {
      delay(20)
      quietChecks = if (isBusy(coroutineJob)) 0 else quietChecks + 1
    }
  }

  private fun isBusy(job: Job): Boolean = job.children.any { it !in scopeJobs || isBusy(it) }
}

private val edtDispatcher = Executors.newSingleThreadExecutor { Thread(it, "EDT").apply { isDaemon = true } }.asCoroutineDispatcher()

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineContext get() = edtDispatcher
