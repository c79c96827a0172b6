// Stand-in for the IDE platform (the machine a path or a shell lives on). Every machine here is this one.
package com.intellij.platform.eel

interface EelDescriptor {
  val environment: Map<String, String>
}

object LocalEelDescriptor : EelDescriptor {
  override val environment: Map<String, String> get() = System.getenv()
}
