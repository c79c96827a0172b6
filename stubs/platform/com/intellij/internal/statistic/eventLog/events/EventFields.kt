// Stand-in for the IDE platform (usage statistics): event fields.
package com.intellij.internal.statistic.eventLog.events

open class EventField<T>(val name: String) {
  fun with(data: T) = EventPair(this, data)
}

data class EventPair<T>(val field: EventField<T>, val data: T)

object EventFields {
  fun Boolean(name: String) = EventField<Boolean>(name)

  /**
   * The class, bounds and allowed values go unused here, unlike the platform.
   */
  @Suppress("UNUSED_PARAMETER")
  fun <T : Enum<*>> Enum(name: String, enumClass: Class<T>) = EventField<T>(name)

  @Suppress("UNUSED_PARAMETER")
  fun BoundedInt(name: String, bounds: IntArray) = EventField<Int>(name)

  @Suppress("UNUSED_PARAMETER")
  fun StringList(name: String, allowedValues: List<String>) = EventField<List<String>>(name)
}
