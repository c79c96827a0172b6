/*
 * Adjusts the PATH of terminal shells opened in projects that pass the cube-wrapper check, so that
 * the wrapper's directory can be found. The blocking entry point runs a suspend routine that reads
 * the settings. A configured location is validated against the shell's eel descriptor, and its
 * parent directory is put in front of PATH. With no setting, a looked-up wrapper's directory is
 * added to the end of PATH instead. A configured but invalid location leaves PATH unchanged and
 * does not fall back to lookup.
 */
package com.intellij.clion.stm32.wrapper

import com.intellij.clion.stm32.core.Stm32SettingsState
import com.intellij.clion.stm32.core.asCubeLookupContext
import com.intellij.clion.stm32.core.constructPath
import com.intellij.clion.stm32.core.lookupCubeWrapper
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.project.Project
import org.jetbrains.plugins.terminal.startup.MutableShellExecOptions
import org.jetbrains.plugins.terminal.startup.ShellExecOptionsCustomizer

class CubeWrapperShellCustomizer : ShellExecOptionsCustomizer {
  override fun customizeExecOptions(project: Project, shellExecOptions: MutableShellExecOptions) {
    if (!project.isCubeWrapperProject()) return

    // Blocks the calling thread until the suspend helpers finish, letting cancellation through
    // where the platform allows it.
    runBlockingMaybeCancellable {
      customizeExecOptions(shellExecOptions)
    }
  }

  // A configured wrapper location takes precedence; otherwise the detected wrapper is appended to PATH.
  private suspend fun customizeExecOptions(shellExecOptions: MutableShellExecOptions) {
    val cubeValueFromSettings = Stm32SettingsState.getInstance().cubeWrapperLocation
    if (cubeValueFromSettings != null) {
      if (!isCubeFromSettingsValid(cubeValueFromSettings, shellExecOptions)) return
      prependCubeFromSettings(cubeValueFromSettings, shellExecOptions)
    } else {
      appendDetectedCube(shellExecOptions)
    }
  }

  private suspend fun isCubeFromSettingsValid(
    cubeValueFromSettings: String,
    shellExecOptions: MutableShellExecOptions,
  ): Boolean {
    val context = shellExecOptions.eelDescriptor.asCubeLookupContext()
    return context.validateCubeWrapper(cubeValueFromSettings).isOk
  }

  private suspend fun prependCubeFromSettings(
    cubeValueFromSettings: String,
    shellExecOptions: MutableShellExecOptions,
  ) {
    val cubeExecutable = try {
      shellExecOptions.eelDescriptor.constructPath(cubeValueFromSettings)
    } catch (e: Exception) {
      // Cancellation and other control-flow exceptions must propagate. Any other failure to build
      // the path is only logged, and PATH is left as it is.
      e.rethrowControlFlowException()
      LOG.warn(e)
      null
    }
    if (cubeExecutable != null) {
      // The PATH entry is the directory holding the executable, not the executable itself.
      val cubeDir = cubeExecutable.parent
      shellExecOptions.prependEntryToPATH(cubeDir)
    }
  }

  private suspend fun appendDetectedCube(
    shellExecOptions: MutableShellExecOptions,
  ) {
    val cubeExecutable = lookupCubeWrapper(shellExecOptions.eelDescriptor)
    if (cubeExecutable != null) {
      val cubeDir = cubeExecutable.parent
      shellExecOptions.appendEntryToPATH(cubeDir)
    }
  }

  companion object {
    private val LOG = Logger.getInstance(CubeWrapperShellCustomizer::class.java)
  }
}
