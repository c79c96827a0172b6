/*
 * Helpers for the wrapper actions: hide an action outside Cube wrapper projects, and read the CPP
 * environments of the project's CMake workspace.
 */
package com.intellij.clion.stm32.wrapper.actions

import com.intellij.clion.stm32.wrapper.isCubeWrapperProject
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment

/**
 * When the event has no project or the project is not a wrapper project, the action is hidden and
 * disabled as a side effect and null is returned.
 */
fun AnActionEvent.getWrapperProjectOrDisable(): Project? =
  project?.takeIf { it.isCubeWrapperProject() } ?: run {
    presentation.isEnabledAndVisible = false
    null
  }

@Suppress("UnstableApiUsage")
fun Project.getCurrentEnvironment(): CPPEnvironment? =
  CMakeWorkspace.getInstance(this).environment.filterIsInstance<CPPEnvironment>().firstOrNull()

@Suppress("UnstableApiUsage")
fun Project.getActiveEnvironments(): List<CPPEnvironment> =
  CMakeWorkspace.getInstance(this).environment.filterIsInstance<CPPEnvironment>()
