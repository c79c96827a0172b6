// Stand-in for the IDE platform (terminal): a tab whose commands run in a local shell, their output printed.
package com.intellij.terminal.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JLabel

class TerminalWidget(val tabName: String, val workingDirectory: Path, val shellEnvironment: Map<String, String>) : Disposable {
  val output = CopyOnWriteArrayList<String>()

  fun sendCommandToExecute(command: String) {
    print("$ $command")
    // Each command runs in a new sh and blocks until it exits, while the platform sends it to one
    // running shell, where cd and exports persist.
    val process = ProcessBuilder("sh", "-c", command).directory(workingDirectory.toFile()).redirectErrorStream(true)
      .apply { environment().clear(); environment().putAll(shellEnvironment) }.start()
    process.inputStream.bufferedReader().forEachLine { print(it) }
    print("[exit code ${process.waitFor()}]")
  }

  fun addNotification(notificationComponent: JComponent, disposable: Disposable) {
    val text = notificationComponent.components.filterIsInstance<JLabel>().joinToString { it.text }
    print("[banner] $text")
    Disposer.register(disposable) { print("[banner closed] $text") }
  }

  private fun print(line: String) {
    output += line
    println("[$tabName] $line")
  }

  override fun dispose() {}
}
