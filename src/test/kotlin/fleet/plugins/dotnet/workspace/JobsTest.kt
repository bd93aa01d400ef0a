/*
 * End-to-end tests of the .NET workspace plug-in. Each test starts a host through withHost,
 * sometimes with a copy of the example solution or a temp folder opened, and waits with eventually
 * for the entities the plug-in creates before asserting on them. Several tests point the
 * dotnet.cli setting at a script that echoes its arguments, so the printed output is the command
 * line the plug-in ran. servedRoot comes before launching tasks: it waits for the single root, its
 * DotnetProjectService and, when asked, for the chosen CLI to be active. task builds a RunTask
 * from raw JSON and a directory relative to that root.
 */
package fleet.plugins.dotnet.workspace

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.FsPath
import fleet.common.currentWorkspaceOrDie
import fleet.common.debug.DebugSessionEntity
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.test.TestNodeEntity
import fleet.common.run.api.test.TestingState
import fleet.common.services.singleService
import fleet.host.address
import fleet.kernel.change
import fleet.plugins.dotnet.common.api.ReSharperSettings
import fleet.plugins.dotnet.common.api.UnitySolutionMarkerEntity
import fleet.plugins.dotnet.common.entities.DotnetBackendEntity
import fleet.plugins.dotnet.common.entities.DotnetProjectPropertiesEntity
import fleet.plugins.dotnet.common.entities.DownloadDotnetBackendRequestEntity
import fleet.plugins.dotnet.common.entities.InstalledDotnetBackendEntity
import fleet.plugins.dotnet.common.entities.LaunchDotnetBackendProgressEntity
import fleet.plugins.dotnet.common.entities.ProjectPropertiesRequestEntity
import fleet.plugins.dotnet.common.entities.SolutionParametersEntity
import fleet.plugins.dotnet.common.features.build.createSolutionBuildRequest
import fleet.plugins.dotnet.common.features.projectModel.getActiveDotnetCli
import fleet.plugins.dotnet.common.services.ActiveSolutionService
import fleet.plugins.dotnet.common.services.DotnetBuildService
import fleet.plugins.dotnet.common.services.DotnetProjectService
import fleet.plugins.dotnet.workspace.runTasks.DebuggerProcessInfo
import fleet.plugins.dotnet.workspace.settings.WorkspaceReSharperSettingsApi
import fleet.plugins.smartMode.common.SmartModeProblemSeverity
import fleet.protocol.run.CommandLineTask
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import fleet.toolchain.workspace.api.SharedRuntimeEntity
import fleet.util.ExceptionEvent
import fleet.workspace.notifications.WorkspaceExceptionReporter
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import fleet.common.run.api.DebugSupportEntity
import fleet.common.topology.Fsdaemon
import fleet.host.localHostId
import fleet.plugins.dotnet.common.entities.ActiveSolutionFileEntity
import fleet.plugins.dotnet.common.entities.SolutionFileEntity
import fleet.plugins.smartMode.common.SmartModeProblemEntity
import fleet.plugins.smartMode.workspace.BackendControllerEntity
import fleet.plugins.smartMode.workspace.ProjectConfiguratorEntity
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.RunTaskPreprocessor
import fleet.workspace.topology.workspaceServiceRegistrations
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

/** One short test a job, each through the plug-in as the host loads it. */
class JobsTest {
  @Test
  fun `load registers launchers, preprocessors, debug support, configurator, controller, services and the cleanup hook`() = withHost {
    // The sets are exact: five launchers, but only three preprocessors, because the two attach
    // types have none.
    assertEquals(setOf("dotnet", "dotnet-launch-settings", "dotnet-test", "dotnet-attach", "mono-attach"), byEntityType(RunTaskLauncher::class).map { it.type.id }.toSet())
    assertEquals(setOf("dotnet", "dotnet-launch-settings", "dotnet-test"), byEntityType(RunTaskPreprocessor::class).map { it.type.id }.toSet())
    assertEquals(3, byEntityType(DebugSupportEntity::class).size)
    assertEquals("resharper-content-root", byEntityType(ProjectConfiguratorEntity::class).single().getLabel())
    assertEquals("resharper-content-root", byEntityType(BackendControllerEntity::class).single().label)
    // Exactly three debug supports and eight workspace services, so adding or dropping a
    // registration means changing these counts.
    assertEquals(8, workspaceServiceRegistrations.single().services.size)
    // The cleanup entry appears asynchronously, hence the wait; the second part of the pair must
    // be a path ending in /backend.
    val cleanup = eventually { Fsdaemon.lookup(localHostId)!!.cleanup.registered.firstOrNull() }
    assertTrue(cleanup.second.value.endsWith("/backend"))
  }

  @Test
  fun `solution discovery makes the only solution active`() = withHost(exampleSolution()) {
    // The example folder holds one Demo.sln, so discovery activates it without raising any problem
    // entity.
    val active = eventually { byEntityType(ActiveSolutionFileEntity::class).singleOrNull() }
    assertEquals("Demo.sln", File(active.fileAddress.path.value).name)
    assertEquals(1, byEntityType(SolutionFileEntity::class).size)
    assertTrue(byEntityType(SmartModeProblemEntity::class).isEmpty())
  }

  @Test
  fun `solutions win over project files, and several raise the missing active solution warning`() {
    // Two .sln files and one .csproj: only the .sln files become solution entities, and because
    // there are two of them none is activated and a warning is raised instead.
    withHost(tempFolder().apply { listOf("A.sln", "B.sln", "C.csproj").forEach { File(this, it).writeText("") } }) {
      val problem = eventually { byEntityType(SmartModeProblemEntity::class).singleOrNull() }
      assertEquals("Missing active solution", problem.data.title)
      assertEquals(SmartModeProblemSeverity.Warning, problem.severity)
      assertEquals(setOf("A.sln", "B.sln"), byEntityType(SolutionFileEntity::class).map { File(it.fileAddress.path.value).name }.toSet())
      assertTrue(byEntityType(ActiveSolutionFileEntity::class).isEmpty())
    }
    // With a lone project file and no solution, the project file itself becomes the active
    // solution.
    withHost(tempFolder().apply { File(this, "C.csproj").writeText("") }) {
      assertEquals("C.csproj", File(eventually { byEntityType(ActiveSolutionFileEntity::class).singleOrNull() }.fileAddress.path.value).name)
    }
  }

  @Test
  fun `setting the active solution replaces the root's previous one`() = withHost(exampleSolution()) {
    val previous = eventually { byEntityType(ActiveSolutionFileEntity::class).singleOrNull() }
    // App/App.csproj is resolved next to Demo.sln and forced active; the single() check below
    // shows the old entry was replaced, not joined.
    val project = File(previous.fileAddress.path.value).resolveSibling("App/App.csproj").address()
    byEntityType(ActiveSolutionService::class).single().setActiveSolution(previous.root.id, project, forceActivation = true)
    assertEquals(project, byEntityType(ActiveSolutionFileEntity::class).single().fileAddress)
  }

  @Test
  fun `a solution build is a dotnet build command line`() = withHost(exampleSolution(), smartMode = false) {
    val solution = eventually { byEntityType(SolutionFileEntity::class).singleOrNull() }
    val task = byEntityType(DotnetBuildService::class).single()
      .createBuildRunTask(createSolutionBuildRequest("Demo.sln", "Build", solution.root, solution.fileAddress))
    assertEquals(CommandLineTask.TYPE, task.type)
    // The command is plain dotnet, followed by build, /t: plus the target, and the solution path.
    assertEquals(CommandLineTask("dotnet", listOf("build", "/t:Build", solution.fileAddress.path.value)), Json.decodeFromJsonElement<CommandLineTask>(task.task))
  }

  @Test
  fun `backend settings give the chosen CLI and the dotsettings flag`() {
    val cli = echoExecutable()
    withHost(exampleSolution(), settings = """{"dotnet.cli": ["$cli"], "dotnet.useDotSettings": false}""") {
      val root = eventually { SharedProjectRootEntity.each().singleOrNull() }
      // getSettings is a flow whose first values may lack the CLI path, so the test takes the
      // first one that has it.
      val settings = WorkspaceReSharperSettingsApi().getSettings(root.id).first { it.dotnetCliPath != null }
      // The last argument is false because the settings set dotnet.useDotSettings to false.
      assertEquals(ReSharperSettings(FsPath(cli.path), null, false), settings)
    }
  }

  @Test
  fun `running a project builds it, then runs its output through the CLI`() {
    val cli = echoExecutable()
    withHost(exampleSolution(), settings = """{"dotnet.cli": ["$cli"]}""") {
      // Waiting until the echo script is the active CLI makes both the build and the run go
      // through it.
      val root = servedRoot(cli)
      val dependencies = mutableListOf<String>()
      val output = run(task("dotnet", root, "App", """{"projectPath": "App.csproj"}""")) { dependencies += it.stdout() }
      // The single dependency output must be a build with --no-restore, Debug, Any CPU and target
      // App; what follows the target is not checked.
      assertTrue(dependencies.single().startsWith("dotnet build --no-restore /property:Configuration=Debug /property:Platform=Any CPU /t:App "), dependencies.single())
      // The script prints its name, dotnet, and then the output dll, so a dll output is run
      // through the CLI.
      assertEquals("dotnet ${root.fileAddress.path.value}/App/bin/Debug/net8.0/App.dll", output.stdout().trim())
      // Status is polled until it leaves RUNNING; the echo script exits normally, which gives
      // SUCCEED.
      assertEquals(RunNodeStatus.SUCCEED, eventually { output.runNodeEntity.status.takeIf { it != RunNodeStatus.RUNNING } })
    }
  }

  @Test
  fun `debugging a project or attaching to a process starts the debugger worker with a debug session`() = withHost(exampleSolution()) {
    val root = servedRoot()
    val debug = run(task("dotnet", root, "App", """{"projectPath": "App.csproj"}""", debug = true)) {}
    // A debug run keeps the task's own title for its run node.
    assertEquals("Task", debug.runNodeEntity.title)
    val attach = run(task("dotnet-attach", root, ".", """{"processId": 42}""")) {}
    val mono = run(task("mono-attach", root, ".", """{"host": "localhost", "port": 55555}""")) {}
    // Sessions are keyed by run node; three launches must give three distinct sessions.
    val sessions = byEntityType(DebugSessionEntity::class).associateBy { it.runNode }
    assertEquals(3, sessions.size)
    // processInfo is polymorphic JSON: a debug launch decodes to start info with the dll path,
    // dotnet-attach to attach info with the process id, and mono-attach to mono info with the
    // port.
    val start = Json.decodeFromJsonElement(DebuggerProcessInfo.serializer(), sessions.getValue(debug.runNodeEntity).processInfo) as DebuggerProcessInfo.DotnetStartInfo
    assertEquals("${root.fileAddress.path.value}/App/bin/Debug/net8.0/App.dll", start.exePath)
    assertEquals(42, (Json.decodeFromJsonElement(DebuggerProcessInfo.serializer(), sessions.getValue(attach.runNodeEntity).processInfo) as DebuggerProcessInfo.DotnetAttachInfo).processId)
    assertEquals(55555, (Json.decodeFromJsonElement(DebuggerProcessInfo.serializer(), sessions.getValue(mono.runNodeEntity).processInfo) as DebuggerProcessInfo.MonoAttachInfo).port)
  }

  @Test
  fun `a launch settings profile runs the project with its arguments after a build`() {
    val cli = echoExecutable()
    withHost(exampleSolution(), settings = """{"dotnet.cli": ["$cli"]}""") {
      val root = servedRoot(cli)
      val dependencies = mutableListOf<String>()
      // The App profile is expected to add --greeting hi after the dll path, and the run still has
      // exactly one build dependency.
      val output = run(task("dotnet-launch-settings", root, "App", """{"projectPath": "App.csproj", "profileName": "App"}""")) { dependencies += it.stdout() }
      assertTrue(dependencies.single().startsWith("dotnet build"))
      assertEquals("dotnet ${root.fileAddress.path.value}/App/bin/Debug/net8.0/App.dll --greeting hi", output.stdout().trim())
    }
  }

  @Test
  fun `unit tests build the solution and show the backend's test tree and results`() {
    val cli = testCli()
    withHost(exampleSolution(), settings = """{"dotnet.cli": ["$cli"]}""") {
      val root = servedRoot(cli)
      // The task is titled Test 'MathTests', but the run node takes the file name from the path
      // instead.
      val output = run(task("dotnet-test", root, "App.Tests", """{"path": "App.Tests/MathTests.cs"}""", title = "Test 'MathTests'")) {}
      assertEquals("MathTests.cs", output.runNodeEntity.title)
      // A single failing test makes the whole run FAILED.
      assertEquals(RunNodeStatus.FAILED, eventually { output.runNodeEntity.status.takeIf { it != RunNodeStatus.RUNNING } })
      val tests = byEntityType(TestNodeEntity::class).associate { it.title to it.status }
      assertEquals(TestingState.SUCCEED, tests["Adds"])
      assertEquals(TestingState.FAILED, tests["Subtracts"])
      // The tree also has nodes for the class's full name and for the solution, Demo.
      assertTrue("App.Tests.MathTests" in tests && "Demo" in tests)
    }
  }

  @Test
  fun `debugging unit tests starts the debugger worker for the backend's test run, then shows the results`() {
    val cli = testCli()
    // user.home is JVM-wide, so the old value is saved and restored in finally; otherwise later
    // tests would see the temp home.
    val home = System.getProperty("user.home")
    try {
      System.setProperty("user.home", tempFolder().path)
      // An echo script named dotnet is placed under .cache/dotnet-workspace/local/runtime in the
      // new home before the host starts.
      echoExecutable(File(System.getProperty("user.home"), ".cache/dotnet-workspace/local/runtime").apply { mkdirs() })
      withHost(exampleSolution(), settings = """{"dotnet.cli": ["$cli"]}""") {
        val output = run(task("dotnet-test", servedRoot(cli), "App.Tests", """{"path": "App.Tests/MathTests.cs"}""", debug = true)) {}
        assertEquals(RunNodeStatus.FAILED, eventually { output.runNodeEntity.status.takeIf { it != RunNodeStatus.RUNNING } })
        // The single debug session belongs to a run node titled Debug unit tests.
        assertEquals("Debug unit tests", byEntityType(DebugSessionEntity::class).single().runNode.title)
        assertEquals(TestingState.SUCCEED, byEntityType(TestNodeEntity::class).single { it.title == "Adds" }.status)
      }
    }
    finally {
      System.setProperty("user.home", home)
    }
  }

  @Test
  fun `the configurator serves runtimes, solution configuration and the backend for its roots`() = withHost(exampleSolution()) {
    val configurator = byEntityType(ProjectConfiguratorEntity::class).single()
    assertEquals(ConfiguratorId("Dotnet"), configurator.getId())
    // The patterns flatten to *.sln and then *.csproj, in that order.
    assertEquals(listOf("*.sln", "*.csproj"), configurator.getProjectFilePatterns().flatMap { it.globs.toList() })
    val root = eventually { SharedProjectRootEntity.each().singleOrNull() }
    // These waits only check that each entity appears for this root: a runtime, solution
    // parameters, and a backend whose services container serves the root.
    eventually { byEntityType(SharedRuntimeEntity::class).firstOrNull { it.root == root } }
    eventually { lookupOne(SolutionParametersEntity::root, root) }
    eventually<DotnetBackendEntity> { byEntityType(DotnetBackendEntity::class).firstOrNull { it.dotnetBackendServicesContainer.root == root } }
  }

  @Test
  fun `runtimes from settings and the backend are shared, and the backend's active CLI is applied to the root`() {
    val cli = echoExecutable()
    withHost(exampleSolution(), settings = """{"dotnet.cli": ["$cli"], "dotnet.msbuild": [{"path": "/opt/msbuild/MSBuild.dll", "name": "MSBuild 17", "version": "17.0"}]}""") {
      val root = eventually { SharedProjectRootEntity.each().singleOrNull() }
      // The test waits for exactly four runtimes, dotnet and msbuild from both the settings and
      // the .NET backend, and keys them by provider id and kind.
      val runtimes = eventually { byEntityType(SharedRuntimeEntity::class).takeIf { it.size == 4 } }.associate { (it.providerId.id to it.kind.id) to it.tools }
      assertEquals(listOf(cli.path), runtimes.getValue("dotnet.cli" to "dotnet").map { it.path.path.value })
      // The msbuild runtime from the settings has a single tool whose only property value is the
      // configured version.
      assertEquals("17.0", runtimes.getValue("dotnet.msbuild" to "msbuild").single().properties.values.values.single())
      assertTrue((".NET backend" to "dotnet") in runtimes && (".NET backend" to "msbuild") in runtimes)
      // The backend's active CLI is null until it is applied, hence the wait; it must end up as
      // the configured script.
      assertEquals(cli.path, eventually { getActiveDotnetCli(root) }.fileAddress.path.value)
    }
  }

  @Test
  fun `the backend's configurations are kept and the chosen pair is sent back`() = withHost(exampleSolution()) {
    val root = servedRoot()
    val parameters = eventually { lookupOne(SolutionParametersEntity::root, root) }
    // Both lists come from the backend and are kept on the root's SolutionParametersEntity.
    assertEquals(listOf("Debug", "Release"), parameters.configurations)
    assertEquals(listOf("Any CPU", "x64"), parameters.platforms)
    // Release is chosen by writing the entity inside a change; nothing else is called to send it.
    change { parameters.configuration = "Release" }
    val projects = singleService(DotnetProjectService::class, root)!!
    val app = File(root.fileAddress.path.value, "App/App.csproj").address()
    // The output path is polled every 50 ms until it contains /bin/Release/, which shows the
    // choice reached the backend; the loop is bounded only by withHost's 60-second timeout.
    while ("/bin/Release/" !in projects.calculateOutputPath(app, null)!!.path.value) delay(50)
  }

  @Test
  fun `the backend is installed and launched with smart mode on and stopped when it goes off`() = withHost(exampleSolution()) {
    // The wait is for a backend with at least one service, and the single service must share the
    // backend's process id.
    val backend = eventually { byEntityType(DotnetBackendEntity::class).singleOrNull()?.takeIf { it.dotnetBackendServicesContainer.services.isNotEmpty() } }
    assertEquals(backend.processId, backend.dotnetBackendServicesContainer.services.single().processId)
    assertEquals(localHostId, byEntityType(InstalledDotnetBackendEntity::class).single().hostId)
    assertEquals(localHostId, byEntityType(DownloadDotnetBackendRequestEntity::class).single().hostId)
    // The test waits until no launch-progress entities are left.
    eventually { byEntityType(LaunchDotnetBackendProgressEntity::class).takeIf { it.isEmpty() } }
    // Turning smart mode off for the workspace must remove every backend entity.
    change { currentWorkspaceOrDie().smartModeEnabled = false }
    eventually<Set<DotnetBackendEntity>> { byEntityType(DotnetBackendEntity::class).takeIf { it.isEmpty() } }
  }

  @Test
  fun `a Unity folder is marked and the backend's errors are reported`() {
    // Assets and ProjectSettings folders give the folder a Unity layout, and removing App.csproj
    // must lead to a reported exception whose details name that file.
    val folder = exampleSolution().apply {
      File(this, "Assets").mkdir()
      File(this, "ProjectSettings").mkdir()
      File(this, "App/App.csproj").delete()
    }
    withHost(folder) {
      eventually { byEntityType(UnitySolutionMarkerEntity::class).singleOrNull() }
      eventually<ExceptionEvent> { WorkspaceExceptionReporter.reported.firstOrNull { "App.csproj" in it.details } }
    }
  }

  @Test
  fun `an opened document leads to its project's properties`() = withHost(exampleSolution()) {
    val root = servedRoot()
    // Opening Program.cs under App must produce exactly one properties entity, for App.csproj with
    // frameworks {net8.0}, whose descriptor equals the one on the single request entity.
    openDocument(File(root.fileAddress.path.value, "App/Program.cs"))
    val properties = eventually { byEntityType(DotnetProjectPropertiesEntity::class).singleOrNull() }
    assertEquals("App.csproj", File(properties.descriptor.projectFile.path.value).name)
    assertEquals(setOf("net8.0"), properties.frameworks)
    assertEquals(properties.descriptor, byEntityType(ProjectPropertiesRequestEntity::class).single().descriptor)
  }

  /** A `dotnet` whose test run passes Adds and fails Subtracts. */
  private fun testCli() = File(tempFolder(), "dotnet").apply {
    // The script ignores its arguments and prints one Passed and one Failed line in the form
    // "Passed|Failed <full name> [time]".
    writeText("#!/bin/sh\necho '  Passed App.Tests.MathTests.Adds [1 ms]'\necho '  Failed App.Tests.MathTests.Subtracts [1 ms]'\n")
    setExecutable(true)
  }

  /** The opened folder's root, once the backend serves it (and has made [cli] its active CLI). */
  private suspend fun servedRoot(cli: File? = null): SharedProjectRootEntity {
    // Each step waits on the one before: first the root, then its project service.
    val root = eventually { SharedProjectRootEntity.each().singleOrNull() }
    eventually { singleService(DotnetProjectService::class, root) }
    // When a CLI is given, the wait goes on until the root's active CLI path equals it, so tasks
    // launched next run through that script.
    if (cli != null) eventually { getActiveDotnetCli(root)?.takeIf { it.fileAddress.path.value == cli.path } }
    return root
  }

  /**
   * dir is resolved against the root folder, and json is parsed as given, so malformed text throws
   * before any launch.
   */
  private fun task(type: String, root: SharedProjectRootEntity, dir: String, json: String, debug: Boolean = false, title: String = "Task") =
    RunTask(title, TaskType(type), File(root.fileAddress.path.value, dir).address(), Json.parseToJsonElement(json), isDebug = debug)
}
