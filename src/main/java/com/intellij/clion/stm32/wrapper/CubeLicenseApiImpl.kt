/*
 * Serves license-display requests over RPC by looking up the project from its id and returning
 * that project's CubeLicenseService request stream.
 */
package com.intellij.clion.stm32.wrapper

import com.intellij.clion.stm32.wrapper.shared.rpc.CubeLicenseApi
import com.intellij.clion.stm32.wrapper.shared.rpc.ShowLicensesRequest
import com.intellij.openapi.components.service
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.findProjectOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

internal class CubeLicenseApiImpl : CubeLicenseApi {
  override suspend fun licenseRequests(projectId: ProjectId): Flow<ShowLicensesRequest> {
    // An id with no matching open project yields an empty flow, so the caller's collection simply
    // completes.
    return projectId.findProjectOrNull()?.service<CubeLicenseService>()?.requests ?: emptyFlow()
  }
}
