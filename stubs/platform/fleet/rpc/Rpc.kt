// Stand-in for the IDE platform's RPC library: API descriptors.
package fleet.rpc

import kotlin.reflect.KClass

annotation class Rpc

interface RemoteApi<Metadata>

data class RemoteApiDescriptor<T : RemoteApi<*>>(val apiClass: KClass<T>)

inline fun <reified T : RemoteApi<*>> remoteApiDescriptor(): RemoteApiDescriptor<T> = RemoteApiDescriptor(T::class)
