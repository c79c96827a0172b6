// Stand-in for the IDE platform (background progress).
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun <T> withBackgroundProgress(project: Project, title: String, action: suspend CoroutineScope.() -> T): T {
  // Prints the title; shows no indicator.
  println("Progress for ${project.name}: $title")
  return coroutineScope(action)
}
