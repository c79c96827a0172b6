/*
 * Handles the plug-in's terminal and licence requests for one project on the host side. start
 * launches two collectors on a private scope. Each request they receive is handled in the
 * application scope while the collector waits, so requests of one kind are handled one at a time
 * in arrival order. Terminal requests open or reuse a tab on the EDT, licence requests are printed
 * as dialog text, and both are recorded in public lists that tests read; stop cancels the
 * collectors.
 */
package example

import com.intellij.clion.stm32.wrapper.shared.CubeTerminalTabs
import com.intellij.clion.stm32.wrapper.shared.rpc.CubeLicenseApi
import com.intellij.clion.stm32.wrapper.shared.rpc.CubeTerminalApi
import com.intellij.clion.stm32.wrapper.shared.rpc.CubeTerminalRequest
import com.intellij.clion.stm32.wrapper.shared.rpc.ShowLicensesRequest
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.platform.project.projectId
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.jetbrains.plugins.terminal.LocalTerminalDirectRunner
import org.jetbrains.plugins.terminal.TerminalTabState
import org.jetbrains.plugins.terminal.TerminalToolWindowManager

/**
 * Plays the host's frontend: takes the plug-in's terminal and licence requests over its RPC APIs, opens the terminal
 * tabs (one per machine, marked and reused) and shows the licence dialogs.
 */
class Frontend(private val project: Project) {
  /**
   * Copy-on-write lists, because handler coroutines append requests while other threads read them.
   */
  val terminalRequests = CopyOnWriteArrayList<CubeTerminalRequest>()
  val licenseRequests = CopyOnWriteArrayList<ShowLicensesRequest>()
  /**
   * SupervisorJob keeps one collector's failure from cancelling the other; the handlers run in the
   * application scope, not here.
   */
  private val collectors = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  fun start() {
    collectors.launch {
      // join makes the collector wait until the tab is handled before it takes the next request;
      // the tab work runs on the EDT because it touches terminal UI.
      CubeTerminalApi.getInstance().terminalRequests(project.projectId()).collect { request ->
        Application.coroutineScope.launch(Dispatchers.EDT) { openTab(request) }.join()
      }
    }
    collectors.launch {
      CubeLicenseApi.getInstance().licenseRequests(project.projectId()).collect { request ->
        Application.coroutineScope.launch { showLicenses(request) }.join()
      }
    }
  }

  /**
   * Cancels only the collectors; a handler already launched in the application scope is not a
   * child of this scope.
   */
  fun stop() = collectors.cancel()

  private fun openTab(request: CubeTerminalRequest) {
    // Recorded before the tab lookup, so requests served by a reused tab are recorded too.
    terminalRequests += request
    val manager = TerminalToolWindowManager.getInstance(project)
    // A tab is reused when its content carries this machine id; a tab whose container is missing
    // never gets a mark, so it never matches and the next request opens a new tab.
    val widget = manager.terminalWidgets.firstOrNull { CubeTerminalTabs.getMark(manager.getContainer(it)?.getContent()) == request.machineId }
                 ?: manager.createNewSession(LocalTerminalDirectRunner(project), TerminalTabState().apply {
                   // Name and shell come from the request only when a tab is created; a reused tab
                   // keeps its own.
                   myTabName = request.tabName
                   myShellCommand = request.shellCommand
                 }, null).also { widget ->
                   CubeTerminalTabs.mark(manager.getContainer(widget)?.getContent(), request.machineId)
                   if (!CubeTerminalTabs.isBannerDismissed()) {
                     // The banner's disposable is a child of the widget, so it goes with the tab,
                     // and the dismiss button disposes it sooner.
                     val banner = Disposer.newDisposable(widget, "CubeTerminalBanner")
                     widget.addNotification(CubeTerminalTabs.createBanner(request.initialText) { Disposer.dispose(banner) }, banner)
                   }
                 }
    // The command is sent to new and reused tabs alike.
    request.command?.let { widget.sendCommandToExecute(it) }
    // Focus is taken only on request and is skipped when the container is missing, since focus
    // ignores null.
    if (request.requestFocus) CubeTerminalTabs.focus(project, manager.getContainer(widget)?.getContent())
  }

  private fun showLicenses(request: ShowLicensesRequest) {
    licenseRequests += request
    println("Dialog: ${request.title}")
    for (section in request.sections) {
      println("  ${section.title}")
      section.error?.let { println("    $it") }
      // emptyText appears only for a section with neither an error nor licences; a section with an
      // error still lists any licences it has.
      if (section.error == null && section.licenses.isEmpty()) println("    ${request.emptyText}")
      section.licenses.forEach { println("    ${it.name}@${it.version}: ${it.licenses.joinToString(" | ")}") }
    }
  }
}
