package fleet.plugins.dotnet.workspace.runTasks.unitTests

import fleet.common.currentWorkspace
import fleet.common.fileAddress
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.fsService
import fleet.common.fs.isActive
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.debug
import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.common.run.api.location
import fleet.common.run.api.test.TestNodeEntity
import fleet.common.run.api.test.TestNodeType
import fleet.common.run.api.test.TestTreeEntity
import fleet.common.run.api.test.TestingState
import fleet.common.services.services
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.saga
import fleet.kernel.shared
import fleet.kernel.tryWithCondition
import fleet.kernel.waitForNotNullWithTimeoutOrNull
import fleet.plugins.dotnet.common.features.run.DotnetUnitTestRunTask
import fleet.plugins.dotnet.workspace.DotnetWorkspacePlugin
import fleet.plugins.dotnet.workspace.runTasks.DebuggerProcessInfo
import fleet.plugins.dotnet.workspace.runTasks.DotnetCoreRuntime
import fleet.plugins.dotnet.workspace.runTasks.failedPanel
import fleet.plugins.dotnet.workspace.runTasks.failedPanelForRunTaskOutsideDotnetDirectory
import fleet.plugins.dotnet.workspace.runTasks.runOutput
import fleet.plugins.dotnet.workspace.runTasks.startDotnetDebugger
import fleet.plugins.dotnet.workspace.services.DotnetDebugService
import fleet.plugins.dotnet.workspace.services.DotnetUnitTestsService
import fleet.plugins.dotnet.workspace.services.OutputMessageType
import fleet.plugins.dotnet.workspace.services.RunUnitTestsStatus
import fleet.plugins.dotnet.workspace.services.UnitTestEvent
import fleet.plugins.dotnet.workspace.services.UnitTestItem
import fleet.plugins.dotnet.workspace.services.UnitTestItemStatus
import fleet.plugins.dotnet.workspace.services.UnitTestLaunchRequest
import fleet.plugins.dotnet.workspace.services.UnitTestNodeDto
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.test.TestNodeModifier
import fleet.workspace.run.api.test.appendStderr
import fleet.workspace.run.api.test.appendStdout
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Implementations get a default `launch` plus helper members; the extension helpers only resolve
 * where a `DotnetUnitTestRunTaskLauncher` receiver is in scope.
 */
internal interface DotnetUnitTestRunTaskLauncher : RunTaskLauncher {
    /**
     * Each early exit returns a failed panel carrying a message instead of throwing, except a
     * missing workspace (`checkNotNull`) and an inactive root (`require`), which throw
     * `IllegalStateException` and `IllegalArgumentException`.
     */
    override suspend fun launch(runTask: RunTask): RunOutput {
        val workspace = checkNotNull(currentWorkspace()) { "Workspace is not initialized yet" }
        if (!workspace.smartModeEnabled) {
            return failedPanel(
                runTask = runTask,
                text = "Could not run unit tests. Enable smart mode to run unit tests",
            )
        }

        val root = runTask.location ?: return failedPanelForRunTaskOutsideDotnetDirectory(runTask.title)

        val sharedProjectRootEntity = runTask.location ?: return failedPanel(
            runTask = runTask,
            text = "Cannot find dotnet project",
        )

        // Throws when the resolved project root is not active, so no panel is created for it.
        require(root.isActive) {
            "Root is not active"
        }

        // Polls for up to 60 seconds. `singleOrNull` yields null both when no service is
        // registered for the root and when several are, and either case ends in the "still
        // loading" panel.
        val service = waitForNotNullWithTimeoutOrNull(60_000L) {
            services(DotnetUnitTestsService::class, sharedProjectRootEntity).singleOrNull()
        } ?: return failedPanel(
            runTask = runTask,
            text = "ReSharper is still loading. Try again later"
        )

        // Unknown keys in the task JSON are ignored, so payloads with extra fields still decode.
        val data = jsonIgnoreUnknownKeys.decodeFromJsonElement<DotnetUnitTestRunTask>(runTask.task)

        // Title priority: last segment of the test id, then the file name of the path, then the run task title
        val lastPathElement = data.path?.split('\\', '/')?.lastOrNull()
        val sessionTitle = if (data.testId != null) {
            // A test id "MyApp.Tests.CalcTests.Adds" gives the title "Adds"; an id without dots is
            // used whole.
            data.testId!!.split('.').last()
        } else if (!lastPathElement.isNullOrEmpty()) {
            lastPathElement
        } else {
            val title = runTask.title
            // A run task titled "Test 'CalcTests'" becomes "CalcTests"; any other title is kept
            // unchanged.
            if (title.startsWith("Test '") && title.endsWith('\'')) {
                title.removePrefix("Test '").removeSuffix("'")
            } else {
                runTask.title
            }
        }

        val (panel, testTree) = createUnitTestPanel(
            sessionTitle = sessionTitle,
            runTask = runTask,
        )

        return runAsync(
            service = service,
            panel = panel,
            configuration = data,
            sharedProjectRoot = sharedProjectRootEntity,
            testTree = testTree,
            debug = runTask.debug,
            pluginScope = DotnetWorkspacePlugin.findPluginScope(),
        )
    }

    suspend fun DotnetUnitTestRunTaskLauncher.runAsync(
        service: DotnetUnitTestsService,
        panel: RunNodeEntity,
        configuration: DotnetUnitTestRunTask,
        sharedProjectRoot: SharedProjectRootEntity,
        testTree: TestTreeEntity,
        debug: Boolean,
        pluginScope: PluginScope,
    ): RunOutput {
        // The saga is keyed to the panel, and each attempt runs under the `RunningCheck(panel)`
        // condition. `launcher` is passed as `this@runAsync` so `launchUnitTests` can call back
        // into these helpers.
        pluginScope.saga(panel) {
            tryWithCondition(
                condition = RunningCheck(panel),
                attempt = { launchUnitTests(
                    service = service,
                    launcher = this@runAsync,
                    configuration = configuration,
                    debug = debug,
                    testTree = testTree,
                    sharedProjectRoot = sharedProjectRoot,
                    pluginScope = pluginScope,
                    panel = panel
                ) }
            )
        }
        // The output is built from the panel with empty text once the saga call has returned.
        return runOutput(panel, "")
    }

    /**
     * Turns a debug request from the test backend into a .NET debugger session in the given
     * project root.
     */
    suspend fun startDotnetDebugger(
        debugService: DotnetDebugService,
        sharedProjectRoot: SharedProjectRootEntity,
        debugRequest: UnitTestEvent.UnitTestDebugProcessRequest,
        pluginScope: PluginScope,
    ): RunOutput {

        // Throws if the root's address has no file system service, or if the requested working
        // directory cannot be resolved to a file address.
        val service = sharedProjectRoot.fileAddress.fsService()!!
        val workingDirectory = service.fileAddress(debugRequest.launchSettings.workingDirectory).getOrThrow()

        // Resolves to the top-level debugger starter, not this member, because the named arguments
        // match its signature. The runtime is derived from the same `exePath` that is launched,
        // hot reload is enabled and `ranDuringDebugging` is empty.
        return startDotnetDebugger(
            title = "Debug unit tests",
            sharedProjectRootEntity = sharedProjectRoot,
            workingDir = workingDirectory,
            processInfo = DebuggerProcessInfo.DotnetStartInfo(
                runtime = DotnetCoreRuntime(debugRequest.launchSettings.exePath),
                exePath = debugRequest.launchSettings.exePath,
                workingDirectory = debugRequest.launchSettings.workingDirectory,
                arguments = debugRequest.launchSettings.arguments,
                environmentVariables = debugRequest.launchSettings.environmentVariables,
                ranDuringDebugging = arrayOf(),
                supportsHotReload = true,
            ),
            pluginScope = pluginScope,
        )
    }

    /**
     * Every nullable string field becomes "" in the request, including those of each item, while
     * `list`, `groupings` and `pathType` are copied as they are.
     */
    fun toLaunchRequest(configuration: DotnetUnitTestRunTask, debug: Boolean): UnitTestLaunchRequest {
        return UnitTestLaunchRequest(
            debug = debug,
            path = configuration.path ?: "",
            namespace = configuration.namespace ?: "",
            category = configuration.category ?: "",
            testId = configuration.testId ?: "",
            targetFramework = configuration.targetFramework ?: "",
            provider = configuration.provider ?: "",
            items = configuration.items.map { UnitTestItem(path = it.path ?: "", namespace = it.namespace ?: "", category = it.category ?: "") }
                .toTypedArray(),
            list = configuration.list,
            groupings = configuration.groupings,
            pathType = configuration.pathType,
        )
    }

    /**
     * Only `Info` messages go to stdout; every other message type is appended as stderr.
     */
    suspend fun TestNodeEntity.writeOutput(type: OutputMessageType, message: String) {
        when (type) {
            OutputMessageType.Info -> appendStdout(message)
            else -> appendStderr(message)
        }
    }

    /**
     * The panel and its test tree are created together inside one `change` transaction as shared
     * entities, and both are returned as a pair.
     */
    suspend fun createUnitTestPanel(sessionTitle: String, runTask: RunTask): Pair<RunNodeEntity, TestTreeEntity> {
        return change {
            shared(SessionCreator(runTask = runTask, sessionTitle = sessionTitle))
        }
    }

    /**
     * A DTO with no children becomes a test case and any other a suite. The node id is the item's
     * test id, and the item is handed to `ItemNodeModifier` together with this launcher.
     */
    fun TestNodeModifier.addChild(item: UnitTestNodeDto) {
        val testId = item.state.id.testId
        this.addChild(
            id = testId,
            tabType = if (item.children.isEmpty()) TestNodeType.TEST_CASE else TestNodeType.TEST_SUITE,
            resolver = ItemNodeModifier(item, this@DotnetUnitTestRunTaskLauncher),
        )
    }

    /**
     * The mapping loses information: backend `Error` and `Failed` both become `FAILED`.
     */
    fun RunUnitTestsStatus.toRunNodeStatus(): RunNodeStatus {
        return when (this) {
            RunUnitTestsStatus.NotStarted -> RunNodeStatus.NOT_STARTED
            RunUnitTestsStatus.Running -> RunNodeStatus.RUNNING
            RunUnitTestsStatus.Suspend -> RunNodeStatus.SUSPEND
            RunUnitTestsStatus.Stopped -> RunNodeStatus.STOPPED
            RunUnitTestsStatus.Succeed -> RunNodeStatus.SUCCEED
            RunUnitTestsStatus.Failed -> RunNodeStatus.FAILED
            RunUnitTestsStatus.Error -> RunNodeStatus.FAILED
        }
    }

    /**
     * `Ignored` and `Inconclusive` both show as skipped, `Pending` and `None` both as not started,
     * and `Aborted` as stopped.
     */
    fun UnitTestItemStatus.toTestingState(): TestingState = when (this) {
        UnitTestItemStatus.Success -> TestingState.SUCCEED
        UnitTestItemStatus.Failed -> TestingState.FAILED
        UnitTestItemStatus.Running -> TestingState.RUNNING
        UnitTestItemStatus.Aborted -> TestingState.STOPPED
        UnitTestItemStatus.Ignored -> TestingState.SKIPPED
        UnitTestItemStatus.Inconclusive -> TestingState.SKIPPED
        UnitTestItemStatus.Pending -> TestingState.NOT_STARTED
        UnitTestItemStatus.None -> TestingState.NOT_STARTED
    }
}
