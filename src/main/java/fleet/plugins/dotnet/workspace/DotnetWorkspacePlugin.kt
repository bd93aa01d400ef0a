/*
 * Defines the .NET workspace plugin. On load it installs a launcher, a configurator entity tied to
 * the plugin scope, a backend controller, several workers and a group of singleton workspace
 * services under one RPC context. A post-install hook registers a legacy backend directory under
 * the .NET caches path for cleanup on the workspace's host. The companion object serves as the
 * plugin key and holds the logger that the hook uses.
 */
package fleet.plugins.dotnet.workspace

import fleet.api.CleanupPolicy
import fleet.common.cleanup.register
import fleet.common.currentWorkspaceOrDie
import fleet.common.ship.postInstallHook
import fleet.common.topology.Fsdaemon
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import fleet.plugins.dotnet.common.getDotnetCachesPath
import fleet.plugins.dotnet.common.services.DotnetProjectService
import fleet.plugins.dotnet.workspace.projectConfiguration.DotnetProjectConfiguratorEntity
import fleet.plugins.dotnet.workspace.runTasks.createDotnetLauncher
import fleet.plugins.smartMode.workspace.backendController
import fleet.util.logging.KLoggers
import fleet.workspace.topology.workspaceServices
import kotlin.time.Duration

class DotnetWorkspacePlugin : Plugin<Unit> {

    companion object : Plugin.Key<Unit> {
        internal val logger = KLoggers.logger(DotnetWorkspacePlugin::class)
    }

    override val key: Plugin.Key<Unit>
        get() = DotnetWorkspacePlugin

    override fun ContributionScope.load(pluginScope: PluginScope) {
        createDotnetLauncher()

        new(DotnetProjectConfiguratorEntity::class) {
            this.pluginScope = pluginScope
        }

        backendController(pluginScope, "resharper-content-root", DirectBackendController)

        worker(DotnetProjectManagerWorker())

        worker(DotnetObservableDataHolder(pluginScope))

        // Each listed service type is registered through singleton() inside the DotnetWorkspace
        // RPC context.
        workspaceServices(rpcContextName = "DotnetWorkspace") {
            service<DotnetProjectService2>(singleton())
            service<DotnetProjectService>(singleton())
            service<DotnetProjectRunProvider>(singleton())
            service<DotnetProjectRunsDetectors>(singleton())
            service<DotnetTaskRunner>(singleton())
            service<DotnetTaskRunnerHelper>(singleton())
            service<DotnetProjectRunConfigMethods>(singleton())
            service<DotnetProjectIsCurrentFrameworkSdkInstalledService>(singleton())
        }

        worker(DotnetSdkWorkspaceService())

        worker(DotnetProjectLoadWorker())

        worker(SyncPropertiesWorker())

        worker(DotnetProjectConfiguratorWorker())

        worker(DotnetProjectNotificationWorker())

        // The hook body must allow suspension, because registerLegacyDotnetBackendPathForCleanup
        // is a suspend function.
        postInstallHook {
            registerLegacyDotnetBackendPathForCleanup()
        }
    }

    /**
     * Finds the filesystem daemon for the current workspace host and builds the .NET caches root
     * from that host's id, OS and user home. It then registers only the backend child of that root
     * for cleanup.
     */
    private suspend fun registerLegacyDotnetBackendPathForCleanup() {
        logger.info { "Registering legacy Fleet .NET Backend path for cleanup" }

        // If no Fsdaemon exists for the host, checkNotNull throws IllegalStateException with this
        // message, and nothing is registered.
        val localHost = checkNotNull(Fsdaemon.lookup(hostId = currentWorkspaceOrDie().workspaceHostId)) {
            "Host entity should be present to register legacy Fleet .NET Backend path cleanup"
        }
        val localHostFs = localHost.host.fs
        // The user home must be non-null, or the !! throws NullPointerException before any cleanup
        // is registered.
        val rootPaths = getDotnetCachesPath(
            localHost.host.hostId,
            localHostFs.os,
            localHostFs.userHome!!.path
        )

        // Duration.ZERO sets the policy's unused-time threshold to zero.
        localHost.cleanup.register(
            policy = CleanupPolicy.byTimeUnused(Duration.ZERO),
            rootPaths.resolveChild("backend")
        )
    }
}
