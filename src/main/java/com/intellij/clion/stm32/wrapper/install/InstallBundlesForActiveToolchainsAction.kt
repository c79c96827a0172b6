package com.intellij.clion.stm32.wrapper.install

import com.intellij.clion.stm32.wrapper.actions.getActiveEnvironments
import com.intellij.clion.stm32.wrapper.actions.getCurrentEnvironment
import com.intellij.clion.stm32.wrapper.actions.getWrapperProjectOrDisable
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

/**
 * Unlike [InstallBundlesForCurrentToolchainAction], this action operates on every *active* toolchain
 * of the project, not just the current one.
 *
 * It is shown only when some active toolchain runs on a machine other than the current one.
 */
class InstallBundlesForActiveToolchainsAction : DumbAwareAction() {
    /**
     * update reads project environments on a background thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        val project = e.getWrapperProjectOrDisable() ?: return
        val currentEnvId = project.getCurrentEnvironment()?.machineId
        // Without a current environment there is nothing to compare against, so the action is
        // hidden.
        if (currentEnvId == null) {
            e.presentation.isEnabledAndVisible = false
            return
        }
        // Compares machines, not environments: two active local toolchains both map to
        // "localhost", leaving the set empty once the current id is removed.
        val hasNonCurrentActive = project.getActiveEnvironments()
            .map { it.machineId }
            .toSet()
            .minus(currentEnvId)
            .isNotEmpty()
        e.presentation.isEnabledAndVisible = hasNonCurrentActive
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.getWrapperProjectOrDisable() ?: return
        // Includes the current environment, not only those on other machines.
        BundleInstaller.getInstance(project).proposeInstallation(project.getActiveEnvironments())
    }
}
