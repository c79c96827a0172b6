// Stand-in for the IDE platform (advanced settings): settings that plugin.xml declares, with its default until one
// is set.
package com.intellij.openapi.options.advanced

import com.intellij.ide.plugins.PluginDescriptor
import java.util.concurrent.ConcurrentHashMap

object AdvancedSettings {
  private val values = ConcurrentHashMap<String, Boolean>()

  fun getBoolean(id: String): Boolean = values[id] ?: requireNotNull(PluginDescriptor.attributes("advancedSetting", "id", "default")[id]) {
    "Advanced setting $id is not declared"
  }.toBoolean()

  fun setBoolean(id: String, value: Boolean) {
    values[id] = value
  }
}
