/*
 * Lists the three install states: installable, nothing to install, or failed.
 */
package com.intellij.clion.stm32.wrapper

enum class CubeInstallStatus {
    INSTALLABLE,
    NOTHING_TO_INSTALL,
    FAILED
}
