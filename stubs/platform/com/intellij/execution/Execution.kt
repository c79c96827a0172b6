// Stand-in for the IDE platform (process execution): command lines and their output, run on this machine.
package com.intellij.execution

open class ExecutionException(message: String) : Exception(message)
