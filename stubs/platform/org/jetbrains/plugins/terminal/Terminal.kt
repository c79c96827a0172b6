// Stand-in for the IDE platform's terminal: the tool window's tabs. A local session gets its environment from the
// shell customizers that plugin.xml registers; SSH sessions, like WSL ones, are local shells here.
package org.jetbrains.plugins.terminal

import com.intellij.ide.plugins.PluginDescriptor
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.eel.LocalEelDescriptor
import com.intellij.terminal.ui.TerminalWidget
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import org.jetbrains.plugins.terminal.startup.MutableShellExecOptions
import org.jetbrains.plugins.terminal.startup.ShellExecOptionsCustomizer

class TerminalTabState {
  var myTabName: String? = null
  var myWorkingDirectory: String? = null
  var myShellCommand: List<String>? = null
  var myIsUserDefinedTabTitle = false
}

abstract class AbstractTerminalRunner(val project: Project) {
  abstract fun environment(): Map<String, String>
}

class LocalTerminalDirectRunner(project: Project) : AbstractTerminalRunner(project) {
  override fun environment(): Map<String, String> {
    val options = MutableShellExecOptions(LocalEelDescriptor, System.getenv().toMutableMap())
    PluginDescriptor.extensions(ShellExecOptionsCustomizer::class.java).forEach { it.customizeExecOptions(project, options) }
    return options.envs
  }
}

class ToolWindow(val contentManager: ContentManager)

class TerminalContainer(private val content: Content) {
  fun getContent(): Content = content
}

@Service(Service.Level.PROJECT)
class TerminalToolWindowManager(private val project: Project) {
  val toolWindow = ToolWindow(ContentManager())
  val terminalWidgets = CopyOnWriteArrayList<TerminalWidget>()
  private val containers = HashMap<TerminalWidget, TerminalContainer>()

  fun createNewSession(runner: AbstractTerminalRunner, tabState: TerminalTabState?, contentManager: ContentManager?): TerminalWidget {
    // myIsUserDefinedTabTitle is never read here, and the tab name is used as given.
    val tabName = tabState?.myTabName ?: "Local"
    val directory = tabState?.myWorkingDirectory?.let { Path.of(it) } ?: project.basePath
    // No shell starts here: the environment is taken now, and the tab state's shell command is
    // only printed, never run, unlike the platform, which launches that shell.
    val widget = TerminalWidget(tabName, directory, runner.environment())
    val content = Content(tabName)
    (contentManager ?: toolWindow.contentManager).contents += content
    containers[widget] = TerminalContainer(content)
    terminalWidgets += widget
    println("Terminal tab '$tabName' opened in $directory${tabState?.myShellCommand?.let { " with shell $it" } ?: ""}")
    return widget
  }

  fun getContainer(widget: TerminalWidget): TerminalContainer? = containers[widget]

  companion object {
    fun getInstance(project: Project): TerminalToolWindowManager = project.service()
  }
}
