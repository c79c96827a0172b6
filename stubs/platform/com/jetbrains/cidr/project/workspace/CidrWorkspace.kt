// Stand-in for the IDE platform's C/C++ support: project workspaces and their listeners.
package com.jetbrains.cidr.project.workspace

import com.intellij.openapi.project.Project

open class CidrWorkspace(val project: Project)

interface CidrWorkspaceListener {
  fun initialized(workspace: CidrWorkspace) {}
}
