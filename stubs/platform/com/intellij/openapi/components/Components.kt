// Stand-in for the IDE platform (services): light services are created on demand, once per application or project,
// with the (Project, CoroutineScope) constructor parameters they ask for.
package com.intellij.openapi.components

import com.intellij.openapi.application.Application
import kotlinx.coroutines.Job

annotation class Service(vararg val value: Level = [Level.APP]) {
  enum class Level { APP, PROJECT }
}

abstract class ComponentManager {
  abstract val coroutineJob: Job
  private val services = HashMap<Class<*>, Any>()

  fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
    serviceClass.cast(services[serviceClass] ?: createService(serviceClass).also { services[serviceClass] = it })
  }

  private fun createService(serviceClass: Class<*>): Any {
    requireNotNull(serviceClass.getAnnotation(Service::class.java)) { "$serviceClass is not a service" }
    val constructor = serviceClass.declaredConstructors.maxBy { it.parameterCount }
    val arguments = constructor.parameterTypes.map { type ->
      if (type.isInstance(this)) this else Application.newScope(coroutineJob)
    }
    constructor.isAccessible = true
    return constructor.newInstance(*arguments.toTypedArray())
  }
}

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)

inline fun <reified T : Any> service(): T = Application.getService(T::class.java)
