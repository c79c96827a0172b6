// Stand-in for the IDE platform (trusted projects): the trust dialog asks on standard input.
package com.intellij.ide.trustedProjects

import com.intellij.openapi.application.Application
import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

object TrustedProjects {
  private val trusted = ConcurrentHashMap.newKeySet<Path>()

  /**
   * Only this exact normalized path counts here, whereas the platform also trusts paths under a
   * trusted location.
   */
  fun isProjectTrusted(path: Path): Boolean = path.toAbsolutePath().normalize() in trusted

  fun isProjectTrusted(project: Project): Boolean = isProjectTrusted(project.basePath)

  fun setProjectTrusted(path: Path, isTrusted: Boolean) {
    val normalized = path.toAbsolutePath().normalize()
    if (isTrusted) trusted.add(normalized) else trusted.remove(normalized)
  }
}

object TrustedProjectsDialog {
  suspend fun confirmLoadingUntrustedProjectAsync(project: Project, title: String, message: String): Boolean {
    val trusted = Application.readAnswer("$title\n$message")
    if (trusted) TrustedProjects.setProjectTrusted(project.basePath, true)
    return trusted
  }
}
