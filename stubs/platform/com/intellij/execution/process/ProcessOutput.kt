// Stand-in for the IDE platform (process execution).
package com.intellij.execution.process

data class ProcessOutput(val stdout: String, val stderr: String, val exitCode: Int)
