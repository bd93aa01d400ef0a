// Stand-in for the host IDE's API: building and changing test trees.
package fleet.workspace.run.api.test

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.test.LocalTestId
import fleet.common.run.api.test.TestNodeEntity
import fleet.common.run.api.test.TestNodeType
import fleet.common.run.api.test.TestTreeEntity
import fleet.common.run.api.test.TestingState
import fleet.kernel.change
import fleet.protocol.run.RunTask

/** Changes one test node inside a change. */
class TestNodeModifier(val node: TestNodeEntity, private val change: ChangeScope) {
  var title: String by node::title
  var status: TestingState by node::status
  var visible: Boolean by node::visible

  fun addChild(id: LocalTestId, tabType: TestNodeType, resolver: (TestNodeModifier) -> Unit) {
    resolver(TestNodeModifier(change.newTestNode(node.tree, node, id, tabType), change))
  }
}

fun TestNodeModifier.addMetadata(metadata: Any) {
  node.metadata += metadata
}

private fun ChangeScope.newTestNode(tree: TestTreeEntity, parent: TestNodeEntity?, id: LocalTestId, type: TestNodeType) =
  new(TestNodeEntity::class) {
    this.tree = tree
    this.parent = parent
    this.id = id
    this.type = type
    title = ""
    status = TestingState.NOT_STARTED
    visible = true
    output = ""
    errorOutput = ""
    metadata = emptyList()
  }

/** A tree for [runTask] shown in [runNode]; its root has the id "-1" and is set up by [init]. */
fun ChangeScope.createTestTree(type: TestNodeType, runNode: RunNodeEntity, runTask: RunTask, init: (TestNodeModifier) -> Unit): TestTreeEntity {
  val tree = new(TestTreeEntity::class) {
    this.runNode = runNode
    this.runTask = runTask
  }
  tree.root = newTestNode(tree, null, LocalTestId("-1"), type)
  init(TestNodeModifier(tree.root, this))
  return tree
}

suspend fun modify(node: TestNodeEntity, update: (TestNodeModifier) -> Unit) {
  change { update(TestNodeModifier(node, this)) }
}

suspend fun TestNodeEntity.appendStdout(text: String) {
  change { output += text }
}

suspend fun TestNodeEntity.appendStderr(text: String) {
  change { errorOutput += text }
}
