// Stand-in for the IDE platform (remote hosts): SSH credentials.
package com.intellij.remote

data class RemoteCredentials(val userName: String, val host: String, val port: Int) {
  val literalPort: String get() = port.toString()
}
