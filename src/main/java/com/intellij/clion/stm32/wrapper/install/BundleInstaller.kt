/*
 * Project-level service that proposes, confirms and runs installation of cube bundles for C++
 * toolchain environments, with top-level helpers alongside it. A proposal runs on the service's
 * coroutine scope: it checks project trust, saves and refreshes the project's bundle store files,
 * gathers the missing bundle specs per machine in parallel, and shows one notification that
 * combines install requests with failures. Once the user confirms, each request gets a terminal
 * that runs the cube wrapper's bundle install command. License display gathers one section per
 * request in parallel and hands them to CubeLicenseService. The helpers derive a machine key for
 * grouping, run parallel work under a background progress, and handle installs that are not tied
 * to the project's stores.
 */
package com.intellij.clion.stm32.wrapper.install

import com.intellij.clion.stm32.core.Stm32Bundle
import com.intellij.clion.stm32.core.Stm32SettingsState
import com.intellij.clion.stm32.core.guessNioDir
import com.intellij.clion.stm32.wrapper.CubeLicenseService
import com.intellij.clion.stm32.wrapper.CubeTerminalLauncher
import com.intellij.clion.stm32.wrapper.cubeBundleLicense
import com.intellij.clion.stm32.wrapper.ensureProjectIsTrusted
import com.intellij.clion.stm32.wrapper.gatherBundlesToInstall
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
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.ManagingFS
import com.intellij.openapi.vfs.newvfs.RefreshQueue
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.progress.reportProgressScope
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet
import com.jetbrains.cidr.cpp.toolchains.WSL
import com.jetbrains.cidr.system.RemoteUtil
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Created once per project; every public entry point launches its work on the injected scope, so
 * calls return at once and the work runs later.
 */
@Service(Service.Level.PROJECT)
class BundleInstaller(internal val project: Project, private val scope: CoroutineScope) {

    fun proposeInstallation(environments: List<CPPEnvironment>) {
        scope.launch {
            ensureProjectIsTrusted(project)
            // Runs before gathering, so cube reads the stores as they are in the editor, not an
            // older copy on disk.
            saveLockFiles()
            // Docker environments are never gathered; they go straight into the failure list with
            // a fixed reason.
            val (docker, other) = environments.partition { it.toolSet.isDocker }
            // environments on the same machine share one gathering, distinct machines are processed in parallel
            val groups = other.groupBy { it.machineId }.values
            // The results come back in the same order as groups, which is what lets the zip below
            // pair each result with the environments it was gathered for.
            val gathered = groups.parallelMapWithProgress(
                project,
                Stm32Bundle.message("cube.install.progress.gathering"),
                { envs -> gatherBundlesToInstall(envs) }
            )
            // Example: with two groups where the first gather succeeds and the second fails, this
            // yields one InstallationRequest and one failure that carries the second group's
            // environments.
            val (installRequestsResults, failureResults) = gathered.zip(groups).partition { it.first.isSuccess }
            val installRequests = installRequestsResults.map { it.first.getOrThrow() }
            val failures = buildList {
                for ((result, envs) in failureResults) {
                    // An exception without a message falls back to the generic unknown text, which
                    // is then wrapped in the gather-failure message.
                    val reason = result.exceptionOrNull()?.localizedMessage ?: Stm32Bundle.message("cube.install.failure.unknown")
                    add(
                        FailedInstallationRequest(
                            reason = Stm32Bundle.message("cube.install.failure.gather", reason),
                            envs = envs
                        )
                    )
                }
                if (docker.isNotEmpty()) {
                    add(
                        FailedInstallationRequest(
                            reason = Stm32Bundle.message("cube.install.failure.docker"),
                            envs = docker
                        )
                    )
                }
            }

            notifyAboutInstallation(installRequests, failures)
        }
    }

    private suspend fun saveLockFiles() {
        // With no resolvable project directory, nothing is saved or refreshed and gathering goes
        // ahead anyway.
        val projectDir = project.guessNioDir() ?: return

        // Takes both the bundle store and the lock store, looked up through VFS with refresh
        // enabled; files that do not exist are dropped.
        val lockFiles = listOf(getBundlesStore(projectDir), getBundlesLockStore(projectDir)).mapNotNull { VfsUtil.findFile(it, true) }
        // If neither file exists, this only logs an assertion error; the method still continues
        // with an empty list.
        logger<BundleInstaller>().assertTrue(lockFiles.isNotEmpty()) { "No lock files found!" }
        val fileDocumentManager = FileDocumentManager.getInstance()
        // Saves only the documents backed by the store files and leaves other unsaved edits alone.
        fileDocumentManager.saveDocuments { document -> lockFiles.contains(fileDocumentManager.getFile(document)) }
        val managingFS = ManagingFS.getInstance()
        // The refresh is synchronous, so it runs on the IO dispatcher and not on the caller's
        // thread.
        withContext(Dispatchers.IO) { refreshLockFiles(lockFiles = lockFiles, managingFS = managingFS) }
    }

    internal suspend fun gatherMissingBundleSpecs(env: CPPEnvironment): Result<List<String>> {
        val projectDir = project.guessNioDir() ?: return Result.failure(IllegalStateException("Project directory not found"))
        return gatherProjectBundlesToInstall(env, projectDir).map { bundles ->
            bundles.map { "${it.name}@${it.version}" }
        }
    }

    internal suspend fun gatherBundlesToInstall(envs: List<CPPEnvironment>): Result<InstallationRequest> {
        // Only the first environment is queried, on the basis that the list holds environments of
        // one machine; groupBy never makes an empty group, so first() has an element here.
        return gatherMissingBundleSpecs(envs.first()).map { InstallationRequest(it, envs) }
    }

    internal fun notifyAboutFailedInstallation(failure: FailedInstallationRequest) {
        // Logged as a proposal with no install requests, only the failure.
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
        // Logs every request, including those with nothing to install, before any filtering.
        logBundleInstallProposed(project, installRequests, failures)

        // Picks the notification: confirmation if any request has specs, otherwise failures only,
        // otherwise nothing to install. Example: one empty request plus one failure gives the
        // failures-only notification.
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

            // Ranks requests by how cheap their environment is to reach: local 0, WSL 1, SSH or
            // remote target 2, anything else 3. On a tie minByOrNull keeps the first request, and
            // it returns null for an empty list.
            val leastSlowInstallation = requests.minByOrNull { request ->
                val env = request.representativeEnvironment
                when {
                    !env.toolSet.kind.isRemoteLike -> 0 // local
                    env.hostMachine.isWsl -> 1 // WSL
                    env.hostMachine.isRemote -> 2 // SSH/RemoteTarget
                    else -> 3 // Other
                }
            }

            // The identity check gives focus to exactly one terminal, even when two requests are
            // equal.
            requests.forEach { request ->
                launchCubeInstallTerminal(project, request, request === leastSlowInstallation)
            }
        }
    }

    /**
     * A missing wrapper or a launcher error becomes an error notification that names the request's
     * toolchains.
     */
    private suspend fun launchCubeInstallTerminal(project: Project, request: InstallationRequest, requestFocus: Boolean) {
        val representativeEnv = request.representativeEnvironment
        try {
            val command = buildCubeInstallCommand(request)
            val launcher = CubeTerminalLauncher.create(representativeEnv, project)
            launcher.open(command, requestFocus)
        } catch (e: Exception) {
            // Control-flow exceptions such as cancellation are rethrown first, so a cancelled
            // coroutine still stops instead of showing an error.
            e.rethrowControlFlowException()
            val title = Stm32Bundle.message("cube.install.terminal.failed.title")
            val error = e.localizedMessage ?: Stm32Bundle.message("cube.install.failure.unknown")
            val content = Stm32Bundle.message("cube.install.terminal.failed.content", request.envs.toolchainNamesPhrase(), error)
            Notifications.Bus.notify(Notification("STM32 Development", title, content, NotificationType.ERROR), project)
        }
    }

    private suspend fun buildCubeInstallCommand(installationRequest: InstallationRequest): String {
        val env = installationRequest.representativeEnvironment
        // error() throws IllegalStateException when no wrapper is found; launchCubeInstallTerminal
        // turns that into its failure notification.
        val cubeExe = Stm32SettingsState.getInstance().getOrDetectCubeWrapper(env)
            ?: error(Stm32Bundle.message("cube.wrapper.not.detected"))
        return buildList {
            // The executable path is passed through the environment's toEnvPath before it goes
            // into the command line; an argument with whitespace is double-quoted so that the
            // terminal's shell keeps it as one argument.
            add(env.toEnvPath(cubeExe))
            // Example result: for the path /opt/my cube/cube and spec a@1, the command is "/opt/my
            // cube/cube" bundle install a@1 --yes, with the path in double quotes.
            add("bundle")
            add("install")
            addAll(installationRequest.bundleSpecs)
            add("--yes")
        }.joinToString(" ") { if (it.any(Char::isWhitespace)) "\"$it\"" else it }
    }

    /**
     * Opens a dialog showing license texts gathered in the background for all [requests].
     */
    fun showLicenses(requests: List<InstallationRequest>) {
        scope.launch {
            ensureProjectIsTrusted(project)

            // Without a project directory, no dialog is requested.
            val projectDir = project.guessNioDir() ?: return@launch

            // Sections keep the order of requests, and a failing cube call becomes a section's
            // error rather than an exception.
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
        /**
         * Returns the project-level instance that the platform keeps for this project.
         */
        fun getInstance(project: Project): BundleInstaller = project.service()
    }
}

/**
 * Duplicate toolchain names collapse into one entry, and toSet keeps the order in which names are
 * first seen.
 */
fun List<CPPEnvironment>.toolchainNames(): Set<String> =
    map { it.toolchain.name }.toSet()

fun List<CPPEnvironment>.toolchainNamesPhrase(): String =
    toolchainNames().joinToString(", ")

/**
 * Key used to group environments that share one gathering. WSL uses the distribution name; SSH
 * uses user, host and port when credentials resolve, otherwise the host id; Docker uses the host
 * id; every other kind maps to localhost, so all local environments share one group.
 */
val CPPEnvironment.machineId: String
    get() = when (toolSet.kind) {
        CPPToolSet.Kind.WSL -> "wsl://${(toolSet as WSL).wslDistributionName}"
        CPPToolSet.Kind.SSH -> {
            val credentials = RemoteUtil.getCredentials(hostMachine)
            if (credentials != null) "ssh://${credentials.userName}@${credentials.host}:${credentials.port}"
            else "ssh://${hostMachine.hostId}"
        }
        CPPToolSet.Kind.DOCKER -> "docker://${hostMachine.hostId}"
        else -> "localhost"
    }

// Runs block for every item concurrently, each one reported as a step of a background progress.
internal suspend fun <T, R> Collection<T>.parallelMapWithProgress(
    project: Project,
    title: String,
    block: suspend (T) -> R
): List<R> = withBackgroundProgress(project, title) {
    // The step count equals the collection size. awaitAll keeps input order and fails if any block
    // throws, so callers here pass blocks that return Result values.
    reportProgressScope(size) { reporter ->
        map { item -> async { reporter.itemStep { block(item) } } }.awaitAll()
    }
}

/**
 * Refreshes the store files synchronously, so the VFS holds what is on disk before cube reads them.
 */
internal fun refreshLockFiles(lockFiles: List<VirtualFile>, managingFS: ManagingFS) {
    // Comparing the count before and after the refresh only feeds the debug log, recording whether
    // the refresh changed anything.
    val modificationCount = managingFS.modificationCount
    // The first argument false makes this refresh synchronous rather than asynchronous.
    RefreshQueue.getInstance().refresh(false, lockFiles)
    logger<BundleInstaller>().debug("Lock files refreshed, changed: ${managingFS.modificationCount != modificationCount}")
}

/**
 * Proposes to install [bundleNames] into [environment] apart from the project's stores; the user is told when all
 * of them are installed already, or why cube could not tell.
 */
internal suspend fun installSystemBundles(environment: CPPEnvironment, bundleInstaller: BundleInstaller, bundleNames: List<String>) {
    // Returns silently when the project directory cannot be resolved.
    val projectDir = bundleInstaller.project.guessNioDir() ?: return
    // On a gather failure the user gets a failure notification for this one environment, and
    // nothing else happens.
    val bundles = gatherBundlesToInstall(environment, projectDir, bundleNames).getOrElse { e ->
        val reason = e.localizedMessage ?: Stm32Bundle.message("cube.install.failure.unknown")
        bundleInstaller.notifyAboutFailedInstallation(
            FailedInstallationRequest(Stm32Bundle.message("cube.install.failure.gather", reason), listOf(environment))
        )
        return
    }
    // An empty result means every named bundle is already present.
    if (bundles.isEmpty()) {
        Notifications.Bus.notify(getAlreadyInstalledNotification(bundleNames), bundleInstaller.project)
    } else {
        bundleInstaller.notifyAboutInstallation(InstallationRequest(bundles.map { "${it.name}@${it.version}" }, environment))
    }
}

/**
 * One section of the licence dialog: the licences of the [request]'s bundles, or why cube could not give them.
 */
internal suspend fun gatherLicenseSections(request: InstallationRequest, projectDir: Path): ShowLicensesRequest.Section {
    // On success error is null; on failure licenses is empty and error carries the message, or the
    // unknown text when there is none.
    val licenses = cubeBundleLicense(request.representativeEnvironment, projectDir, request.bundleSpecs)
    return ShowLicensesRequest.Section(
        title = request.envs.toolchainNamesPhrase(),
        licenses = licenses.getOrDefault(emptyList()),
        error = licenses.exceptionOrNull()?.let { it.localizedMessage ?: Stm32Bundle.message("cube.install.failure.unknown") }
    )
}
