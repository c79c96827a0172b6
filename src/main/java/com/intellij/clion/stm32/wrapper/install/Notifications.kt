/*
 * Builds the IDE notifications for the Cube bundle install flow: informational notices for nothing
 * to install or bundles already installed, a warning that lists failures, and a confirmation
 * notice whose actions call into BundleInstaller. Request and failure lines come from localized
 * messages and are joined with HTML breaks. The confirmation's Yes action runs the installation
 * for exactly the requests it shows.
 */
package com.intellij.clion.stm32.wrapper.install

import com.intellij.clion.stm32.core.Stm32Bundle
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project

fun getNothingToInstallNotification(): Notification {
  return Notification(
    "STM32 Development",
    Stm32Bundle.message("cube.install.notification.title"),
    Stm32Bundle.message("cube.install.notification.nothing"),
    NotificationType.INFORMATION
  )
}

fun getAlreadyInstalledNotification(bundleNames: List<String>): Notification {
  return Notification(
    "STM32 Development",
    Stm32Bundle.message("cube.install.notification.title"),
    Stm32Bundle.message(
      "cube.install.notification.already.installed",
      bundleNames.size,
      bundleNames.joinToString(", ")
    ),
    NotificationType.INFORMATION
  )
}

/**
 * Builds one line per request from its comma-joined bundle specs, its comma-joined toolchain names
 * and the number of toolchains.
 */
private fun installLine(request: InstallationRequest): String {
  val bundles = request.bundleSpecs.joinToString(", ")
  val names = request.toolchainNames.joinToString(", ")
  return Stm32Bundle.message("cube.install.notification.line", bundles, names, request.envs.toolchainNames().size)
}

private fun failureLine(failure: FailedInstallationRequest): String {
  return Stm32Bundle.message(
    "cube.install.notification.failure.line",
    failure.envs.toolchainNamesPhrase(),
    failure.reason
  )
}

fun getConfirmInstallationNotification(
  installRequests: List<InstallationRequest>,
  failures: List<FailedInstallationRequest>,
  project: Project,
  title: String = Stm32Bundle.message("cube.install.notification.title"),
  contentOverride: String? = null
): Notification {
  // A non-null contentOverride replaces the whole body; otherwise all install lines come first,
  // followed by all failure lines.
  val content = contentOverride ?: (installRequests.map { installLine(it) } + failures.map { failureLine(it) }).joinToString("<br>")
  val notification = Notification("STM32 Cube Bundle Install", title, content, NotificationType.INFORMATION)
  notification.contextHelpAction = ContextHelp
  notification.addAction(DumbAwareAction.create(Stm32Bundle.message("cube.install.action.yes")) {
    BundleInstaller.getInstance(project).runConfirmedInstallation(installRequests)
    // Expiring after the installer call removes the notice, so the choice cannot be made twice
    // from it.
    notification.expire()
  })
  notification.addAction(DumbAwareAction.create(Stm32Bundle.message("cube.install.action.no")) {
    notification.expire()
  })
  // Counts specs across all requests without removing duplicates; for example, requests with two
  // specs and one spec give 3.
  val licenseCount = installRequests.flatMap { it.bundleSpecs }.size
  notification.addAction(DumbAwareAction.create(Stm32Bundle.message("cube.install.action.show.license", licenseCount)) {
    // Unlike Yes and No, this action leaves the notification open, so the user can still decide
    // after reading the licenses.
    BundleInstaller.getInstance(project).showLicenses(installRequests)
  })
  return notification
}

fun getFailuresOnlyNotification(failures: List<FailedInstallationRequest>): Notification {
  val content = failures.joinToString("<br>") { failureLine(it) }
  return Notification(
    "STM32 Development",
    Stm32Bundle.message("cube.install.notification.title"),
    content,
    NotificationType.WARNING
  )
}
