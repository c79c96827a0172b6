// Stand-in for the IDE platform (RPC, the frontend's side).
package com.intellij.platform.rpc

import com.intellij.ide.plugins.PluginDescriptor
import com.intellij.platform.rpc.backend.RemoteApiProvider
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor

object RemoteApiProviderService {
  @Suppress("UNCHECKED_CAST")
  fun <T : RemoteApi<Unit>> resolve(descriptor: RemoteApiDescriptor<T>): T {
    // Each call gathers all providers anew and returns an in-process instance, where the platform
    // reaches the backend over RPC.
    val implementations = HashMap<RemoteApiDescriptor<*>, () -> RemoteApi<Unit>>()
    val sink = object : RemoteApiProvider.Sink {
      override fun <A : RemoteApi<Unit>> remoteApi(descriptor: RemoteApiDescriptor<A>, implementation: () -> A) {
        implementations[descriptor] = implementation
      }
    }
    PluginDescriptor.extensions(RemoteApiProvider::class.java).forEach { with(it) { sink.remoteApis() } }
    val implementation = implementations[descriptor] ?: error("No remote API provider for ${descriptor.apiClass}")
    return implementation() as T
  }
}
