// Stand-in for the .NET language backend: unit test sessions over the tests found in the solution's test projects.
package fleet.host.backend

import fleet.api.FileAddress
import fleet.api.SourcePosition
import fleet.plugins.dotnet.workspace.services.DotnetCli
import fleet.plugins.dotnet.workspace.services.DotnetUnitTestsService
import fleet.plugins.dotnet.workspace.services.OutputMessageType
import fleet.plugins.dotnet.workspace.services.ProcessLaunchSettings
import fleet.plugins.dotnet.workspace.services.RunUnitTestsStatus
import fleet.plugins.dotnet.workspace.services.UnitTestDebuggerProcessInfo
import fleet.plugins.dotnet.workspace.services.UnitTestEvent
import fleet.plugins.dotnet.workspace.services.UnitTestEventsBatch
import fleet.plugins.dotnet.workspace.services.UnitTestItemStatus
import fleet.plugins.dotnet.workspace.services.UnitTestLaunchRequest
import fleet.plugins.dotnet.workspace.services.UnitTestNodeDto
import fleet.plugins.dotnet.workspace.services.UnitTestStateDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import java.io.File

/** Runs the requested tests with `dotnet test` and reports the tree and the results as events. */
class UnitTestSessions(
  private val backend: LanguageBackend,
  private val dotnet: () -> DotnetCli?,
  private val address: (File) -> FileAddress,
) : DotnetUnitTestsService {
  /** Starts the session in the backend's scope and returns, as the backend answers a call; the session closes [output]. */
  override suspend fun launch(request: UnitTestLaunchRequest, output: SendChannel<UnitTestEventsBatch>) {
    backend.scope.launch { session(request, output) }
  }

  private suspend fun session(request: UnitTestLaunchRequest, output: SendChannel<UnitTestEventsBatch>) {
    try {
      val tests = backend.solution.projects.filter { it.isTestProject }.flatMap(::discoverTests).filter { it.matches(request, backend.solution.file.absoluteFile.parentFile) }
      var nextId = 0
      val ids = HashMap<TestModel, Int>()
      fun node(title: String, id: Int, location: SourcePosition?, children: List<UnitTestNodeDto>) =
        UnitTestNodeDto(title, UnitTestStateDto(id, UnitTestItemStatus.Pending, ""), location, children)
      val projects = tests.groupBy { it.project }.map { (project, projectTests) ->
        node(project.file.nameWithoutExtension, ++nextId, null, projectTests.groupBy { it.namespace to it.className }.map { (type, classTests) ->
          node(listOf(type.first, type.second).filter { it.isNotEmpty() }.joinToString("."), ++nextId, null, classTests.map { test ->
            ids[test] = ++nextId
            node(test.method, nextId, SourcePosition(address(test.file), test.line, 0), emptyList())
          })
        })
      }
      // Ids are handed out depth first from 1, with the root fixed at -1. For example, one project
      // with one class of two tests gives the project 1, the class 2 and the tests 3 and 4.
      val root = node(backend.solution.file.nameWithoutExtension, -1, null, projects)
      output.send(UnitTestEventsBatch(listOf(UnitTestEvent.TestTreeInitial(root))))
      val statuses = HashMap<Int, UnitTestItemStatus>()
      val cli = dotnet()
      for ((project, projectTests) in tests.groupBy { it.project }) {
        val filter = projectTests.joinToString("|") { "FullyQualifiedName=${it.fullName}" }
        val args = listOf("test", project.file.path, "--filter", filter, "--logger", "console;verbosity=normal")
        output.send(UnitTestEventsBatch(projectTests.map { UnitTestEvent.NodeChanged(ids.getValue(it), UnitTestItemStatus.Running, null) }))
        if (request.debug && cli != null) {
          val origin = Channel<UnitTestDebuggerProcessInfo>(1)
          val settings = ProcessLaunchSettings(project.file.parent, cli.path.path.value, args.toTypedArray(), mapOf("VSTEST_HOST_DEBUG" to "1"))
          output.send(UnitTestEventsBatch(listOf(UnitTestEvent.UnitTestDebugProcessRequest(settings, origin))))
          origin.receiveCatching()
        }
        val (exitCode, lines) = run(cli, args, project.file.parentFile)
        for (test in projectTests) {
          // A result is read from the console logger's lines, such as "Passed Ns.Cls.Method [5
          // ms]", where the second word must start with the test's full name. A test with no such
          // line is Inconclusive.
          val verdict = lines.firstOrNull { it.trim().split(Regex("\\s+")).let { words -> words.size > 1 && words[1].startsWith(test.fullName) } }
          val status = when {
            verdict?.trim()?.startsWith("Passed") == true -> UnitTestItemStatus.Success
            verdict?.trim()?.startsWith("Failed") == true -> UnitTestItemStatus.Failed
            verdict?.trim()?.startsWith("Skipped") == true -> UnitTestItemStatus.Ignored
            else -> UnitTestItemStatus.Inconclusive
          }
          statuses[ids.getValue(test)] = status
          val message = if (exitCode == null) lines.first() else verdict?.trim() ?: "No result in the test run's output"
          output.send(UnitTestEventsBatch(listOf(
            UnitTestEvent.NodeOutput(ids.getValue(test), if (status == UnitTestItemStatus.Success) OutputMessageType.Info else OutputMessageType.Error, message),
            UnitTestEvent.NodeChanged(ids.getValue(test), status, message))))
        }
      }
      output.send(UnitTestEventsBatch(suiteChanges(root, statuses)))
      // A run that selects no test counts as failed. A missing dotnet makes the session finish
      // with Error, whatever the statuses are.
      val failed = tests.isEmpty() || statuses.values.any { it != UnitTestItemStatus.Success }
      val finished = when {
        cli == null -> UnitTestEvent.SessionFinished(RunUnitTestsStatus.Error, "No .NET SDK found, so no test was run")
        failed -> UnitTestEvent.SessionFinished(RunUnitTestsStatus.Failed, "Some tests did not pass")
        else -> UnitTestEvent.SessionFinished(RunUnitTestsStatus.Succeed, "All tests passed")
      }
      output.send(UnitTestEventsBatch(listOf(finished)))
    }
    finally {
      output.close()
    }
  }

  /** The exit code and the output lines of `dotnet` with [args]; a null code and the reason when it can't run. */
  private suspend fun run(cli: DotnetCli?, args: List<String>, dir: File): Pair<Int?, List<String>> = runInterruptible(Dispatchers.IO) {
    if (cli == null) return@runInterruptible null to listOf("Not run: no .NET SDK (dotnet) found on PATH")
    try {
      val process = ProcessBuilder(listOf(cli.path.path.value) + args).directory(dir).redirectErrorStream(true).start()
      val lines = process.inputStream.bufferedReader().readLines()
      process.waitFor() to lines
    }
    catch (e: java.io.IOException) {
      null to listOf("Not run: ${e.message}")
    }
  }
}

/** The status of [node] and of each suite in it by its tests' [statuses]: Success when all of them succeeded, else Failed. */
private fun suiteChanges(node: UnitTestNodeDto, statuses: Map<Int, UnitTestItemStatus>): List<UnitTestEvent.NodeChanged> {
  fun tests(suite: UnitTestNodeDto): List<Int> = if (suite.children.isEmpty()) listOf(suite.state.id) else suite.children.flatMap(::tests)
  if (node.children.isEmpty()) return emptyList()
  // A suite succeeds only when every leaf under it has Success. Leaves with no recorded status
  // count as not successful, so a class with tests 3 and 4 where only 3 passed gets Failed.
  val status = if (tests(node).all { statuses[it] == UnitTestItemStatus.Success }) UnitTestItemStatus.Success else UnitTestItemStatus.Failed
  return node.children.flatMap { suiteChanges(it, statuses) } + UnitTestEvent.NodeChanged(node.state.id, status, null)
}

/** Whether the request selects [this] test: by id, file or folder, namespace, or one of its items; all when none is set. */
private fun TestModel.matches(request: UnitTestLaunchRequest, solutionDir: File): Boolean {
  fun inPath(path: String) = path.isNotEmpty() && File(path).let { if (it.isAbsolute) it else File(solutionDir, path) }.path.let { full ->
    file.path == full || file.path.startsWith(full.trimEnd('/') + "/") || project.file.path == full
  }
  fun inNamespace(ns: String) = ns.isNotEmpty() && (namespace == ns || namespace.startsWith("$ns."))
  val filters = listOf(request.testId, request.path, request.namespace).any { it.isNotEmpty() } || request.items.isNotEmpty()
  return !filters ||
         request.testId.isNotEmpty() && (fullName == request.testId || fullName.startsWith(request.testId + ".")) ||
         inPath(request.path) || inNamespace(request.namespace) ||
         request.items.any { inPath(it.path) || inNamespace(it.namespace) }
}
