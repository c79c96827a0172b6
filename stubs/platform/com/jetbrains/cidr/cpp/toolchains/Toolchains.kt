// Stand-in for the IDE platform's C/C++ support: toolchains, their tool sets and environments.
package com.jetbrains.cidr.cpp.toolchains

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.options.Configurable
import com.intellij.remote.RemoteCredentials
import com.jetbrains.cidr.system.HostMachine
import com.jetbrains.cidr.toolchains.PathPolicy
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

open class CPPToolSet(val kind: Kind, val credentials: RemoteCredentials? = null) {
  enum class Kind(val isRemoteLike: Boolean) { SYSTEM(false), WSL(true), SSH(true), DOCKER(true) }

  val isDocker get() = kind == Kind.DOCKER
  val isSsh get() = kind == Kind.SSH
  val isWSL get() = kind == Kind.WSL

  /** The variables a tool of this set runs with; none of these tool sets adds PATH entries, whatever the [policy]. */
  fun createEnvironmentMap(@Suppress("UNUSED_PARAMETER") policy: PathPolicy): MutableMap<String, String> = System.getenv().toMutableMap()
}

class WSL(val wslDistributionName: String) : CPPToolSet(Kind.WSL)

@Service
class CPPToolchains {
  class Toolchain(val name: String, val toolSet: CPPToolSet)

  val toolchains = CopyOnWriteArrayList<Toolchain>()

  companion object {
    fun getInstance(): CPPToolchains = service()
  }
}

class CPPEnvironment(val toolchain: CPPToolchains.Toolchain) {
  val toolSet: CPPToolSet get() = toolchain.toolSet

  val hostMachine = when (toolSet.kind) {
    CPPToolSet.Kind.SYSTEM -> HostMachine("localhost", isWsl = false, isRemote = false, credentials = null)
    CPPToolSet.Kind.WSL -> HostMachine("wsl-${(toolSet as WSL).wslDistributionName}", isWsl = true, isRemote = false, credentials = null)
    else -> HostMachine("${toolSet.kind.name.lowercase()}-${toolchain.name}", isWsl = false, isRemote = true, credentials = toolSet.credentials)
  }

  /** Paths are the same on every machine here. */
  fun toEnvPath(path: String): String = path
}

object CPPBuildUtil {
  fun buildCommandLine(
    environment: CPPEnvironment,
    exePath: String,
    workingDirectory: Path,
    arguments: List<String>,
    withToolSetEnvironment: Boolean,
    environmentVariables: Map<String, String>,
    redirectErrorStream: Boolean,
  ): GeneralCommandLine {
    val variables = if (withToolSetEnvironment) environment.toolSet.createEnvironmentMap(PathPolicy.APPEND) else mutableMapOf()
    return GeneralCommandLine(environment.toEnvPath(exePath), arguments, workingDirectory, variables + environmentVariables, redirectErrorStream)
  }
}

class CPPToolchainsConfigurable : Configurable {
  /**
   * Only records a toolchain name that a caller sets; no settings page is shown, unlike the
   * platform's configurable.
   */
  var selectedToolchain: String? = null

  override fun toString() = "selected toolchain: $selectedToolchain"
}
