// Stand-in for the IDE platform (message bundles): texts from a properties file, formatted by MessageFormat.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle

open class DynamicBundle(private val path: String) {
  private val bundle by lazy { ResourceBundle.getBundle(path, java.util.Locale.ROOT, DynamicBundle::class.java.classLoader) }

  fun getMessage(key: String, vararg params: Any): String = MessageFormat(bundle.getString(key), java.util.Locale.ROOT).format(params)
}
