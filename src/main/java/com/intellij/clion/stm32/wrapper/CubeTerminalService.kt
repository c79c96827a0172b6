/*
 * Project-level service that hands terminal-open requests from `CubeTerminalLauncher` to whichever
 * coroutine collects `requests`.
 */
package com.intellij.clion.stm32.wrapper

import com.intellij.clion.stm32.wrapper.shared.rpc.CubeTerminalRequest
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow

@Service(Service.Level.PROJECT)
class CubeTerminalService {
  /**
   * A rendezvous channel, so `send` suspends until a collector receives, and each request reaches
   * only one collector.
   */
  private val requestChannel = Channel<CubeTerminalRequest>()
  val requests = requestChannel.receiveAsFlow()

  suspend fun requestOpen(request: CubeTerminalRequest) { requestChannel.send(request) }
  companion object {
    fun getInstance(project: Project): CubeTerminalService = project.service()
  }
}
