package com.intellij.clion.stm32.wrapper.shared.rpc

import com.intellij.clion.stm32.wrapper.shared.CubeBundleLicenses
import com.intellij.platform.project.ProjectId
import com.intellij.platform.rpc.RemoteApiProviderService
import fleet.rpc.RemoteApi
import fleet.rpc.Rpc
import fleet.rpc.remoteApiDescriptor
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

/**
 * Licence dialogs that the backend asks the frontend to show.
 */
@Rpc
interface CubeLicenseApi : RemoteApi<Unit> {
  suspend fun licenseRequests(projectId: ProjectId): Flow<ShowLicensesRequest>

  companion object {
    suspend fun getInstance(): CubeLicenseApi = RemoteApiProviderService.resolve(remoteApiDescriptor<CubeLicenseApi>())
  }
}

/**
 * Cube terminal tabs that the backend asks the frontend to open.
 */
@Rpc
interface CubeTerminalApi : RemoteApi<Unit> {
  suspend fun terminalRequests(projectId: ProjectId): Flow<CubeTerminalRequest>

  companion object {
    suspend fun getInstance(): CubeTerminalApi = RemoteApiProviderService.resolve(remoteApiDescriptor<CubeTerminalApi>())
  }
}

/**
 * A licence dialog: one section per installation request; [emptyText] stands in a section without licences.
 */
@Serializable
data class ShowLicensesRequest(val title: String, val emptyText: String, val sections: List<Section>) {
  @Serializable
  data class Section(val title: String, val licenses: List<CubeBundleLicenses>, val error: String? = null)
}

/**
 * A terminal tab on the machine [machineId]: [shellCommand] starts its shell (null: the default one), then
 * [command], if any, runs in it.
 */
@Serializable
data class CubeTerminalRequest(
  val machineId: String,
  val tabName: String,
  val shellCommand: List<String>?,
  val command: String?,
  val requestFocus: Boolean,
  val initialText: String,
)
