package com.intellij.clion.stm32.wrapper

import com.intellij.clion.stm32.core.Stm32Bundle
import com.intellij.clion.stm32.core.Stm32SettingsState
import com.intellij.clion.stm32.core.getLocalCPPEnvironment
import com.intellij.clion.stm32.wrapper.shared.CubeBundleLicenses
import com.intellij.execution.ExecutionException
import com.intellij.ide.trustedProjects.TrustedProjects
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import com.jetbrains.cidr.cpp.toolchains.CPPBuildUtil
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Cube's JSON can carry fields that the result classes don't declare, and this lets decoding skip
 * them instead of failing.
 */
private val cubeJson = Json { ignoreUnknownKeys = true }

/**
 * This is passed to runProcess as whole milliseconds, so 30 seconds becomes 30000.
 */
private val cubeRunnerTimeout = 30.seconds

private val LOG = fileLogger()

suspend fun resolveCubeBundleLocally(projectDir: Path, bundleName: String): Result<CubeResolveResult> {
  // The check comes before the environment lookup, so a disabled wrapper returns its fixed result
  // without touching the toolchain.
  if (!CubeConfiguration.isEnabled()) {
    return CubeConfiguration.cubeDisabledResult
  }

  return getLocalCPPEnvironment().fold(
    onSuccess = { environment ->
      resolveCubeBundle(environment, projectDir, bundleName)
    },
    onFailure = {
      Result.failure(it)
    }
  )
}

/** Execute a raw Cube.sh command and return raw stdout
 * @param environment CPP environment for cube.sh executable
 * @param projectDir Project root directory
 * @param options arguments for cube.sh
 * @return raw stdout, if cube returned 0
 * @throws ExecutionException if cube returned non-zero
 */
@Throws(ExecutionException::class)
private suspend fun runCube(
  environment: CPPEnvironment,
  projectDir: Path,
  options: Array<String>,
): String {
  // This throws IllegalStateException, not ExecutionException. The public callers still catch it
  // as Exception and return it as a failure.
  if (!CubeConfiguration.isEnabled()) {
    error("Cube wrapper is disabled")
  }

  // The executable runs inside the project directory, so untrusted projects are refused before
  // anything starts.
  if (!TrustedProjects.isProjectTrusted(projectDir)) {
    throw ExecutionException(Stm32Bundle.message("cube.project.untrusted"))
  }

  // Wait for the files to sync on the IO dispatcher, as this may block
  withContext(Dispatchers.IO) {
    // The files are synced before cube runs, so it reads the current project files.
    environment.hostMachine.waitForFilesSync()
  }

  val cubeExe = Stm32SettingsState.getInstance().getOrDetectCubeWrapper(environment)
                ?: throw ExecutionException(Stm32Bundle.message("cube.wrapper.not.detected"))
  val commandLine = CPPBuildUtil.buildCommandLine(environment, cubeExe, projectDir, listOf(*options), true, emptyMap(), false)

  LOG.debug("Running $commandLine")

  val output = environment.hostMachine.runProcess(
    commandLine,
    cubeRunnerTimeout.inWholeMilliseconds.toInt()
  )

  if (output.exitCode != 0) {
    // stderr is cut to 256 characters both in the log and in the message.
    LOG.info("Cube run failed (exit code: ${output.exitCode}): ${output.stderr.take(256)}")
    throw ExecutionException(Stm32Bundle.message("cube.run.failed", output.exitCode, output.stderr.take(256)))
  }

  return output.stdout
}

/** Execute cube.sh with JSON output and deserialize the result
 * @param environment CPP environment for cube.sh executable
 * @param projectDir Project root directory
 * @param options arguments for cube.sh
 * @param T Result type of the cube command
 * @return Deserialized result of the cube command
 * @throws ExecutionException if cube returned non-zero
 */
@Throws(ExecutionException::class)
private suspend inline fun <reified T : Any> runCubeJson(
  environment: CPPEnvironment,
  projectDir: Path,
  options: Array<String>
): T {
  return cubeJson.decodeFromString(runCube(environment, projectDir, options))
}

/** Resolve bundle by exact name
 * @param environment CPP environment for cube.sh executable
 * @param projectDir Project root directory
 * @param bundleName Exact bundle name
 * @return [Result] description the resolved bundle information. If the resolution failed or there was other issue,
 * the error is present in the [Result.failure]
 */
suspend fun resolveCubeBundle(
  environment: CPPEnvironment,
  projectDir: Path,
  bundleName: String
): Result<CubeResolveResult> =
  try {
    Result.success(runCubeJson<CubeResolveResult>(environment, projectDir, arrayOf("--resolve", "--json", bundleName)))
  }
  catch (e: Exception) {
    // Control-flow exceptions such as cancellation are rethrown here so they are never wrapped
    // into a failed Result.
    rethrowControlFlowException(e)
    Result.failure(e)
  }

/** Initialize a Cube project in [projectDir] with the given [bundles].
 *
 * @param environment CPP environment, where Cube.sh executable will be run
 * @param projectDir Project root directory
 * @param bundles exact names or queries (with optional version qualifiers) for bundles
 * @return [Result] description what bundles are to be installed, if the project generation failed or there was other issue,
 * the error is present in the [Result.failure].
 */
suspend fun initCubeBundleProject(environment: CPPEnvironment, projectDir: Path, bundles: List<String>): Result<List<CubeBundleToInstall>> =
  try {
    val stdout = runCube(environment, projectDir, arrayOf("--json", "bundle", "init", "--no", "--project", *bundles.toTypedArray()))
    // The output may contain non-JSON text around the JSON object
    val jsonStart = stdout.indexOf('{')
    val jsonEnd = stdout.lastIndexOf('}')
    // If there is no brace pair in the right order, the result is a failure rather than an attempt
    // to decode the text.
    if (jsonStart != -1 && jsonEnd != -1 && jsonEnd > jsonStart) {
      // The end index of substring is exclusive, so it gets +1 to keep the closing brace.
      val json = stdout.substring(jsonStart, jsonEnd + 1)
      Result.success(cubeJson.decodeFromString<CubeInstallProjectResult>(json).bundlesToInstall)
    }
    else {
      Result.failure(ExecutionException(Stm32Bundle.message("cube.error.invalid.json")))
    }
  }
  catch (e: Exception) {
    rethrowControlFlowException(e)
    Result.failure(e)
  }

/** Resolve all bundles in a Cube project.
 * @param environment CPP environment, where Cube.sh executable will be run
 * @param projectDir Project root directory
 * @return [Result] description what bundles will be needed, if the resolution failed or there was other issue,
 * the error is present in the [Result.failure]
 */
suspend fun gatherProjectBundlesToInstall(environment: CPPEnvironment, projectDir: Path): Result<List<CubeBundleToInstall>> =
  try {
    val result = runCubeJson<CubeInstallProjectResult>(environment, projectDir, arrayOf("--json", "bundle", "install", "--project", "--no"))
    Result.success(result.bundlesToInstall)
  }
  catch (e: Exception) {
    rethrowControlFlowException(e)
    Result.failure(e)
  }

/** Resolve bundles in the Cube project with version-selectable names
 * @param environment CPP environment where cube will be executed
 * @param projectDir Project root directory
 * @param bundleNames exact names or queries (with optional version qualifiers) for bundles
 * @return [Result] description what bundles actually need to be installed, if the project resolution or there was other issue,
 * the error is present in the [Result.failure].
 */
suspend fun gatherBundlesToInstall(
  environment: CPPEnvironment,
  projectDir: Path,
  bundleNames: List<String>
): Result<List<CubeBundleToInstall>> =
  try {
    val result = runCubeJson<CubeInstallResult>(environment, projectDir, arrayOf("--json", "bundle", "install", *bundleNames.toTypedArray(), "--no"))
    Result.success(result.bundlesToInstall)
  }
  catch (e: Exception) {
    rethrowControlFlowException(e)
    Result.failure(e)
  }

/** Get licenses for bundles.
 * @param environment CPP environment where cube will be executed
 * @param projectDir Project root directory
 * @param bundleSpecs exact names or queries (with optional version qualifiers)
 * @return licenses of the bundles, if the project resolution or there was other issue,
 * the error is present in the [Result.failure].
 */
suspend fun cubeBundleLicense(
  environment: CPPEnvironment,
  projectDir: Path,
  bundleSpecs: List<String>
): Result<List<CubeBundleLicenses>> =
  try {
    // The license command returns a JSON array, one entry per bundle.
    Result.success(runCubeJson<List<CubeBundleLicenses>>(environment, projectDir, arrayOf("--json", "bundle", "license", "--online", *bundleSpecs.toTypedArray())))
  }
  catch (e: Exception) {
    rethrowControlFlowException(e)
    Result.failure(e)
  }

/** Check if the Cube bundle exists
 * @param environment CPP environment where cube will be executed
 * @param projectDir Project root directory
 * @param bundleName exact name
 * @return data about the bundle, if the bundle exists, or if there was other issue,
 * the error is present in the [Result.failure].
 */
suspend fun showCubeBundle(
  environment: CPPEnvironment,
  projectDir: Path,
  bundleName: String
): Result<CubeShowResult> =
  try {
    val results = runCubeJson<List<CubeShowResult>>(environment, projectDir, arrayOf("--json", "bundle", "show", bundleName))
    // The show command can list several bundles, and only an exact name match counts. Otherwise
    // the failure lists the names that were returned.
    val matchingResult = results.firstOrNull { it.name == bundleName }
    if (matchingResult != null) {
      Result.success(matchingResult)
    }
    else {
      Result.failure(ExecutionException(Stm32Bundle.message("cube.show.no.match", bundleName, results.map { it.name }.toString())))
    }
  }
  catch (e: Exception) {
    rethrowControlFlowException(e)
    Result.failure(e)
  }
