// Stand-in for the IDE platform (process execution).
package com.intellij.execution.configurations

import java.nio.file.Path

/**
 * Immutable here, unlike the platform's builder-style class.
 */
data class GeneralCommandLine(
  val exePath: String,
  val parameters: List<String>,
  val workDirectory: Path,
  val environment: Map<String, String>,
  val redirectErrorStream: Boolean,
) {
  override fun toString(): String = (listOf(exePath) + parameters).joinToString(" ")
}
