/*
 * Tests how the unit-test launcher turns a DotnetUnitTestsService's event batches into a run panel
 * and a test tree. backend is served for a new root through serveFake. session sets the backend's
 * script to the given batches plus a final SessionFinished batch, launches a DotnetUnitTestRunTask
 * through the registered launcher, and waits until the panel leaves RUNNING. script is shared
 * mutable state, so each session call overwrites it before launching.
 */
package fleet.plugins.dotnet.workspace

import com.jetbrains.rhizomedb.byEntityType
import fleet.common.run.api.RunNodeEntity
import fleet.host.HostSession
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.test.TestNodeEntity
import fleet.common.run.api.test.TestNodeType
import fleet.common.run.api.test.TestingState
import fleet.plugins.dotnet.common.features.run.DotnetUnitTestRunTask
import fleet.plugins.dotnet.workspace.services.DotnetUnitTestsService
import fleet.plugins.dotnet.workspace.services.OutputMessageType
import fleet.plugins.dotnet.workspace.services.RunUnitTestsStatus
import fleet.plugins.dotnet.workspace.services.UnitTestEvent.*
import fleet.plugins.dotnet.workspace.services.UnitTestEvent
import fleet.plugins.dotnet.workspace.services.UnitTestEventsBatch
import fleet.plugins.dotnet.workspace.services.UnitTestItemStatus
import fleet.plugins.dotnet.workspace.services.UnitTestLaunchRequest
import fleet.plugins.dotnet.workspace.services.UnitTestNodeDto
import fleet.plugins.dotnet.workspace.services.UnitTestStateDto
import kotlinx.coroutines.channels.SendChannel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class UnitTestSessionTest {
  private val folder = tempFolder()

  /** A unit-test backend that answers each launch with [script]'s batches, then ends. */
  private val backend = object : DotnetUnitTestsService {
    // The script is read at each launch, so it must be set before the launcher calls launch.
    var script: List<List<UnitTestEvent>> = emptyList()
    override suspend fun launch(request: UnitTestLaunchRequest, output: SendChannel<UnitTestEventsBatch>) {
      script.forEach { output.send(UnitTestEventsBatch(it)) }
      // Closing the channel after the last batch ends the stream the launcher reads.
      output.close()
    }
  }

  private fun withTests(body: suspend HostSession.() -> Unit) = withHost {
    serveFake(newRoot(folder), DotnetUnitTestsService::class, backend)
    body()
  }

  /** Runs [task] to the end of [batches], then a SessionFinished with [end]. */
  private suspend fun session(task: DotnetUnitTestRunTask, title: String = "Tests", end: RunUnitTestsStatus = RunUnitTestsStatus.Succeed, vararg batches: List<UnitTestEvent>): RunNodeEntity {
    // SessionFinished always comes last, so each session ends with the given status.
    backend.script = batches.toList() + listOf(listOf(SessionFinished(end, "")))
    val panel = launcherOf(DotnetUnitTestRunTask.TYPE).launch(runTaskOf(title, DotnetUnitTestRunTask.TYPE, folder, task)).runNodeEntity
    eventually { panel.takeIf { it.status != RunNodeStatus.RUNNING } }
    return panel
  }

  /**
   * Each node starts Pending, with its id as the state id and an empty message by default.
   */
  private fun node(id: Int, title: String, vararg children: UnitTestNodeDto, message: String = "") =
    UnitTestNodeDto(title, UnitTestStateDto(id, UnitTestItemStatus.Pending, message), null, children.toList())

  @Test
  fun `session title is the test id's last segment, else the path's file name, else X of Test 'X', else the task title`() = withTests {
    suspend fun title(task: DotnetUnitTestRunTask, title: String = "Tests") = session(task, title).title
    // Order of precedence: the last dot segment of testId wins over the path, so Ns.Class.Method
    // gives Method.
    assertEquals("Method", title(DotnetUnitTestRunTask(testId = "Ns.Class.Method", path = "a/B.cs")))
    // Backslash separators still yield the file name.
    assertEquals("FooTests.cs", title(DotnetUnitTestRunTask(path = "src\\Tests\\FooTests.cs")))
    // A path ending in a separator has no file name, so X is taken from the Test 'X' title.
    assertEquals("Foo", title(DotnetUnitTestRunTask(path = "src/Tests/"), "Test 'Foo'"))
    assertEquals("All tests", title(DotnetUnitTestRunTask(), "All tests"))
  }

  @Test
  fun `events build, grow, prune and mark the tree, and the session's end sets the panel`() = withTests {
    val panel = session(
      DotnetUnitTestRunTask(), end = RunUnitTestsStatus.Error, batches = arrayOf(
        listOf(TestTreeInitial(node(0, "Session", node(1, "Suite", node(2, "A", message = "boom"), node(3, "B")))),
               NodeAdded(1, node(4, "C")), NodeAdded(99, node(5, "Orphan")), NodeRemoved(3)),
        listOf(NodeChanged(2, UnitTestItemStatus.Success, null), NodeChanged(2, UnitTestItemStatus.None, null),
               NodeChanged(-7, UnitTestItemStatus.Failed, null),
               NodeOutput(4, OutputMessageType.Info, "out;"), NodeOutput(4, OutputMessageType.Error, "err;")),
      ))
    assertEquals(RunNodeStatus.FAILED, panel.status)
    val nodes = byEntityType(TestNodeEntity::class).filter { it.tree.runNode == panel }.associateBy { it.id.id }
    // Nodes keep their DTO ids as strings, but the tree's root is stored as -1; the removed 3 and
    // the orphan 5 are absent.
    assertEquals(setOf("-1", "1", "2", "4"), nodes.keys)
    val root = nodes.getValue("-1")
    // After the Error end, both the panel and the hidden root node are FAILED.
    assertEquals(listOf("Session", false, TestingState.FAILED), listOf(root.title, root.visible, root.status))
    assertEquals(listOf(root, TestNodeType.TEST_SUITE), listOf(nodes.getValue("1").parent, nodes.getValue("1").type))
    val a = nodes.getValue("2")
    // A non-empty message is added to the title in parentheses and written to the output with a
    // trailing \r; the later change to None does not undo Success.
    assertEquals(listOf("A (boom)", TestNodeType.TEST_CASE, TestingState.SUCCEED, "A (boom)\r"), listOf(a.title, a.type, a.status, a.output))
    // C hangs under Suite (id 1); Info text goes to output and Error text to errorOutput.
    assertEquals(listOf(nodes["1"], "out;", "err;"), listOf(nodes.getValue("4").parent, nodes.getValue("4").output, nodes.getValue("4").errorOutput))
    // A Stopped end gives a STOPPED panel.
    assertEquals(RunNodeStatus.STOPPED, session(DotnetUnitTestRunTask(), end = RunUnitTestsStatus.Stopped).status)
  }
}
