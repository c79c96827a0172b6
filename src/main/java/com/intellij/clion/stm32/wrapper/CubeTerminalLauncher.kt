/*
 * Opens an STM32 Cube terminal for a CLion toolchain environment, picking a launcher by toolset
 * kind in `create`. The Local and WSL launchers open no terminal themselves: they build a
 * `CubeTerminalRequest` keyed by the environment's machine id and pass it to
 * `CubeTerminalService`. The SSH launcher drives the terminal tool window directly. It connects an
 * SSH runner on the IO dispatcher, then on the EDT reuses the tab marked with the same machine id
 * or creates and marks a new one. It then sends the optional command and optionally focuses the
 * tab. Docker toolsets are rejected.
 */
package com.intellij.clion.stm32.wrapper

import com.intellij.clion.stm32.core.Stm32Bundle
import com.intellij.clion.stm32.core.guessNioDir
import com.intellij.clion.stm32.wrapper.install.machineId
import com.intellij.clion.stm32.wrapper.shared.CubeTerminalTabs
import com.intellij.clion.stm32.wrapper.shared.rpc.CubeTerminalRequest
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.remote.RemoteCredentials
import com.intellij.terminal.ui.TerminalWidget
import com.intellij.ui.content.Content
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet
import com.jetbrains.cidr.system.RemoteUtil
import com.jetbrains.plugins.remotesdk.console.SshConsoleOptionsProvider
import com.jetbrains.plugins.remotesdk.console.SshTerminalCachingRunner
import com.jetbrains.plugins.remotesdk.console.SshTerminalRunnerProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.plugins.terminal.TerminalTabState
import org.jetbrains.plugins.terminal.TerminalToolWindowManager

/**
 * The private constructor limits subclasses to the nested launchers, so callers obtain one only
 * through `create`.
 */
sealed class CubeTerminalLauncher private constructor(val env: CPPEnvironment, val project: Project) {
  abstract suspend fun open(command: String?, requestFocus: Boolean)

  /**
   * Suspends inside `requestOpen` until a collector of the service's request flow takes the
   * request. Local passes no shell command, while WSL passes its `wsl.exe` invocation.
   */
  protected suspend fun emitRequest(tabName: String, shellCommand: List<String>?, command: String?, requestFocus: Boolean) {
    val request = CubeTerminalRequest(
      machineId = env.machineId,
      tabName = tabName,
      shellCommand = shellCommand,
      command = command,
      requestFocus = requestFocus,
      initialText = Stm32Bundle.message("cube.open.terminal.initial.message"),
    )
    CubeTerminalService.getInstance(project).requestOpen(request)
  }

  private class Local(env: CPPEnvironment, project: Project) : CubeTerminalLauncher(env, project) {
    init {
      // Throws `IllegalArgumentException` if `create` routes a remote-like kind other than WSL,
      // SSH or Docker to this launcher.
      require(!env.toolSet.kind.isRemoteLike) { "Local launcher can only be used for local machines" }
    }

    override suspend fun open(command: String?, requestFocus: Boolean) {
      val tabName = Stm32Bundle.message("cube.install.terminal.tab.name", "Local")
      emitRequest(tabName, null, command, requestFocus)
    }
  }

  private class SSH(env: CPPEnvironment, project: Project) : CubeTerminalLauncher(env, project) {
    init {
      require(env.toolSet.isSsh) { "SSH launcher can only be used for remote machines" }
    }

    override suspend fun open(command: String?, requestFocus: Boolean) {
      // Missing credentials fail with `IllegalStateException` before any connection or UI work
      // happens.
      val credentials = RemoteUtil.getCredentials(env.hostMachine)
        ?: throw IllegalStateException("SSH credentials for ${env.toolchain.name} are missing or unavailable")

      // Null when the project directory cannot be guessed; otherwise the path is translated into
      // the environment's form for the remote shell.
      val workingDirectory = project.guessNioDir()?.let { env.toEnvPath(it.toString()) }
      // Connecting before switching to the EDT keeps the blocking connect off the UI thread.
      val runner = connectSshRunner(project, credentials)
      val manager = TerminalToolWindowManager.getInstance(project)
      val tabName = Stm32Bundle.message("cube.install.terminal.tab.name", "${credentials.host}:${credentials.literalPort}")

      withContext(Dispatchers.EDT) {
        // Reusing the tab marked with this machine id means repeated opens for one host share a
        // tab, and the host:port tab name only applies when a tab is created.
        val widget = manager.findClassicWidget(env.machineId) ?: manager.createClassicWidget(runner, workingDirectory, tabName)
        runCommand(widget, command)
        if (requestFocus) {
          // The content may be null when the widget has no container.
          CubeTerminalTabs.focus(project, widget.getContent(manager))
        }
      }
    }

    private suspend fun connectSshRunner(
      project: Project,
      credentials: RemoteCredentials,
    ): SshTerminalCachingRunner = withContext(Dispatchers.IO) {
      // `connect` runs on the IO dispatcher and finishes before the runner is returned.
      SshTerminalRunnerProvider.getRunner(project, SshConsoleOptionsProvider.getInstance(project), credentials).also {
        it.connect()
      }
    }

    @RequiresEdt
    private fun TerminalToolWindowManager.createClassicWidget(
      runner: SshTerminalCachingRunner,
      workingDirectory: String?,
      tabName: String,
    ): TerminalWidget {
      val tabState = TerminalTabState().apply {
        myWorkingDirectory = workingDirectory
        myTabName = tabName
        myIsUserDefinedTabTitle = false
      }
      val createdWidget = createNewSession(runner, tabState, null)

      val content = createdWidget.getContent(this)
      // The mark is what `findClassicWidget` later matches to reuse this tab.
      CubeTerminalTabs.mark(content, env.machineId)

      // The banner is shown only while it has not been dismissed.
      if (!CubeTerminalTabs.isBannerDismissed()) {
        createdWidget.showBanner(Stm32Bundle.message("cube.open.terminal.initial.message"))
      }

      return createdWidget
    }

    private fun TerminalToolWindowManager.findClassicWidget(machineId: String): TerminalWidget? =
      terminalWidgets.firstOrNull { CubeTerminalTabs.getMark(it.getContent(this)) == machineId }

    private fun runCommand(widget: TerminalWidget, command: String?) {
      command?.let { widget.sendCommandToExecute(it) }
    }

    private fun TerminalWidget.showBanner(text: String) {
      // The banner's disposable is a child of the widget, so the notification goes away when its
      // dismiss callback runs or when the widget is disposed.
      val bannerDisposable = Disposer.newDisposable(this, "CubeTerminalBanner")
      addNotification(CubeTerminalTabs.createBanner(text) { Disposer.dispose(bannerDisposable) }, bannerDisposable)
    }

    private fun TerminalWidget.getContent(manager: TerminalToolWindowManager): Content? =
      manager.getContainer(this)?.getContent()
  }

  private class WSL(env: CPPEnvironment, project: Project) : CubeTerminalLauncher(env, project) {
    init {
      require(env.toolSet.isWSL) { "WSL launcher can only be used for WSL machines" }
    }

    override suspend fun open(command: String?, requestFocus: Boolean) {
      // The cast depends on the `isWSL` check in `init`.
      val wsl = env.toolSet as com.jetbrains.cidr.cpp.toolchains.WSL
      val distroName = wsl.wslDistributionName
      val tabName = Stm32Bundle.message("cube.install.terminal.tab.name", distroName)
      // For example, distribution `Ubuntu` yields the shell command `wsl.exe -d Ubuntu`.
      emitRequest(tabName, listOf("wsl.exe", "-d", distroName), command, requestFocus)
    }
  }

  companion object {
    fun create(env: CPPEnvironment, project: Project): CubeTerminalLauncher {
      // Only the WSL and SSH kinds get dedicated launchers, and Docker fails with
      // `IllegalStateException`.
      return when (env.toolSet.kind) {
        CPPToolSet.Kind.WSL -> WSL(env, project)
        CPPToolSet.Kind.SSH -> SSH(env, project)
        CPPToolSet.Kind.DOCKER -> error("Docker toolset is not supported for STM32 Cube CLI terminal.")
        else -> Local(env, project)
      }
    }
  }
}
