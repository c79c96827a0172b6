// Stand-in for the IDE platform (RPC between backend and frontend): the frontend gets an API from the providers
// that plugin.xml registers; the call stays in this process.
package com.intellij.platform.rpc.backend

import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor

interface RemoteApiProvider {
  fun Sink.remoteApis()

  interface Sink {
    fun <T : RemoteApi<Unit>> remoteApi(descriptor: RemoteApiDescriptor<T>, implementation: () -> T)
  }
}
