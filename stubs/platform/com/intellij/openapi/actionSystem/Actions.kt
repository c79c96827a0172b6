// Stand-in for the IDE platform (actions): the plug-in's actions and groups as plugin.xml declares them; an action
// runs only when its update(), and its group's, leave it enabled and visible.
package com.intellij.openapi.actionSystem

import com.intellij.ide.plugins.PluginDescriptor
import com.intellij.openapi.project.Project
import javax.swing.Icon

enum class ActionUpdateThread { BGT, EDT }

class Presentation(var text: String?, var description: String?) {
  var isEnabled = true
  var isVisible = true
  var isEnabledAndVisible: Boolean
    get() = isEnabled && isVisible
    set(value) {
      isEnabled = value
      isVisible = value
    }

  fun copy() = Presentation(text, description).also { it.isEnabled = isEnabled; it.isVisible = isVisible }

  override fun toString() = "$text [${if (isVisible) "visible" else "hidden"}, ${if (isEnabled) "enabled" else "disabled"}]"
}

class AnActionEvent(val project: Project?, val presentation: Presentation)

abstract class AnAction(text: String? = null, description: String? = null, @Suppress("UNUSED_PARAMETER") icon: Icon? = null) {
  val templatePresentation = Presentation(text, description)

  open fun getActionUpdateThread() = ActionUpdateThread.BGT

  open fun update(e: AnActionEvent) {}

  abstract fun actionPerformed(e: AnActionEvent)
}

abstract class ActionGroup : AnAction() {
  val children = mutableListOf<AnAction>()

  override fun actionPerformed(e: AnActionEvent) {}
}

open class DefaultActionGroup : ActionGroup()

class ActionManager private constructor() {
  private val actions = LinkedHashMap<String, AnAction>()
  private val parents = HashMap<AnAction, ActionGroup>()

  init {
    for (element in PluginDescriptor.elements("group") + PluginDescriptor.elements("action")) {
      val action = PluginDescriptor.newInstance(element.getAttribute("class")) as AnAction
      // Only the text attribute is read here, whereas the platform also takes the description and
      // the icon from plugin.xml.
      action.templatePresentation.text = element.getAttribute("text")
      actions[element.getAttribute("id")] = action
    }
    // Only an action nested directly inside a group element gets a parent here. The platform also
    // places actions through add-to-group, which this stub ignores.
    for (element in PluginDescriptor.elements("action")) {
      val group = actions[(element.parentNode as? org.w3c.dom.Element)?.getAttribute("id")] as? ActionGroup ?: continue
      group.children += actions.getValue(element.getAttribute("id")).also { parents[it] = group }
    }
  }

  val actionIds: Set<String> get() = actions.keys

  fun getAction(id: String): AnAction? = actions[id]

  /** The presentation after update(); an action in a hidden group is hidden without being asked. */
  fun update(action: AnAction, project: Project?): Presentation {
    val parent = parents[action]
    val presentation = action.templatePresentation.copy()
    if (parent != null && !update(parent, project).isVisible) return presentation.apply { isEnabledAndVisible = false }
    action.update(AnActionEvent(project, presentation))
    return presentation
  }

  fun tryToExecute(id: String, project: Project?): Boolean {
    val action = getAction(id) ?: return false
    val presentation = update(action, project)
    if (!presentation.isEnabledAndVisible) return false
    action.actionPerformed(AnActionEvent(project, presentation))
    return true
  }

  companion object {
    private val actionManager by lazy { ActionManager() }

    fun getInstance(): ActionManager = actionManager
  }
}
