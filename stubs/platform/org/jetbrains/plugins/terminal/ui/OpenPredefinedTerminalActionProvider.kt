// Stand-in for the IDE platform's terminal: the extension that offers actions in the terminal's new-tab menu.
package org.jetbrains.plugins.terminal.ui

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project

interface OpenPredefinedTerminalActionProvider {
  fun listOpenPredefinedTerminalActions(project: Project): List<AnAction?>
}
