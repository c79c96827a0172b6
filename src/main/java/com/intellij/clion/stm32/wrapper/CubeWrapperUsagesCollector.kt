/*
 * Defines a feature-usage statistics group and the functions that log wrapper events: project
 * opened, project converted, and bundle installation proposed and confirmed. Each install function
 * first logs one summary event with a request count. It then logs one vararg event per request,
 * carrying the environment type, toolchain count, sorted known bundle names and bundle count.
 * Bundle specs are cut down to names, and names outside a fixed allow-list are dropped. The
 * collector class only exposes the group so the platform can find these events.
 */
package com.intellij.clion.stm32.wrapper

import com.intellij.clion.stm32.wrapper.install.FailedInstallationRequest
import com.intellij.clion.stm32.wrapper.install.InstallationRequest
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet

class CubeWrapperUsagesCollector : CounterUsagesCollector() {
  override fun getGroup(): EventLogGroup = GROUP
}

/**
 * Allow-list for the bundle-name field; any bundle name not listed here is left out of events.
 */
private val KNOWN_BUNDLES = listOf("cmake", "gnu-tools-for-stm32", "st-arm-clang", "stlink-gdbserver", "programmer")

/**
 * Group id and schema version 2, shared by every event registered below.
 */
internal val GROUP = EventLogGroup("clion.stm32.cube.wrapper", 2)

private val CMAKE_INTEGRATION = EventFields.Boolean("cmake_integration")
private val CONVERT_OUTCOME = EventFields.Enum("outcome", CubeConvertOutcome::class.java)
/**
 * Counts are reported against these boundaries rather than as exact values, so large counts are
 * coarsened.
 */
private val REQUEST_COUNT = EventFields.BoundedInt("request_count", intArrayOf(0, 1, 2, 3, 4, 5, 10, 20, 30, 40, 50))
private val ENV_TYPE = EventFields.Enum("env_type", CubeInstallEnvType::class.java)
private val STATUS = EventFields.Enum("status", CubeInstallStatus::class.java)
private val TOOLCHAIN_COUNT = EventFields.BoundedInt("toolchain_count", intArrayOf(0, 1, 2, 3, 4, 5, 10, 20, 30, 40, 50))
private val BUNDLE_NAMES = EventFields.StringList("known_bundle_names", KNOWN_BUNDLES)
private val BUNDLE_COUNT = EventFields.BoundedInt("bundle_count", intArrayOf(0, 1, 2, 3, 4, 5, 10, 20, 30, 40, 50))

private val PROJECT_OPENED = GROUP.registerEvent("project.opened", CMAKE_INTEGRATION)
private val PROJECT_CONVERTED = GROUP.registerEvent("project.converted", CONVERT_OUTCOME)
private val INSTALL_PROPOSED = GROUP.registerEvent("bundle.install.proposed", REQUEST_COUNT)
private val INSTALL_PROPOSED_REQUEST = GROUP.registerVarargEvent(
  "bundle.install.request.proposed",
  ENV_TYPE,
  STATUS,
  TOOLCHAIN_COUNT,
  BUNDLE_NAMES,
  BUNDLE_COUNT,
)
private val INSTALL_CONFIRMED = GROUP.registerEvent("bundle.install.confirmed", REQUEST_COUNT)
private val INSTALL_CONFIRMED_REQUEST = GROUP.registerVarargEvent(
  "bundle.install.request.confirmed",
  ENV_TYPE,
  TOOLCHAIN_COUNT,
  BUNDLE_NAMES,
  BUNDLE_COUNT,
)

/**
 * Drops everything from the last '@' onward, so a spec of the form name@version yields name. A
 * spec without '@' is compared whole, and unknown names give null.
 */
private fun bundleNameFor(spec: String): String? {
  val name = spec.substringBeforeLast('@')
  return if (name in KNOWN_BUNDLES) name else null
}

/**
 * Unknown names are dropped and the rest sorted, so the list does not depend on spec order.
 */
private fun InstallationRequest.getKnownBundleNameList(): List<String> =
  bundleSpecs.mapNotNull { bundleNameFor(it) }.sorted()

/**
 * Any toolset kind other than WSL, SSH or Docker is reported as local.
 */
private fun envTypeOf(environment: CPPEnvironment): CubeInstallEnvType = when (environment.toolSet.kind) {
  CPPToolSet.Kind.WSL -> CubeInstallEnvType.WSL
  CPPToolSet.Kind.SSH -> CubeInstallEnvType.SSH
  CPPToolSet.Kind.DOCKER -> CubeInstallEnvType.DOCKER
  else -> CubeInstallEnvType.LOCAL
}

fun logCubeWrapperProjectOpened(project: Project, cmakeIntegration: Boolean) {
  PROJECT_OPENED.log(project, cmakeIntegration)
}

fun logCubeProjectConverted(project: Project, outcome: CubeConvertOutcome) {
  PROJECT_CONVERTED.log(project, outcome)
}

fun logBundleInstallProposed(project: Project, installRequests: List<InstallationRequest>, failures: List<FailedInstallationRequest>) {
  val logger = fileLogger()
  // Calling with nothing to report counts as a caller error; the assertion reports it but does not
  // stop the events below.
  logger.assertTrue(installRequests.isNotEmpty() || failures.isNotEmpty(), "logBundleInstallProposed called with no install requests and no failures!")

  // The summary counts requests and failures together, e.g. 2 requests and 1 failure log 3.
  INSTALL_PROPOSED.log(project, installRequests.size + failures.size)

  // A request with no bundle specs is still logged, marked as having nothing to install.
  installRequests.forEach { request ->
    val status = if (request.bundleSpecs.isEmpty()) CubeInstallStatus.NOTHING_TO_INSTALL else CubeInstallStatus.INSTALLABLE

    INSTALL_PROPOSED_REQUEST.log(project,
                                 ENV_TYPE.with(envTypeOf(request.representativeEnvironment)),
                                 STATUS.with(status),
                                 TOOLCHAIN_COUNT.with(request.envs.size),
                                 BUNDLE_NAMES.with(request.getKnownBundleNameList()),
                                 BUNDLE_COUNT.with(request.bundleSpecs.size))
  }

  // Only the environment list of each failure is used. A failure with no environments logs
  // nothing, and the first environment stands for all of them in the type field.
  failures.forEach { (_, envs) ->
    val mainEnv = envs.firstOrNull() ?: return@forEach

    INSTALL_PROPOSED_REQUEST.log(project,
                                 ENV_TYPE.with(envTypeOf(mainEnv)),
                                 STATUS.with(CubeInstallStatus.FAILED),
                                 TOOLCHAIN_COUNT.with(envs.size),
                                 BUNDLE_NAMES.with(emptyList()),
                                 BUNDLE_COUNT.with(0))
  }
}

fun logBundleInstallConfirmed(project: Project, requests: List<InstallationRequest>) {
  // Unlike the proposed events, requests without bundle specs are left out of both the count and
  // the per-request events.
  val installableRequests = requests.filter { it.bundleSpecs.isNotEmpty() }
  val logger = fileLogger()
  logger.assertTrue(installableRequests.isNotEmpty(), "logBundleInstallConfirmed called with no installable requests!")

  INSTALL_CONFIRMED.log(project, installableRequests.size)

  installableRequests.forEach { request ->
    INSTALL_CONFIRMED_REQUEST.log(project,
                                  ENV_TYPE.with(envTypeOf(request.representativeEnvironment)),
                                  TOOLCHAIN_COUNT.with(request.envs.size),
                                  BUNDLE_NAMES.with(request.getKnownBundleNameList()),
                                  BUNDLE_COUNT.with(request.bundleSpecs.size))
  }
}
