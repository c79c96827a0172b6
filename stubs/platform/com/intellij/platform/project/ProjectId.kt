// Stand-in for the IDE platform (project ids shared by backend and frontend).
package com.intellij.platform.project

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager

data class ProjectId(val value: String)

fun Project.projectId(): ProjectId = ProjectId(basePath.toString())

fun ProjectId.findProjectOrNull(): Project? = ProjectManager.openProjects.firstOrNull { it.projectId() == this }
