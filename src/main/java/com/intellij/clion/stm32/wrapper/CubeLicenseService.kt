/*
 * Per-project service that hands license-display requests from senders to whoever collects the
 * requests flow.
 */
package com.intellij.clion.stm32.wrapper

import com.intellij.clion.stm32.wrapper.shared.rpc.ShowLicensesRequest
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

@Service(Service.Level.PROJECT)
class CubeLicenseService {
  /**
   * With no capacity argument the channel is rendezvous, so each send waits for a receiver.
   */
  private val requestChannel = Channel<ShowLicensesRequest>()

  /**
   * receiveAsFlow fans out, so each request reaches only one of several concurrent collectors.
   */
  val requests: Flow<ShowLicensesRequest> = requestChannel.receiveAsFlow()

  suspend fun requestShow(request: ShowLicensesRequest) {
    requestChannel.send(request)
  }

  companion object {
    fun getInstance(project: Project): CubeLicenseService = project.service()
  }
}
