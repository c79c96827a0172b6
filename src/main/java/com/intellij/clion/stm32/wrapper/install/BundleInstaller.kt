package com.intellij.clion.stm32.wrapper.install

import com.intellij.clion.stm32.core.Stm32Bundle
import com.intellij.clion.stm32.core.Stm32SettingsState
import com.intellij.clion.stm32.core.guessNioDir
import com.intellij.clion.stm32.wrapper.CubeLicenseService
import com.intellij.clion.stm32.wrapper.CubeTerminalLauncher
import com.intellij.clion.stm32.wrapper.ensureProjectIsTrusted
import com.intellij.clion.stm32.wrapper.gatherProjectBundlesToInstall
import com.intellij.clion.stm32.wrapper.getBundlesLockStore
import com.intellij.clion.stm32.wrapper.getBundlesStore
import com.intellij.clion.stm32.wrapper.logBundleInstallConfirmed
import com.intellij.clion.stm32.wrapper.logBundleInstallProposed
import com.intellij.clion.stm32.wrapper.shared.rpc.ShowLicensesRequest
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.newvfs.ManagingFS
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Service(Service.Level.PROJECT)
class BundleInstaller(private val project: Project, private val scope: CoroutineScope) {

    fun proposeInstallation(environments: List<CPPEnvironment>) {
        scope.launch {
            // The trust check runs before any lock files are saved or gathered.
            ensureProjectIsTrusted(project)
            saveLockFiles()
            val (docker, other) = environments.partition { it.toolSet.isDocker }
            // environments on the same machine share one gathering, distinct machines are processed in parallel
            val groups = other.groupBy { it.getMachineId() }.values
            val gathered = groups.parallelMapWithProgress(
                project,
                Stm32Bundle.message("cube.install.progress.gathering"),
                { envs -> gatherBundlesToInstall(envs) }
            )
            // Pairs each result with its group by position, so this relies on
            // parallelMapWithProgress returning results in input order.
            val (installRequestsResults, failureResults) = gathered.zip(groups).partition { it.first.isSuccess }
            val installRequests = installRequestsResults.map { it.first.getOrThrow() }
            val failures = buildList {
                for ((result, envs) in failureResults) {
                    val reason = result.exceptionOrNull()?.localizedMessage ?: Stm32Bundle.message("cube.install.failure.unknown")
                    add(
                        FailedInstallationRequest(
                            message = Stm32Bundle.message("cube.install.failure.gather", reason),
                            envs = envs
                        )
                    )
                }
                // Docker environments are never gathered and are always reported as failures.
                if (docker.isNotEmpty()) {
                    add(
                        FailedInstallationRequest(
                            message = Stm32Bundle.message("cube.install.failure.docker"),
                            envs = docker
                        )
                    )
                }
            }

            notifyAboutInstallation(installRequests, failures)
        }
    }

    private suspend fun saveLockFiles() {
        val projectDir = project.guessNioDir() ?: return

        val lockFiles = listOf(projectDir.getBundlesStore(), projectDir.getBundlesLockStore()).mapNotNull { VfsUtil.findFile(it, true) }
        // This logs an error but does not stop. An empty list simply means nothing is saved or
        // refreshed.
        logger<BundleInstaller>().assertTrue(lockFiles.isNotEmpty()) { "No lock files found!" }
        val fileDocumentManager = FileDocumentManager.getInstance()
        // Unsaved edits to the bundle files are written to disk first, so gathering reads what the
        // user sees in the editor.
        fileDocumentManager.saveDocuments { document -> lockFiles.contains(fileDocumentManager.getFile(document)) }
        val managingFS = ManagingFS.getInstance()
        // The VFS refresh runs on the IO dispatcher because it touches the file system.
        withContext(Dispatchers.IO) { refreshLockFiles(lockFiles = lockFiles, managingFS = managingFS) }
    }

    internal suspend fun gatherMissingBundleSpecs(env: CPPEnvironment): Result<List<String>> {
        val projectDir = project.guessNioDir() ?: return Result.failure(IllegalStateException("Project directory not found"))
        return gatherProjectBundlesToInstall(env, projectDir).map { bundles ->
            bundles.map { "${it.name}@${it.version}" }
        }
    }

    internal suspend fun gatherBundlesToInstall(envs: List<CPPEnvironment>): Result<InstallationRequest> {
        // Only the first environment of a group is queried, and its result stands for the whole
        // group. groupBy never yields empty groups, but an empty list here would make first()
        // throw.
        return gatherMissingBundleSpecs(envs.first()).map { InstallationRequest(it, envs) }
    }

    internal fun notifyAboutFailedInstallation(failure: FailedInstallationRequest) {
        logBundleInstallProposed(project, emptyList(), listOf(failure))
        Notifications.Bus.notify(getFailuresOnlyNotification(listOf(failure)), project)
    }

    internal fun notifyAboutInstallation(
        installRequest: InstallationRequest,
        title: String = Stm32Bundle.message("cube.install.notification.title"),
        content: String? = null
    ) {
        notifyAboutInstallation(listOf(installRequest), emptyList(), title, content)
    }

    internal fun notifyAboutInstallation(
        installRequests: List<InstallationRequest>,
        failures: List<FailedInstallationRequest>,
        title: String = Stm32Bundle.message("cube.install.notification.title"),
        content: String? = null
    ) {
        // The proposal is logged even when nothing ends up installable.
        logBundleInstallProposed(project, installRequests, failures)

        // Requests with no missing bundles are dropped. If none remain and nothing failed, the
        // user gets the "nothing to install" notice.
        val installable = installRequests.filter { it.bundleSpecs.isNotEmpty() }
        val notification = if (installable.isNotEmpty()) {
            getConfirmInstallationNotification(installable, failures, project, title, content)
        } else if (failures.isNotEmpty()) {
            getFailuresOnlyNotification(failures)
        } else {
            getNothingToInstallNotification()
        }
        Notifications.Bus.notify(notification, project)
    }

    fun proposeSystemInstallation(bundleName: String, environment: CPPEnvironment) {
        proposeSystemInstallation(listOf(bundleName), environment)
    }

    fun proposeSystemInstallation(bundleNames: List<String>, environment: CPPEnvironment) {
        scope.launch {
            installSystemBundles(
                environment = environment,
                bundleInstaller = this@BundleInstaller,
                bundleNames = bundleNames
            )
        }
    }

    fun runConfirmedInstallation(requests: List<InstallationRequest>) {
        scope.launch {
            logBundleInstallConfirmed(project, requests)

            // Lower ranks are preferred: local first, then WSL, then remote hosts.
            val leastSlowInstallation = requests.minByOrNull { request ->
                val env = request.representativeEnvironment
                when {
                    !env.toolSet.kind.isRemoteLike -> 0 // local
                    env.hostMachine.isWsl -> 1 // WSL
                    env.hostMachine.isRemote -> 2 // SSH/RemoteTarget
                    else -> 3 // Other
                }
            }

            // Identity comparison means exactly one terminal requests focus. On ties minByOrNull
            // keeps the first request, and an empty list opens no terminals.
            requests.forEach { request ->
                launchCubeInstallTerminal(project, request, request === leastSlowInstallation)
            }
        }
    }

    private suspend fun launchCubeInstallTerminal(project: Project, request: InstallationRequest, requestFocus: Boolean) {
        val representativeEnv = request.representativeEnvironment
        try {
            val command = buildCubeInstallCommand(request)
            val launcher = CubeTerminalLauncher.create(representativeEnv, project)
            launcher.open(command, requestFocus)
        } catch (e: Exception) {
            // Cancellation and other control-flow exceptions must propagate instead of being
            // reported as an install failure.
            e.rethrowControlFlowException()
            val title = Stm32Bundle.message("cube.install.terminal.failed.title")
            val error = e.localizedMessage ?: Stm32Bundle.message("cube.install.failure.unknown")
            val content = Stm32Bundle.message("cube.install.terminal.failed.content", request.envs.toolchainNamesPhrase(), error)
            Notifications.Bus.notify(Notification("STM32 Development", title, content, NotificationType.ERROR), project)
        }
    }

    private suspend fun buildCubeInstallCommand(installationRequest: InstallationRequest): String {
        val env = installationRequest.representativeEnvironment
        // If no wrapper is found, error() throws, and the caller turns that into an error
        // notification.
        val cubeExe = Stm32SettingsState.getInstance().getOrDetectCubeWrapper(env)
            ?: error(Stm32Bundle.message("cube.wrapper.not.detected"))
        return buildList {
            // The executable path is passed through the environment's toEnvPath before it goes
            // into the command line.
            add(env.toEnvPath(cubeExe))
            add("bundle")
            add("install")
            addAll(installationRequest.bundleSpecs)
            add("--yes")
        }.joinToString(" ")
    }

    /**
     * Opens a dialog showing license texts gathered in the background for all [requests].
     */
    fun showLicenses(requests: List<InstallationRequest>) {
        scope.launch {
            ensureProjectIsTrusted(project)

            // Without a project directory, no dialog is shown and the user is not told.
            val projectDir = project.guessNioDir() ?: return@launch

            val sections = requests.parallelMapWithProgress(
                project,
                Stm32Bundle.message("cube.install.progress.licenses"),
                { request -> gatherLicenseSections(request, projectDir) }
            )
            val request = ShowLicensesRequest(
                Stm32Bundle.message("cube.install.license.dialog.title"),
                Stm32Bundle.message("cube.install.license.dialog.env.empty"),
                sections
            )
            CubeLicenseService.getInstance(project).requestShow(request)
        }
    }

    companion object {
        fun getInstance(project: Project): BundleInstaller = project.service()
    }
}
