/*
 * Singleton action with empty text, a description from Stm32Bundle and no icon; performing it does
 * nothing.
 */
package com.intellij.clion.stm32.wrapper.install

import com.intellij.clion.stm32.core.Stm32Bundle
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

internal object ContextHelp : DumbAwareAction("", Stm32Bundle.message("cube.install.notification.help"), null) {
  override fun actionPerformed(e: AnActionEvent) { }
}
