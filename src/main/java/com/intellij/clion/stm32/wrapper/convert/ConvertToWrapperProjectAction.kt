/*
 * Adds a menu action that turns the open project into a wrapper project. `update` runs on a
 * background thread and shows the action only when Cube support is enabled, a project is open and
 * it is not yet a wrapper. `actionPerformed` hands the project's current environment to
 * `CubeProjectConverter`.
 */
package com.intellij.clion.stm32.wrapper.convert

import com.intellij.clion.stm32.wrapper.CubeConfiguration
import com.intellij.clion.stm32.wrapper.actions.getCurrentEnvironment
import com.intellij.clion.stm32.wrapper.isCubeWrapperProject
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

class ConvertToWrapperProjectAction : DumbAwareAction() {

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val project = e.project
    e.presentation.isEnabledAndVisible = CubeConfiguration.isEnabled()
                                         && project != null
                                         && !project.isCubeWrapperProject()
  }
  override fun actionPerformed(e: AnActionEvent) {
    // The enablement check is repeated at invocation; the converter checks it once more before
    // doing any work.
    if (!CubeConfiguration.isEnabled()) return

    val project = e.project ?: return
    CubeProjectConverter.getInstance(project).convert(project.getCurrentEnvironment())
  }
}
