/*
 * Enumerates the four install environment kinds: local, WSL, SSH and Docker.
 */
package com.intellij.clion.stm32.wrapper

enum class CubeInstallEnvType {
  LOCAL,
  WSL,
  SSH,
  DOCKER
}
