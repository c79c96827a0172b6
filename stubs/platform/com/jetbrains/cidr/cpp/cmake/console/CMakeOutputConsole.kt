// Stand-in for the IDE platform's CMake console: messages are printed and kept, each fix numbered for the user.
package com.jetbrains.cidr.cpp.cmake.console

import com.jetbrains.cidr.cpp.cmake.model.CMakeMessage
import java.util.concurrent.CopyOnWriteArrayList

class CMakeOutputConsole(private val profileNames: () -> List<String>) {
  class Fix(val text: String, val action: () -> Unit)

  val messages = CopyOnWriteArrayList<CMakeMessage>()
  val fixes = CopyOnWriteArrayList<Fix>()

  fun reportMessage(profileId: Int, message: CMakeMessage, fixes: Array<Fix>) {
    messages += message
    println("[CMake ${profileNames().getOrNull(profileId)}] ${message.level} ${message.file ?: ""}: ${message.text}")
    fixes.forEach {
      this.fixes += it
      println("  fix #${this.fixes.size}: ${it.text.trim()}")
    }
  }
}
