/*
 * Offers bundle installation for the project's current toolchain environment only. The update
 * check runs on a background thread and enables the action only when a current environment exists.
 * Performing the action hands that one environment to the project's BundleInstaller as an
 * installation proposal.
 */
package com.intellij.clion.stm32.wrapper.install

import com.intellij.clion.stm32.wrapper.actions.getCurrentEnvironment
import com.intellij.clion.stm32.wrapper.actions.getWrapperProjectOrDisable
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

/**
 * Operates *only* on the current toolchain — sibling toolchains are not touched. For all active toolchains,
 * see [InstallBundlesForActiveToolchainsAction].
 */
class InstallBundlesForCurrentToolchainAction : DumbAwareAction() {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        val project = e.getWrapperProjectOrDisable() ?: return
        e.presentation.isEnabledAndVisible = project.getCurrentEnvironment() != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.getWrapperProjectOrDisable() ?: return
        // Gives an empty list when no current environment exists at this point, otherwise a list
        // with just that environment.
        val envs = listOfNotNull(project.getCurrentEnvironment())
        BundleInstaller.getInstance(project).proposeInstallation(envs)
    }
}
