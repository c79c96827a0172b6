// Stand-in for the IDE platform (projects): a project is a directory opened with its CMake workspace; opening an
// untrusted one asks the user first.
package com.intellij.openapi.project

import com.intellij.ide.trustedProjects.TrustedProjects
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.Application
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon
import kotlinx.coroutines.Job

class Project(val name: String, val basePath: Path) : ComponentManager() {
  override val coroutineJob: Job = Application.newScopeJob(Application.coroutineJob)

  override fun toString() = "Project($name)"
}

object ProjectManager {
  val openProjects = CopyOnWriteArrayList<Project>()

  fun openProject(directory: Path): Project {
    val dir = directory.toAbsolutePath().normalize()
    // Declining here still opens the project, in safe mode, whereas the platform's dialog also
    // lets the user not open it at all.
    if (!TrustedProjects.isProjectTrusted(dir) && Application.readAnswer("Trust the project $dir and open it?")) {
      TrustedProjects.setProjectTrusted(dir, true)
    }
    val project = Project(dir.fileName.toString(), dir)
    openProjects += project
    println("Opened project ${project.name}${if (TrustedProjects.isProjectTrusted(dir)) "" else " in safe mode"}")
    CMakeWorkspace.getInstance(project).reload()
    return project
  }

  fun closeProject(project: Project) {
    openProjects -= project
    project.coroutineJob.cancel()
  }
}

object ProjectUtil {
  fun guessProjectDir(project: Project): VirtualFile? = VfsUtil.findFile(project.basePath, false)
}

abstract class DumbAwareAction(text: String? = null, description: String? = null, icon: Icon? = null) :
  AnAction(text, description, icon) {
  companion object {
    fun create(text: String, action: (AnActionEvent) -> Unit): DumbAwareAction = object : DumbAwareAction(text) {
      override fun actionPerformed(e: AnActionEvent) = action(e)
    }
  }
}
