// Stand-in for the IDE platform (notifications): each one is printed with its numbered actions and kept, so that a
// user can click an action later; a group that plugin.xml does not declare is an error.
package com.intellij.notification

import com.intellij.ide.plugins.PluginDescriptor
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

enum class NotificationType { INFORMATION, WARNING, ERROR }

class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
  var contextHelpAction: AnAction? = null
  val actions = mutableListOf<AnAction>()
  var isExpired = false
    private set

  fun addAction(action: AnAction): Notification = also { actions += action }

  fun expire() {
    isExpired = true
  }

  /**
   * The platform's Notification has no such method. Here it runs the action as a user's click
   * would, and an expired notification refuses.
   */
  fun click(index: Int, project: Project?) {
    check(!isExpired) { "The notification has expired" }
    val action = actions[index]
    action.actionPerformed(AnActionEvent(project, action.templatePresentation.copy()))
  }

  override fun toString() = buildString {
    append("$type [$groupId] $title\n  ${content.replace("<br>", "\n  ")}")
    actions.forEachIndexed { i, action -> append("\n  (${i + 1}) ${action.templatePresentation.text}") }
    contextHelpAction?.let { append("\n  (?) ${it.templatePresentation.description}") }
  }
}

interface Notifications {
  object Bus {
    val shown = CopyOnWriteArrayList<Notification>()

    fun notify(notification: Notification, project: Project?) {
      if (PluginDescriptor.elements("notificationGroup").none { it.getAttribute("id") == notification.groupId }) {
        System.err.println("[ERROR] Notification group '${notification.groupId}' is not registered: ${notification.title}")
        return
      }
      shown += notification
      println("Notification #${shown.size} for ${project?.name}: $notification")
    }
  }
}
