package com.intellij.clion.stm32.wrapper.install

import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.progress.reportProgressScope
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet
import com.jetbrains.cidr.cpp.toolchains.WSL
import com.jetbrains.cidr.system.RemoteUtil
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * A set, so environments that share one toolchain name produce a single entry.
 */
fun List<CPPEnvironment>.toolchainNames(): Set<String> =
  map { it.toolchain.name }.toSet()

fun List<CPPEnvironment>.toolchainNamesPhrase(): String =
  toolchainNames().joinToString(", ")

/**
 * Identifies the machine a toolchain runs on; environments with equal ids share a host. SSH falls
 * back to the host id when no credentials are found.
 */
val CPPEnvironment.machineId: String
  get() = when (toolSet.kind) {
    CPPToolSet.Kind.WSL -> "wsl://${(toolSet as WSL).wslDistributionName}"
    CPPToolSet.Kind.SSH -> {
      val credentials = RemoteUtil.getCredentials(hostMachine)
      if (credentials != null) "ssh://${credentials.userName}@${credentials.host}:${credentials.port}"
      else "ssh://${hostMachine.hostId}"
    }
    CPPToolSet.Kind.DOCKER -> "docker://${hostMachine.hostId}"
    else -> "localhost"
  }

// Runs block for every item concurrently, each one reported as a step of a background progress.
internal suspend fun <T, R> Collection<T>.parallelMapWithProgress(
  project: Project,
  title: String,
  block: suspend (T) -> R
): List<R> = withBackgroundProgress(project, title) {
  // Each item counts as one of size steps; awaitAll rethrows the first failure from any block.
  reportProgressScope(size) { reporter ->
    map { item -> async { reporter.itemStep { block(item) } } }.awaitAll()
  }
}
