// Stand-in for the IDE platform (registry): keys that plugin.xml declares, with its default until one is set.
package com.intellij.openapi.util.registry

import com.intellij.ide.plugins.PluginDescriptor
import java.util.concurrent.ConcurrentHashMap

object Registry {
  private val values = ConcurrentHashMap<String, String>()

  fun get(key: String): RegistryValue = RegistryValue(key)

  class RegistryValue(private val key: String) {
    fun asBoolean(): Boolean = (values[key] ?: PluginDescriptor.attributes("registryKey", "key", "defaultValue")[key]
                                ?: throw java.util.MissingResourceException("Registry key $key is not declared", "Registry", key)).toBoolean()

    fun setValue(value: Boolean) {
      values[key] = value.toString()
    }
  }
}
