/*
 * Checks the command line that WorkspaceDotnetBuildApi builds for a build request. It covers which
 * executable runs, which parallel and restore switches are added, which configuration and platform
 * properties pass, and how project targets are named. Each case goes through command, which sets
 * up a host and a root with a dotnet CLI and optionally an MSBuild. It then builds the run task
 * and decodes its CommandLineTask JSON.
 */
package fleet.plugins.dotnet.workspace

import fleet.api.FileAddress
import fleet.common.fs.SharedProjectRootEntity
import fleet.host.address
import fleet.kernel.change
import fleet.kernel.shared
import fleet.plugins.dotnet.common.api.DotnetRunApi
import fleet.plugins.dotnet.common.entities.ActiveSolutionFileEntity
import fleet.plugins.dotnet.common.entities.SolutionParametersEntity
import fleet.plugins.dotnet.common.features.build.BuildRequest
import fleet.plugins.dotnet.common.features.projectModel.setActiveDotnetCli
import fleet.plugins.dotnet.common.features.projectModel.setActiveMsBuild
import fleet.plugins.dotnet.common.services.DotnetRunService
import fleet.plugins.dotnet.workspace.build.WorkspaceDotnetBuildApi
import fleet.protocol.run.CommandLineTask
import fleet.toolchain.protocol.ToolchainDescription
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.Test
import java.io.File

class BuildCommandTest {
  /**
   * Every case shares one temp folder and solution path, so expected arguments can name
   * sln.path.value directly.
   */
  private val folder = tempFolder()
  private val sln = File(folder, "Demo.sln").address()

  /** The command line a build of [request] gives on a root with [msBuild] active and the dotnet CLI at /x/dotnet. */
  private fun command(
    msBuild: String?, smartMode: Boolean = true, settings: String = "{}",
    request: suspend (SharedProjectRootEntity) -> BuildRequest = { BuildRequest.SolutionBuildRequest("Demo", "Build", it, sln) },
  ): CommandLineTask {
    // The result is set inside withHost and read after it, so the `!!` below relies on withHost
    // running its block before it returns.
    var result: CommandLineTask? = null
    withHost(smartMode = smartMode, settings = settings) {
      val root = newRoot(folder)
      setActiveDotnetCli(root, ToolchainDescription(File("/x/dotnet").address(), "dotnet"))
      // With null, no MSBuild is set, and the build goes through the dotnet CLI's build command,
      // as the restore test shows.
      msBuild?.let { setActiveMsBuild(root, ToolchainDescription(File(it).address(), "MSBuild")) }
      val task = WorkspaceDotnetBuildApi().createBuildRunTask(request(root))
      result = Json.decodeFromJsonElement(CommandLineTask.serializer(), task.task)
    }
    return result!!
  }

  /**
   * Keeps the dash switches and the /m parallel forms; /t: and /property: arguments are left out.
   */
  private fun switches(task: CommandLineTask) = task.args.filter { it.startsWith("-") || it.startsWith("/m") }

  @Test
  fun `msbuild dll runs through the dotnet host, with the parallel count as m or maxcpucount`() {
    // A .dll MSBuild runs as the first argument to the dotnet host at /x/dotnet, and a count of 4
    // becomes /m:4.
    val dll = command("/sdk/MSBuild.dll", settings = """{"dotnet.build.parallelProcessCount": 4}""")
    assertEquals("/x/dotnet", dll.commandLine)
    assertEquals(listOf("/sdk/MSBuild.dll", "/m:4", "/t:Build", sln.path.value), dll.args)
    // A plain msbuild runs itself and, with no count set, gets -maxcpucount.
    val exe = command("/sdk/msbuild")
    assertEquals("/sdk/msbuild", exe.commandLine)
    assertEquals(listOf("-maxcpucount", "/t:Build", sln.path.value), exe.args)
    // A count of 1 adds no parallel switch at all.
    assertEquals(listOf("/t:Build", sln.path.value), command("/sdk/msbuild", settings = """{"dotnet.build.parallelProcessCount": 1}""").args)
  }

  @Test
  fun `restore follows the setting and smart mode, for msbuild and dotnet build`() {
    // A count of 1 keeps parallel switches out, so only restore switches remain.
    fun restore(state: String, smartMode: Boolean, msBuild: String?) =
      switches(command(msBuild, smartMode, """{"dotnet.build.restoreBeforeBuild": "$state", "dotnet.build.parallelProcessCount": 1}"""))
    // With msbuild, never adds nothing and force adds -restore even in smart mode. ifNoSmartMode
    // adds it only when smart mode is off.
    assertEquals(emptyList<String>(), restore("never", false, "/sdk/msbuild"))
    assertEquals(listOf("-restore"), restore("force", true, "/sdk/msbuild"))
    assertEquals(emptyList<String>(), restore("ifNoSmartMode", true, "/sdk/msbuild"))
    assertEquals(listOf("-restore"), restore("ifNoSmartMode", false, "/sdk/msbuild"))
    // dotnet build works the other way round: never gives --no-restore, force gives nothing, and
    // the default gives --no-restore only in smart mode.
    val dotnetBuild = command(null, settings = """{"dotnet.build.restoreBeforeBuild": "never"}""")
    assertEquals("/x/dotnet", dotnetBuild.commandLine)
    assertEquals(listOf("build", "--no-restore", "/t:Build", sln.path.value), dotnetBuild.args)
    assertEquals(emptyList<String>(), switches(command(null, settings = """{"dotnet.build.restoreBeforeBuild": "force"}""")))
    assertEquals(listOf("--no-restore"), switches(command(null, smartMode = true)))
    assertEquals(emptyList<String>(), switches(command(null, smartMode = false)))
  }

  /**
   * Puts an active solution and its parameters on the root, with the first of each list as the
   * current choice.
   */
  private suspend fun parameters(root: SharedProjectRootEntity, configurations: List<String>, platforms: List<String>) = change {
    shared {
      val solution = new(ActiveSolutionFileEntity::class) {
        this.root = root
        fileAddress = sln
      }
      new(SolutionParametersEntity::class) {
        this.root = root
        this.solution = solution
        producer = solution
        configuration = configurations.first()
        this.configurations = configurations
        platform = platforms.first()
        this.platforms = platforms
      }
    }
  }

  @Test
  fun `configuration and platform pass only when several, Any CPU becomes AnyCPU for one project, a trailing backslash doubles`() {
    // As a Kotlin literal, Debug\\ is one trailing backslash, and the expected Debug\\\\ is two.
    val several = listOf("Debug\\", "Release") to listOf("Any CPU", "x64")
    val project = File(folder, "App/App.csproj").address()
    fun properties(choices: Pair<List<String>, List<String>>, request: (SharedProjectRootEntity) -> BuildRequest) =
      command(null) { root -> parameters(root, choices.first, choices.second); request(root) }.args.filter { it.startsWith("/property:") }
    // A solution build keeps the platform name Any CPU as it is.
    assertEquals(listOf("/property:Configuration=Debug\\\\", "/property:Platform=Any CPU"),
                 properties(several) { BuildRequest.SolutionBuildRequest("Demo", "Build", it, sln) })
    // A single project build writes Any CPU as AnyCPU.
    assertEquals(listOf("/property:Configuration=Debug\\\\", "/property:Platform=AnyCPU"),
                 properties(several) { BuildRequest.SingleProjectBuildRequest("App", "Build", it, project) })
    // With one configuration and one platform, no property passes at all.
    assertEquals(emptyList<String>(), properties(listOf("Debug") to listOf("Any CPU")) { BuildRequest.SingleProjectBuildRequest("App", "Build", it, project) })
  }

  @Test
  fun `project builds name each project as an escaped target, with the target unless it is build`() {
    val projects = listOf(File(folder, "Lib/Lib.Core.csproj").address(), File(folder, "App/App.csproj").address())
    // Fakes the run service so the first project maps to an MSBuild path full of characters that
    // need escaping, and the second maps to plain App.
    val run = object : DotnetRunApi {
      override suspend fun getMsBuildProjectPaths(projectFiles: List<FileAddress>) =
        projectFiles.map { if (it == projects[0]) "Src\\Lib.Core%\$@;(x)'" else "App" }
    }
    fun target(target: String) = command(null) { root ->
      serveFake(root, DotnetRunService::class, run)
      BuildRequest.ProjectBuildRequest("Two", target, root, sln, projects)
    }.args.single { it.startsWith("/t:") }
    // Src\Lib.Core%$@;(x)' becomes Src\Lib_Core_____x__: the backslash stays and each of . % $ @ ;
    // ( ) ' turns into an underscore. Rebuild follows each project after a colon.
    assertEquals("/t:Src\\Lib_Core_____x__:Rebuild;App:Rebuild", target("Rebuild"))
    // With Build, the target is left off and only the escaped project names remain.
    assertEquals("/t:Src\\Lib_Core_____x__;App", target("Build"))
    // Without a run service served on the root, building the project request throws
    // IllegalStateException.
    assertThrows<IllegalStateException> { command(null) { BuildRequest.ProjectBuildRequest("Two", "Build", it, sln, projects) } }
  }
}
