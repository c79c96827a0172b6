/*
 * Adds the Cube terminal action to the terminal plugin's list of predefined terminals, looking it
 * up by the ID declared on OpenTerminalAction.
 */
package com.intellij.clion.stm32.wrapper.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import org.jetbrains.plugins.terminal.ui.OpenPredefinedTerminalActionProvider

class CubeCLITerminalActionProvider : OpenPredefinedTerminalActionProvider {
  override fun listOpenPredefinedTerminalActions(project: Project): List<AnAction?> =
    listOf(ActionManager.getInstance().getAction(OpenTerminalAction.ID))
}
