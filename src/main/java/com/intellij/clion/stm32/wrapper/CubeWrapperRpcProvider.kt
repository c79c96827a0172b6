/*
 * Registers backend implementations for the license and terminal remote APIs, giving the sink a
 * lambda that constructs a new implementation for each.
 */
package com.intellij.clion.stm32.wrapper

import com.intellij.clion.stm32.wrapper.shared.rpc.CubeLicenseApi
import com.intellij.clion.stm32.wrapper.shared.rpc.CubeTerminalApi
import com.intellij.platform.rpc.backend.RemoteApiProvider
import fleet.rpc.remoteApiDescriptor

internal class CubeWrapperRpcProvider : RemoteApiProvider {
  override fun RemoteApiProvider.Sink.remoteApis() {
    remoteApi(remoteApiDescriptor<CubeLicenseApi>()) { CubeLicenseApiImpl() }
    remoteApi(remoteApiDescriptor<CubeTerminalApi>()) { CubeTerminalApiImpl() }
  }
}
