/*
 * Lists the outcomes a conversion can end in: two failing, three succeeding.
 */
package com.intellij.clion.stm32.wrapper

enum class CubeConvertOutcome {
  FAILED_NO_TOOLCHAIN,
  FAILED,
  SUCCESS_NOTHING_TO_INSTALL,
  SUCCESS_DOCKER,
  SUCCESS_INSTALL_PROPOSED
}
