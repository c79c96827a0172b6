/*
 * Converts an open non-wrapper Cube project into a wrapper project inside the service's coroutine
 * scope. The public `convert` resolves a toolchain environment, falling back to the local one. The
 * private `convert` then detects init bundles, initializes the wrapper under a background progress
 * indicator and refreshes the bundles directory in the VFS. It then picks a follow-up by what is
 * left to install: reload CMake, warn about a Docker toolset, or propose installation. The outcome
 * is logged through `logCubeProjectConverted`.
 */
package com.intellij.clion.stm32.wrapper.convert

import com.intellij.clion.stm32.core.Stm32Bundle
import com.intellij.clion.stm32.core.getLocalCPPEnvironment
import com.intellij.clion.stm32.core.guessNioDir
import com.intellij.clion.stm32.wrapper.CubeConfiguration
import com.intellij.clion.stm32.wrapper.CubeConvertOutcome
import com.intellij.clion.stm32.wrapper.ensureProjectIsTrusted
import com.intellij.clion.stm32.wrapper.getBundlesDir
import com.intellij.clion.stm32.wrapper.initCubeBundleProject
import com.intellij.clion.stm32.wrapper.isCubeWrapperProject
import com.intellij.clion.stm32.wrapper.install.BundleInstaller
import com.intellij.clion.stm32.wrapper.install.InstallationRequest
import com.intellij.clion.stm32.wrapper.install.toolchainNames
import com.intellij.clion.stm32.wrapper.logCubeProjectConverted
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.newvfs.RefreshQueue
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspaceReloadTask
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment

import java.io.IOException
import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Converts an existing Cube project into the wrapper project.
 */
@Service(Service.Level.PROJECT)
class CubeProjectConverter(private val project: Project, private val scope: CoroutineScope) {

  /**
   * Asynchronously converts the project using a given [environment].
   * Does nothing for the wrapper projects.
   */
  fun convert(environment: CPPEnvironment?) {
    // Both guards run synchronously on the caller's thread, so a disabled feature or an already
    // converted project launches no coroutine.
    if (!CubeConfiguration.isEnabled()) return
    if (project.isCubeWrapperProject()) return

    scope.launch {
      // Trust is ensured before the environment is resolved or any file is written.
      ensureProjectIsTrusted(project)
      // An explicit environment wins; otherwise the local C++ environment is used, and a failed
      // lookup becomes null.
      val localEnv = environment ?: getLocalCPPEnvironment().getOrNull()
      if (localEnv == null) {
        notifyFailed(Stm32Bundle.message("cube.wrapper.no.toolchain"))
        logCubeProjectConverted(project, CubeConvertOutcome.FAILED_NO_TOOLCHAIN)
        return@launch
      }

      // Without a project directory the coroutine ends quietly: no notification is shown and no
      // outcome is logged.
      val projectDir = project.guessNioDir() ?: return@launch
      val conversionResult = convert(localEnv, projectDir)
      logCubeProjectConverted(project, conversionResult)
    }
  }

  /**
   * Performs the actual conversion of a project in the directory [projectDir]
   * by initializing a wrapper project and proposing to install the required bundles
   */
  private suspend fun convert(env: CPPEnvironment, projectDir: Path): CubeConvertOutcome {
    // Yields "cmake" when the CMake workspace is initialized, plus one toolchain bundle for a
    // detected GCC or Clang compiler.
    val initBundles = detectInitBundles(project)
    val result = withBackgroundProgress(project, Stm32Bundle.message("cube.convert.progress")) {
      initCubeBundleProject(env, projectDir, initBundles)
    }

    // A failed initialization shows the exception's localized message, or a generic text when it
    // has none, and returns `FAILED` without refreshing any files.
    val toInstall = result.getOrElse { e ->
      notifyFailed(e.localizedMessage ?: Stm32Bundle.message("cube.install.failure.unknown"))
      return CubeConvertOutcome.FAILED
    }

    // Lets the VFS see what initialization changed under the bundles directory before a reload or
    // installation follows.
    refreshLockFiles(projectDir, env)

    if (toInstall.isEmpty()) {
      notifySuccess(Stm32Bundle.message("cube.convert.success.text"))

      // Only an already initialized workspace is reloaded, with its cache cleared; otherwise
      // nothing is scheduled.
      val workspace = CMakeWorkspace.getInstance(project).takeIf { it.isInitialized() }
      workspace?.scheduleReload(CMakeWorkspaceReloadTask.clearCache())
      return CubeConvertOutcome.SUCCESS_NOTHING_TO_INSTALL
    }
    else if (env.toolSet.isDocker) {
      val bundles = toInstall.joinToString(", ") { it.name }
      notifyDockerImage(Stm32Bundle.message("cube.convert.success.docker.text", bundles))
      return CubeConvertOutcome.SUCCESS_DOCKER
    }
    else {
      val specs = toInstall.map { it.name + "@" + it.version }
      val request = InstallationRequest(specs, env)

      val bundleInstaller = BundleInstaller.getInstance(project)
      bundleInstaller.notifyAboutInstallation(request, Stm32Bundle.message("cube.convert.success.title"),
                                              convertSuccessInstallContent(request))
      return CubeConvertOutcome.SUCCESS_INSTALL_PROPOSED
    }
  }

  /**
   * Resolves the bundles directory through the environment's host machine, falling back to the
   * unresolved path on IOException. The directory is looked up with a refresh if needed, and an
   * asynchronous refresh is queued only if it is found.
   */
  private suspend fun refreshLockFiles(projectDir: Path, env: CPPEnvironment) {
    val bundlesDir = getBundlesDir(projectDir).toFile()
    val resolvedBundlesDir = try {
      env.hostMachine.resolvePath(bundlesDir).toPath()
    } catch (e: IOException) {
      getBundlesDir(projectDir)
    }

    VfsUtil.findFile(resolvedBundlesDir, true)?.let { bundlesDirVF ->
      RefreshQueue.getInstance().refresh(true, listOf(bundlesDirVF))
    }
  }

  private fun notifySuccess(content: String) =
    notify(NotificationType.INFORMATION, Stm32Bundle.message("cube.convert.success.title"), content)

  private fun notifyDockerImage(content: String) =
    notify(NotificationType.WARNING, Stm32Bundle.message("cube.convert.success.title"), content)

  private fun notifyFailed(reason: String) =
    notify(NotificationType.ERROR, Stm32Bundle.message("cube.convert.failed.title"), reason)

  /**
   * All notifications go to the "STM32 Development" group and are shown for this project.
   */
  private fun notify(type: NotificationType, title: String, content: String) = Notifications.Bus.notify(
    Notification("STM32 Development", title, content, type), project)

  /**
   * Builds the installation prompt from the bundle specs and toolchain names as comma-separated
   * lists, plus the number of toolchain names in the request's environments.
   */
  private fun convertSuccessInstallContent(request: InstallationRequest): String {
    val bundles = request.bundleSpecs.joinToString(", ")
    val toolchains = request.toolchainNames.joinToString(", ")
    return Stm32Bundle.message("cube.convert.success.install.text", bundles, toolchains, request.envs.toolchainNames().size)
  }

  companion object {
    /**
     * The converter is a project-level service, so there is one instance per project, and the
     * platform supplies its coroutine scope.
     */
    fun getInstance(project: Project): CubeProjectConverter = project.service()
  }
}
