/*
 * Tests the rules the project and unit-test launchers follow for a root made by newRoot, which has
 * no solution search. echoRoot sets an echo script as the root's active CLI, so what a run prints
 * is its command line. run builds a DotnetProjectRunTask with runTaskOf and launches it through
 * the registered launcher. printed joins stdout and stderr, and failure returns stdout after
 * asserting the panel is FAILED.
 */
package fleet.plugins.dotnet.workspace

import fleet.api.FileAddress
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.RunNodeStatus
import fleet.host.address
import fleet.plugins.dotnet.common.api.DotnetProjectApi
import fleet.plugins.dotnet.common.api.FleetDotnetProjectDescriptor
import fleet.plugins.dotnet.common.features.projectModel.setActiveDotnetCli
import fleet.plugins.dotnet.common.features.run.DotnetProjectRunTask
import fleet.plugins.dotnet.common.features.run.DotnetUnitTestRunTask
import fleet.plugins.dotnet.common.services.DotnetProjectService
import fleet.plugins.dotnet.workspace.runTasks.textForRunTaskOutsideDotnetDirectory
import fleet.toolchain.protocol.ToolchainDescription
import fleet.workspace.run.api.RunOutput
import kotlinx.coroutines.flow.emptyFlow
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File

class RunTaskRulesTest {
  /**
   * JUnit makes a new instance for each test, so every test gets its own folder with an App
   * subfolder.
   */
  private val folder = tempFolder().also { File(it, "App").mkdirs() }

  private suspend fun echoRoot(): SharedProjectRootEntity =
    newRoot(folder).also { setActiveDotnetCli(it, ToolchainDescription(echoExecutable().address(), "dotnet")) }

  private suspend fun run(task: DotnetProjectRunTask, debug: Boolean = false, dir: File = folder): RunOutput =
    launcherOf(DotnetProjectRunTask.TYPE).launch(runTaskOf("Run App", DotnetProjectRunTask.TYPE, dir, task, debug))

  /** What the process printed; a start failure shows on stderr. */
  private suspend fun RunOutput.printed(): String = stdout() + stderr()

  /**
   * The status is checked right after stdout is drained, so a failed launch must already be final
   * by then.
   */
  private suspend fun RunOutput.failure(): String = stdout().also { assertEquals(RunNodeStatus.FAILED, runNodeEntity.status) }

  @Test
  fun `without a project service dotnet run gets the framework, the project and the program's arguments after --`() = withHost {
    echoRoot()
    val project = File(folder, "App/App.csproj").path
    // --framework comes before --project and the program's arguments follow --; with none, the
    // line still ends in a bare --.
    assertEquals("dotnet run --framework net8.0 --project $project -- a b\n", run(DotnetProjectRunTask("App/App.csproj", targetFramework = "net8.0", args = listOf("a", "b"))).printed())
    assertEquals("dotnet run --project $project --\n", run(DotnetProjectRunTask("App/App.csproj")).printed())
  }

  @Test
  fun `with a project service a dll output runs through dotnet and any other runs as it is`() = withHost {
    var output: File? = null
    serveFake(echoRoot(), DotnetProjectService::class, object : DotnetProjectApi {
      override suspend fun subscribeProjectProperties(descriptor: FleetDotnetProjectDescriptor) = emptyFlow<Nothing>()
      // The mutable output is read at each call, so the test can change the answer between runs.
      override suspend fun calculateOutputPath(projectFile: FileAddress, targetFramework: String?) = output?.address()
    })
    val task = DotnetProjectRunTask("App/App.csproj", args = listOf("x"))
    // An upper-case .DLL still counts as a dll and is run through dotnet.
    output = File(folder, "bin/App.DLL")
    assertEquals("dotnet $output x\n", run(task).printed())
    output = echoExecutable(name = "App")
    // Any other output is run directly; the echo script named App prints its own name and then x.
    assertEquals("App x\n", run(task).printed())
    output = null
    // With no output path, a normal run fails with the target-framework hint and a debug run fails
    // with the open-solution text.
    assertEquals("Could not resolve the output path for the project. Did you forget to specify the target framework?", run(task).failure())
    assertEquals("Open solution to launch that run task in Solution View", run(task, debug = true).failure())
  }

  @Test
  fun `tasks outside any root and unit tests without smart mode get failed panels`() {
    withHost {
      newRoot(folder)
      val outside = tempFolder()
      // A directory outside every root makes both launchers fail with the same text.
      assertEquals(textForRunTaskOutsideDotnetDirectory(), run(DotnetProjectRunTask("App.csproj"), dir = outside).failure())
      val tests = launcherOf(DotnetUnitTestRunTask.TYPE)
      assertEquals(textForRunTaskOutsideDotnetDirectory(), tests.launch(runTaskOf("Tests", DotnetUnitTestRunTask.TYPE, outside, DotnetUnitTestRunTask())).failure())
    }
    withHost(smartMode = false) {
      newRoot(folder)
      val task = runTaskOf("Tests", DotnetUnitTestRunTask.TYPE, folder, DotnetUnitTestRunTask())
      // With smart mode off, a unit-test task inside the root still fails, with the smart-mode
      // text.
      assertEquals("Could not run unit tests. Enable smart mode to run unit tests", launcherOf(DotnetUnitTestRunTask.TYPE).launch(task).failure())
    }
  }
}
