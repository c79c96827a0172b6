// Stand-in for the IDE platform's C/C++ support: the machine a toolchain runs on. Processes of every kind of
// toolchain run on this machine; SSH, WSL and Docker machines keep only their identity.
package com.jetbrains.cidr.system

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessOutput
import com.intellij.remote.RemoteCredentials
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class HostMachine(val hostId: String, val isWsl: Boolean, val isRemote: Boolean, internal val credentials: RemoteCredentials?) {
  /** Files need no sync: the project directory is on this machine. */
  fun waitForFilesSync() {}

  fun resolvePath(file: File): File = file

  fun runProcess(commandLine: GeneralCommandLine, timeoutMillis: Int): ProcessOutput {
    val process = ProcessBuilder(listOf(commandLine.exePath) + commandLine.parameters)
      .directory(commandLine.workDirectory.toFile())
      .redirectErrorStream(commandLine.redirectErrorStream)
      .apply { environment().putAll(commandLine.environment) }
      .start()
    val stdout = CompletableFuture.supplyAsync { process.inputStream.bufferedReader().readText() }
    val stderr = CompletableFuture.supplyAsync { process.errorStream.bufferedReader().readText() }
    if (!process.waitFor(timeoutMillis.toLong(), TimeUnit.MILLISECONDS)) {
      process.destroyForcibly()
      return ProcessOutput(stdout.getNow(""), "Timed out after $timeoutMillis ms", -1)
    }
    return ProcessOutput(stdout.get(), stderr.get(), process.exitValue())
  }
}

object RemoteUtil {
  fun getCredentials(hostMachine: HostMachine): RemoteCredentials? = hostMachine.credentials
}
