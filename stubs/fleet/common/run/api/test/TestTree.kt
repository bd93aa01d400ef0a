// Stand-in for the host IDE's API: test trees shown in run panels.
package fleet.common.run.api.test

import com.jetbrains.rhizomedb.byEntityType
import fleet.common.run.api.RunNodeEntity
import fleet.kernel.SharedEntity
import fleet.protocol.run.RunTask

enum class TestNodeType { TEST_SUITE, TEST_CASE }

enum class TestingState { NOT_STARTED, RUNNING, STOPPED, SKIPPED, SUCCEED, FAILED }

data class LocalTestId(val id: String) {
  override fun toString(): String = id
}

/** The tests of one run of [runTask], shown in [runNode]. */
interface TestTreeEntity : SharedEntity {
  var root: TestNodeEntity
  var runNode: RunNodeEntity
  var runTask: RunTask
}

/** A node of [tree]; [parent] is null for the root. [output] and [errorOutput] are its stdout and stderr text. */
interface TestNodeEntity : SharedEntity {
  var tree: TestTreeEntity
  var parent: TestNodeEntity?
  var id: LocalTestId
  var type: TestNodeType
  var title: String
  var status: TestingState
  var visible: Boolean
  var output: String
  var errorOutput: String
  var metadata: List<Any>
}

fun findNodeOrNull(tree: TestTreeEntity, id: LocalTestId): TestNodeEntity? =
  byEntityType(TestNodeEntity::class).firstOrNull { it.id == id && it.tree == tree }
