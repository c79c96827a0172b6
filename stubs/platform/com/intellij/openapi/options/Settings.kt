// Stand-in for the IDE platform (settings dialog): prints the page it opens, as configured by the caller.
package com.intellij.openapi.options

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

interface Configurable

@Service
class ShowSettingsUtil {
  fun <T : Configurable> showSettingsDialog(project: Project?, configurableClass: Class<T>, additionalConfiguration: ((T) -> Unit)?) {
    val configurable = configurableClass.getDeclaredConstructor().newInstance()
    additionalConfiguration?.invoke(configurable)
    println("Settings of ${project?.name}: ${configurableClass.simpleName} $configurable")
  }

  companion object {
    fun getInstance(): ShowSettingsUtil = service()
  }
}
