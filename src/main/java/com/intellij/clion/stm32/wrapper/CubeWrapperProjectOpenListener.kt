/*
 * Records a usage event when a CMake workspace finishes initializing for a project that passes the
 * cube-wrapper check, along with whether CMake resolution is enabled.
 */
package com.intellij.clion.stm32.wrapper

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.project.workspace.CidrWorkspace
import com.jetbrains.cidr.project.workspace.CidrWorkspaceListener

internal class CubeWrapperProjectOpenListener : CidrWorkspaceListener {
  override fun initialized(workspace: CidrWorkspace) {
    if (workspace !is CMakeWorkspace) return
    val project: Project = workspace.project
    if (!project.isCubeWrapperProject()) return
    logCubeWrapperProjectOpened(project, CubeConfiguration.isCMakeResolutionEnabled())
  }
}
