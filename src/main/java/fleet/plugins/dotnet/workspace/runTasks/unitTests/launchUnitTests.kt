/*
 * Runs a .NET unit test session and mirrors its progress into the test tree and run panel. It
 * builds a launch request from the configuration and gives the service the send side of an
 * unbounded channel. It then drains event batches from the receive side in order. Each event kind
 * maps to one tree modifier or kernel change: initial tree, added and removed nodes, output lines,
 * status updates and session end. Debug-process requests start a debugger through the single
 * dotnet debug service and reply with its process id on the event's own origin channel.
 */
package fleet.plugins.dotnet.workspace.runTasks.unitTests

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.test.TestTreeEntity
import fleet.common.run.api.test.TestingState
import fleet.common.run.api.test.findNodeOrNull
import fleet.common.services.services
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.plugins.dotnet.common.features.run.DotnetUnitTestRunTask
import fleet.plugins.dotnet.workspace.services.DotnetDebugService
import fleet.plugins.dotnet.workspace.services.DotnetUnitTestsService
import fleet.plugins.dotnet.workspace.services.OutputMessageType
import fleet.plugins.dotnet.workspace.services.UnitTestDebuggerProcessInfo
import fleet.plugins.dotnet.workspace.services.UnitTestEvent
import fleet.plugins.dotnet.workspace.services.UnitTestEventsBatch
import fleet.plugins.dotnet.workspace.services.UnitTestItemStatus
import fleet.util.channels.channels
import fleet.workspace.run.api.test.modify
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach

internal suspend fun CoroutineScope.launchUnitTests(
  launcher: DotnetUnitTestRunTaskLauncher,
  service: DotnetUnitTestsService,
  configuration: DotnetUnitTestRunTask,
  debug: Boolean,
  testTree: TestTreeEntity,
  sharedProjectRoot: SharedProjectRootEntity,
  pluginScope: PluginScope,
  panel: RunNodeEntity
) {
  // Unlimited capacity means the service's sends never suspend while this consumer is busy
  // applying tree updates.
  val (sendChannel, receiveChannel) = channels<UnitTestEventsBatch>(Channel.UNLIMITED)
  receiveChannel.useReceive {
    val request = launcher.toLaunchRequest(configuration, debug)
    service.launch(request, sendChannel)

    // consumeEach returns only after the service closes the channel, so this function stays
    // suspended for the whole session; events within a batch are applied in their listed order.
    receiveChannel.consumeEach { batch ->
      for (event in batch.events) {
        when (event) {
          is UnitTestEvent.TestTreeInitial ->
            modify(testTree.root, TestInitialModifier(event, launcher))
          is UnitTestEvent.NodeAdded ->
            findNodeOrNull(testTree, event.parentId.testId)?.let { node -> modify(node, NodeAddedModifier(launcher, event)) }
          is UnitTestEvent.NodeRemoved ->
            change(TestRemovalChange(testTree, event))
          is UnitTestEvent.NodeOutput -> {
            val testId = event.id.testId
            findNodeOrNull(testTree, testId)?.let { with(launcher) { it.writeOutput(event.messageType, event.message) } }
          }
          is UnitTestEvent.NodeChanged ->
            if (event.itemStatus != UnitTestItemStatus.None) {
              // A negative id addresses the whole run, so id -1, for example, updates the tree
              // root; an unknown non-negative id yields null and the event is dropped.
              val test = if (event.id < 0) testTree.root else findNodeOrNull(testTree, event.id.testId)
              test?.let {
                modify(it, NodeStatusModifier(launcher, event))
                // Status is read after the modifier has run, so a node that has just passed or
                // failed gets its title written as an Info line.
                when (it.status) {
                  TestingState.SUCCEED, TestingState.FAILED ->
                    with(launcher) { it.writeOutput(OutputMessageType.Info, it.title + '\r') }
                  else -> {}
                }
              }
            }
            else {
              println("not found ${event.id}")
            }
          is UnitTestEvent.SessionFinished ->
            change(SessionStatusChange(panel, launcher, event))
          is UnitTestEvent.UnitTestDebugProcessRequest -> {
            // the origin channel is closed whether or not the debugger started and the pid could be sent
            try {
              // singleOrNull yields null when no service or several services are registered, and
              // both cases end in error.
              val debugService = services(DotnetDebugService::class, sharedProjectRoot).singleOrNull()
                                 ?: error("Expected debug service for dotnet")
              val process = launcher.startDotnetDebugger(debugService, sharedProjectRoot, event, pluginScope)
              val pid = process.execApiProcess.pid ?: error("Unit test debugger not run")
              event.origin.send(UnitTestDebuggerProcessInfo(pid))
            }
            finally {
              event.origin.close()
            }
          }
        }
      }
    }
  }
}
