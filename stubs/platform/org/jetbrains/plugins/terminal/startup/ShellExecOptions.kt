// Stand-in for the IDE platform's terminal: the options a shell starts with, and the extensions that change them.
package org.jetbrains.plugins.terminal.startup

import com.intellij.openapi.project.Project
import com.intellij.platform.eel.EelDescriptor
import java.io.File
import java.nio.file.Path

class MutableShellExecOptions(val eelDescriptor: EelDescriptor, val envs: MutableMap<String, String>) {
  fun prependEntryToPATH(entry: Path) {
    envs["PATH"] = listOf(entry.toString(), envs["PATH"].orEmpty()).filter { it.isNotEmpty() }.joinToString(File.pathSeparator)
  }

  fun appendEntryToPATH(entry: Path) {
    envs["PATH"] = listOf(envs["PATH"].orEmpty(), entry.toString()).filter { it.isNotEmpty() }.joinToString(File.pathSeparator)
  }
}

interface ShellExecOptionsCustomizer {
  fun customizeExecOptions(project: Project, shellExecOptions: MutableShellExecOptions)
}
