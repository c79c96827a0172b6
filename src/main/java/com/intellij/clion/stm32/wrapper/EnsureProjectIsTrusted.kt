/*
 * Gates work on a project on user trust: it returns at once if the IDE already trusts the project,
 * otherwise it shows the untrusted-project dialog and turns a refusal into a
 * CancellationException, so the calling coroutine stops instead of going on.
 */
package com.intellij.clion.stm32.wrapper

import com.intellij.clion.stm32.core.Stm32Bundle
import com.intellij.ide.IdeBundle
import com.intellij.ide.trustedProjects.TrustedProjects
import com.intellij.ide.trustedProjects.TrustedProjectsDialog
import com.intellij.openapi.project.Project
import java.util.concurrent.CancellationException

/**
 * Asks the user to trust the project if it is not trusted yet; throws [CancellationException] if the user declines.
 */
suspend fun ensureProjectIsTrusted(project: Project) {
  if (TrustedProjects.isProjectTrusted(project)) return

  val loaded = showUntrustedProjectLoadDialog(project)
  // Kotlin coroutines treat this exception as cancellation rather than failure, so callers unwind
  // quietly.
  if (!loaded) throw CancellationException(Stm32Bundle.message("cube.project.untrusted"))
}

private suspend fun showUntrustedProjectLoadDialog(project: Project): Boolean {
  // Title and text get the same format arguments.
  return TrustedProjectsDialog.confirmLoadingUntrustedProjectAsync(
    project,
    IdeBundle.message("untrusted.project.dialog.title", Stm32Bundle.message("cube.product.name"), 1),
    IdeBundle.message("untrusted.project.dialog.text", Stm32Bundle.message("cube.product.name"), 1)
  )
}
