// Stand-in for the IDE platform (plug-in loading): reads the plug-in's META-INF/plugin.xml from the classpath. An
// extension is found by the interface it implements, so a class that plugin.xml leaves out never runs.
package com.intellij.ide.plugins

import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

object PluginDescriptor {
  private val document by lazy {
    val stream = requireNotNull(PluginDescriptor::class.java.classLoader.getResourceAsStream("META-INF/plugin.xml")) { "No META-INF/plugin.xml" }
    stream.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
  }

  private val extensionInstances by lazy {
    elements("extensions").flatMap { extensions ->
      val children = extensions.childNodes
      (0 until children.length).mapNotNull { children.item(it) as? Element }
        .map { it.getAttribute("implementation").ifEmpty { it.getAttribute("implementationClass") } }
        .filter { it.isNotEmpty() }
        .map { newInstance(it) }
    }
  }

  fun elements(tag: String): List<Element> = document.getElementsByTagName(tag).let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }

  fun attributes(tag: String, key: String, value: String): Map<String, String> =
    elements(tag).associate { it.getAttribute(key) to it.getAttribute(value) }

  fun <T : Any> extensions(extensionInterface: Class<T>): List<T> = extensionInstances.filterIsInstance(extensionInterface)

  fun newInstance(className: String): Any {
    val constructor = Class.forName(className).getDeclaredConstructor()
    constructor.isAccessible = true
    return constructor.newInstance()
  }
}
