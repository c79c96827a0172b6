// Stand-in for the IDE platform (logging): the extension form of rethrowControlFlowException.
package com.intellij.openapi.diagnostic

fun Throwable.rethrowControlFlowException() = rethrowControlFlowException(this)
