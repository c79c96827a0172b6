// Stand-in for the IDE platform (usage statistics): events are printed and kept; a group that no counter usages
// collector of plugin.xml reports is not recorded.
package com.intellij.internal.statistic.eventLog

import com.intellij.ide.plugins.PluginDescriptor
import com.intellij.internal.statistic.eventLog.events.EventField
import com.intellij.internal.statistic.eventLog.events.EventPair
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

data class LoggedEvent(val groupId: String, val eventId: String, val data: Map<String, Any?>)

class EventLogGroup(val id: String, val version: Int) {
  fun <T> registerEvent(eventId: String, field: EventField<T>) = EventId1(this, eventId, field)

  fun registerVarargEvent(eventId: String, vararg fields: EventField<*>) = VarargEventId(this, eventId, fields.toList())

  internal fun log(project: Project?, eventId: String, data: Map<String, Any?>) {
    if (PluginDescriptor.extensions(CounterUsagesCollector::class.java).none { it.getGroup().id == id }) {
      System.err.println("[WARN] Statistics group $id is not registered; $eventId dropped")
      return
    }
    // Events are kept in this in-memory list and printed, where the platform writes them to its
    // statistics event log.
    events += LoggedEvent(id, eventId, data)
    println("Statistics ($id v$version) for ${project?.name}: $eventId $data")
  }

  companion object {
    val events = CopyOnWriteArrayList<LoggedEvent>()
  }
}

class EventId1<T>(private val group: EventLogGroup, private val eventId: String, private val field: EventField<T>) {
  fun log(project: Project?, value: T) = group.log(project, eventId, mapOf(field.name to value))
}

class VarargEventId(private val group: EventLogGroup, private val eventId: String, private val fields: List<EventField<*>>) {
  fun log(project: Project?, vararg pairs: EventPair<*>) {
    require(pairs.all { it.field in fields }) { "$eventId has no such field" }
    group.log(project, eventId, pairs.associate { it.field.name to it.data })
  }
}
