package com.intellij.clion.stm32.wrapper.shared

import com.intellij.clion.stm32.core.Stm32Bundle
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.ui.content.Content
import java.awt.BorderLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import org.jetbrains.plugins.terminal.TerminalToolWindowManager

/**
 * Cube terminal tabs, for the backend (SSH) and the frontend (local, WSL) alike: each tab is marked with the id of
 * the machine it runs on, so the next request for that machine reuses it.
 */
object CubeTerminalTabs {
  private val MACHINE_ID = Key.create<String>("stm32.cube.terminal.machine.id")
  private const val BANNER_DISMISSED = "stm32.cube.terminal.banner.dismissed"

  fun mark(content: Content?, machineId: String) {
    content?.putUserData(MACHINE_ID, machineId)
  }

  fun getMark(content: Content?): String? = content?.getUserData(MACHINE_ID)

  /**
   * Selects the tab and brings the terminal tool window to the front.
   */
  fun focus(project: Project, content: Content?) {
    if (content == null) return
    TerminalToolWindowManager.getInstance(project).toolWindow.contentManager.setSelectedContent(content, true)
  }

  fun isBannerDismissed(): Boolean = PropertiesComponent.getInstance().getBoolean(BANNER_DISMISSED)

  /**
   * A banner with [text]; its dismiss button dismisses it for good and calls [onClose].
   */
  fun createBanner(text: String, onClose: () -> Unit): JComponent = JPanel(BorderLayout()).apply {
    add(JLabel(text), BorderLayout.CENTER)
    add(JButton(Stm32Bundle.message("cube.open.terminal.banner.dismiss")).apply {
      addActionListener {
        PropertiesComponent.getInstance().setValue(BANNER_DISMISSED, true)
        onClose()
      }
    }, BorderLayout.EAST)
  }
}
