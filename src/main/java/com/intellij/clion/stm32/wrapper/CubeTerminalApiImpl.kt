/*
 * Serves the CubeTerminalApi RPC by resolving a project ID to its project and returning the
 * request flow of that project's CubeTerminalService.
 */
package com.intellij.clion.stm32.wrapper

import com.intellij.clion.stm32.wrapper.shared.rpc.CubeTerminalApi
import com.intellij.clion.stm32.wrapper.shared.rpc.CubeTerminalRequest
import com.intellij.openapi.components.service
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.findProjectOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

class CubeTerminalApiImpl : CubeTerminalApi {
    override suspend fun terminalRequests(projectId: ProjectId): Flow<CubeTerminalRequest> {
        // A project ID that cannot be resolved yields an empty flow, not an error.
        val project = projectId.findProjectOrNull() ?: return emptyFlow()
        return project.service<CubeTerminalService>().requests
    }
}
