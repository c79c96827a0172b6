/*
 * Action that opens a terminal for the project's CPP environment. update() hides it when
 * CubeConfiguration is off or no environment is found, and disables it for Docker toolsets.
 * actionPerformed() looks the environment up again and opens the terminal from a coroutine. The
 * environment comes from the CMake workspace and falls back to the local one.
 */
package com.intellij.clion.stm32.wrapper.actions

import com.intellij.clion.stm32.core.getLocalCPPEnvironment
import com.intellij.clion.stm32.wrapper.CubeConfiguration
import com.intellij.clion.stm32.wrapper.CubeTerminalLauncher
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.progress.currentThreadCoroutineScope
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import kotlinx.coroutines.launch

class OpenTerminalAction : DumbAwareAction() {
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    if (!CubeConfiguration.isEnabled()) {
      e.presentation.isEnabledAndVisible = false
      return
    }

    val project = e.project ?: return

    // The lookup is suspending, so update() blocks its background thread until the lookup returns.
    val currentEnvironment = runBlockingCancellable { project.getOpenTerminalEnvironment() }
    if (currentEnvironment == null) {
      e.presentation.isEnabledAndVisible = false
      return
    }
    e.presentation.isVisible = true

    // Docker toolsets keep the action visible but greyed out.
    e.presentation.isEnabled = !currentEnvironment.toolSet.isDocker
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    currentThreadCoroutineScope().launch {
      val environment = project.getOpenTerminalEnvironment() ?: return@launch
      // The environment is looked up afresh here, so the Docker check is repeated rather than
      // relying on update().
      if (environment.toolSet.isDocker) return@launch
      CubeTerminalLauncher.create(environment, project).open(null, true)
    }
  }

  companion object {
    const val ID = "STM32CubeWrapper.OpenTerminal"
  }
}

// Falls back to the local environment when the workspace has no CPP environment.
private suspend fun Project.getOpenTerminalEnvironment(): CPPEnvironment? {
  getCurrentEnvironment()?.let { return it }
  return getLocalCPPEnvironment().getOrNull()
}
