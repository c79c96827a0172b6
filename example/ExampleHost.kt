/*
 * Runs an interactive console host for the plug-in. main checks its arguments, and startHost sets
 * the toolchains from NAME=KIND specs, opens the project and starts the Frontend. main then
 * reports whether any detection extension accepts the project and reads commands line by line.
 * Each line is split on whitespace and handed to execute, which maps the first word to an action,
 * notification, CMake, terminal, settings or bundle-store call; a failing command is printed and
 * the loop goes on. The host waits for idle after every command, and quit or end of input ends the
 * process with status 0.
 */
package example

import com.intellij.clion.stm32.core.STM32ProjectDetection
import com.intellij.clion.stm32.core.Stm32SettingsState
import com.intellij.clion.stm32.core.getLocalCPPEnvironment
import com.intellij.clion.stm32.wrapper.path
import com.intellij.clion.stm32.wrapper.readBundlesLockStore
import com.intellij.clion.stm32.wrapper.readBundlesStore
import com.intellij.clion.stm32.wrapper.resolveCubeBundleLocally
import com.intellij.clion.stm32.wrapper.showCubeBundle
import com.intellij.ide.plugins.PluginDescriptor
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.Application
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.registry.Registry
import com.intellij.remote.RemoteCredentials
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.cpp.toolchains.WSL
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import org.jetbrains.plugins.terminal.LocalTerminalDirectRunner
import org.jetbrains.plugins.terminal.TerminalTabState
import org.jetbrains.plugins.terminal.TerminalToolWindowManager
import org.jetbrains.plugins.terminal.ui.OpenPredefinedTerminalActionProvider

/**
 * Printed at start and for any unknown or empty command; N and M in click and fix count from 1, so
 * click 2 1 clicks the first action of the second shown notification.
 */
private const val HELP = """Commands:
  actions                    the plug-in's actions as update() leaves them
  run ACTION_ID              run an action
  click N M                  click action M of notification N
  reload | build             reload CMake through the runner steps | build the current profile
  fix N                      run CMake console fix N
  terminal [COMMAND]         open a terminal tab, show its PATH, run COMMAND in it
  registry KEY true|false    set a registry key; advanced ID true|false sets an advanced setting
  location PATH|none         set the cube location
  resolve NAME | show NAME   resolve a bundle locally | show a bundle
  stores                     print the project's bundle stores
  quit"""

/** A toolchain from NAME=local, NAME=ssh:USER@HOST:PORT, NAME=wsl:DISTRIBUTION or NAME=docker. */
fun parseToolchain(spec: String): CPPToolchains.Toolchain {
  // Without '=' both calls return the whole spec, so the spec local gives a local toolchain named
  // local.
  val name = spec.substringBefore('=')
  val kind = spec.substringAfter('=')
  // The user part is greedy and the port must end the string, so ssh:dev@buildhost:22 gives dev,
  // buildhost and 22, while a port beyond Int range makes toInt throw.
  val ssh = Regex("ssh:(.+)@(.+):(\\d+)").matchEntire(kind)
  // The cases are tried in order, so the exact words local and docker win over the wsl: prefix and
  // the SSH pattern; wsl: with nothing after it gives an empty distribution name.
  val toolSet = when {
    kind == "local" -> CPPToolSet(CPPToolSet.Kind.SYSTEM)
    kind == "docker" -> CPPToolSet(CPPToolSet.Kind.DOCKER)
    kind.startsWith("wsl:") -> WSL(kind.removePrefix("wsl:"))
    ssh != null -> CPPToolSet(CPPToolSet.Kind.SSH, RemoteCredentials(ssh.groupValues[1], ssh.groupValues[2], ssh.groupValues[3].toInt()))
    else -> throw IllegalArgumentException("Unknown toolchain $spec")
  }
  // The name is taken as given; duplicate names are not checked here.
  return CPPToolchains.Toolchain(name, toolSet)
}

/** Configures the toolchains (the first is the current one), opens the project and starts the frontend. */
fun startHost(directory: Path, toolchainSpecs: List<String>): Pair<Project, Frontend> {
  // The list is replaced, not merged, so toolchains from an earlier call do not remain; with no
  // specs, one local toolchain named Default is added.
  CPPToolchains.getInstance().toolchains.run {
    clear()
    addAll(toolchainSpecs.ifEmpty { listOf("Default=local") }.map(::parseToolchain))
  }
  val project = ProjectManager.openProject(directory)
  // The frontend is built on the opened project because it subscribes to requests by that
  // project's id.
  val frontend = Frontend(project).also { it.start() }
  // Waiting for idle lets the work queued while opening the project and starting the collectors
  // run before callers inspect the project.
  Application.awaitIdle()
  return project to frontend
}

fun main(args: Array<String>) {
  // Exit status 2 marks a usage error; everything after the directory is a toolchain spec.
  if (args.isEmpty()) {
    println("Usage: PROJECT_DIR [NAME=local|NAME=ssh:USER@HOST:PORT|NAME=wsl:DISTRIBUTION|NAME=docker ...]")
    exitProcess(2)
  }
  val (project, _) = startHost(Path.of(args[0]), args.drop(1))
  // One extension answering yes is enough for the project to count as STM32.
  val detected = PluginDescriptor.extensions(STM32ProjectDetection::class.java).any { it.isSTM32Project(project) }
  println("STM32 project: $detected\n$HELP")
  while (true) {
    print("> ")
    // A null line means the input is exhausted and ends the loop; an empty line splits to one
    // empty word, which execute answers with the help text.
    val words = Application.input.readLine()?.trim()?.split(Regex("\\s+")) ?: break
    if (words.first() == "quit") break
    // Any exception, such as the NullPointerException from a missing argument behind !! or an
    // index error from a missing third word, is printed and the prompt returns.
    try {
      execute(project, words)
    }
    catch (e: Exception) {
      println("Failed: $e")
    }
    // Waiting here makes the output of work started by the command appear before the next prompt.
    Application.awaitIdle()
  }
  exitProcess(0)
}

private fun execute(project: Project, words: List<String>) {
  // Null when the command has no argument; commands that need one dereference it with !!, so the
  // failure surfaces in main's catch.
  val argument = words.getOrNull(1)
  val projectDir = project.basePath
  when (words.first()) {
    "actions" -> {
      val actionManager = ActionManager.getInstance()
      // Lists every registered action id with the presentation update() computes for this project;
      // the !! relies on each listed id resolving to an action.
      actionManager.actionIds.forEach { println("  $it: ${actionManager.update(actionManager.getAction(it)!!, project)}") }
      PluginDescriptor.extensions(OpenPredefinedTerminalActionProvider::class.java).flatMap { it.listOpenPredefinedTerminalActions(project) }
        .forEach { println("  terminal menu: ${it?.templatePresentation?.text}") }
    }
    "run" -> if (!ActionManager.getInstance().tryToExecute(argument!!, project)) println("$argument is not available")
    "click" -> Notifications.Bus.shown[argument!!.toInt() - 1].click(words[2].toInt() - 1, project)
    "reload" -> CMakeWorkspace.getInstance(project).reload()
    "build" -> CMakeWorkspace.getInstance(project).build()
    "fix" -> CMakeWorkspace.getInstance(project).console.fixes[argument!!.toInt() - 1].action()
    "terminal" -> {
      // A plain local session, not a cube tab, so the printed PATH is what any new terminal tab
      // gets.
      val widget = TerminalToolWindowManager.getInstance(project).createNewSession(LocalTerminalDirectRunner(project), TerminalTabState(), null)
      println("PATH=${widget.shellEnvironment["PATH"]}")
      // The command is the rest of the line rejoined with single spaces; with nothing after
      // terminal, only the PATH is printed.
      words.drop(1).takeIf { it.isNotEmpty() }?.let { widget.sendCommandToExecute(it.joinToString(" ")) }
    }
    "registry" -> Registry.get(argument!!).setValue(words[2].toBoolean())
    "advanced" -> AdvancedSettings.setBoolean(argument!!, words[2].toBoolean())
    "location" -> Stm32SettingsState.getInstance().cubeWrapperLocation = words.drop(1).joinToString(" ").takeIf { it.isNotEmpty() && it != "none" }
    "resolve" -> runBlocking {
      // Success prints the bundle, its command and PATH; a failure result is printed, not thrown.
      resolveCubeBundleLocally(projectDir, argument!!).fold({ println("${it.bundle}: ${it.command}\n  PATH=${it.path}") }, { println("Failed: ${it.message}") })
    }
    "show" -> runBlocking {
      // getOrThrow throws when no toolchain runs on this machine, which main reports as Failed.
      val environment = getLocalCPPEnvironment().getOrThrow()
      showCubeBundle(environment, projectDir, argument!!).fold({ println(it) }, { println("Failed: ${it.message}") })
    }
    "stores" -> {
      // Each store is read in its own runCatching, so a missing or unreadable store does not hide
      // the other.
      println(runCatching { readBundlesStore(projectDir) }.fold({ "$it" }, { "Failed: $it" }))
      println(runCatching { readBundlesLockStore(projectDir) }.fold({ "$it" }, { "Failed: $it" }))
    }
    else -> println(HELP)
  }
}
