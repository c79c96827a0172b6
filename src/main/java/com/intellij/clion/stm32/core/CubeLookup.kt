package com.intellij.clion.stm32.core

import com.intellij.platform.eel.EelDescriptor
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

private const val CUBE_EXECUTABLE = "cube"

enum class CubeWrapperValidation {
  OK,
  NOT_EXECUTABLE;

  val isOk: Boolean get() = this == OK
}

/**
 * Looks for cube on the machine of [eel].
 */
class CubeLookupContext(val eel: EelDescriptor) {
  /**
   * A valid wrapper is an existing executable file.
   */
  fun validateCubeWrapper(path: String): CubeWrapperValidation {
    val file = eel.constructPath(path)
    return if (file.isExecutableFile()) CubeWrapperValidation.OK else CubeWrapperValidation.NOT_EXECUTABLE
  }
}

fun EelDescriptor.asCubeLookupContext(): CubeLookupContext = CubeLookupContext(this)

/**
 * Throws InvalidPathException when [path] is no path on this machine.
 */
fun EelDescriptor.constructPath(path: String): Path = Path.of(path)

/**
 * The cube executable on the PATH of [eel]'s machine, if any.
 */
fun lookupCubeWrapper(eel: EelDescriptor): Path? = findCubeOnPath(eel.environment["PATH"])

internal fun findCubeOnPath(path: String?): Path? =
  path.orEmpty().split(File.pathSeparator).filter { it.isNotEmpty() }
    .map { Path.of(it, CUBE_EXECUTABLE) }
    .firstOrNull { it.isExecutableFile() }

private fun Path.isExecutableFile(): Boolean = Files.isRegularFile(this) && Files.isExecutable(this)
