// Stand-in for the IDE platform (stored properties), kept for the run.
package com.intellij.ide.util

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.util.concurrent.ConcurrentHashMap

@Service
class PropertiesComponent {
  private val values = ConcurrentHashMap<String, String>()

  fun getBoolean(name: String): Boolean = values[name].toBoolean()

  fun setValue(name: String, value: Boolean) {
    values[name] = value.toString()
  }

  companion object {
    fun getInstance(): PropertiesComponent = service()
  }
}
