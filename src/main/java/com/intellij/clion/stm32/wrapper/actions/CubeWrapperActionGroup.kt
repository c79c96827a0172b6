/*
 * Action group that is visible and enabled only while CubeConfiguration.isEnabled() returns true,
 * with that check made on the background update thread.
 */
package com.intellij.clion.stm32.wrapper.actions

import com.intellij.clion.stm32.wrapper.CubeConfiguration
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup

class CubeWrapperActionGroup : DefaultActionGroup() {
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = CubeConfiguration.isEnabled()
  }
}
