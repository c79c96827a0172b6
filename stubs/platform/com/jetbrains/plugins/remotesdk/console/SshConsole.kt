// Stand-in for the IDE platform's remote SDK support: SSH terminal sessions. No other machine is reached: the
// session is a local shell that carries the SSH toolchain's identity.
package com.jetbrains.plugins.remotesdk.console

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.remote.RemoteCredentials
import org.jetbrains.plugins.terminal.AbstractTerminalRunner

@Service(Service.Level.PROJECT)
class SshConsoleOptionsProvider(val project: Project) {
  companion object {
    fun getInstance(project: Project): SshConsoleOptionsProvider = project.service()
  }
}

class SshTerminalCachingRunner(project: Project, val credentials: RemoteCredentials) : AbstractTerminalRunner(project) {
  private var connected = false

  fun connect() {
    connected = true
    println("SSH session to ${credentials.userName}@${credentials.host}:${credentials.literalPort} (a local shell stands in)")
  }

  override fun environment(): Map<String, String> {
    check(connected) { "Not connected" }
    return System.getenv()
  }
}

object SshTerminalRunnerProvider {
  @Suppress("UNUSED_PARAMETER")
  fun getRunner(project: Project, options: SshConsoleOptionsProvider, credentials: RemoteCredentials) = SshTerminalCachingRunner(project, credentials)
}
