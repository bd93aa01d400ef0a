// Stand-in for the host IDE's API: problems shown by smart mode.
package fleet.plugins.smartMode.common

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.SharedEntity

data class SmartModeProblemId(val id: String)

enum class SmartModeProblemSeverity { Error, Warning }

data class SmartModeProblemData(val category: String? = null, val title: String? = null)

val emptyProblemData = SmartModeProblemData()

fun SmartModeProblemData.withCategory(category: String) = copy(category = category)

fun SmartModeProblemData.withTitle(title: String) = copy(title = title)

interface SmartModeProblemEntity : SharedEntity {
  var problemId: SmartModeProblemId
  var root: SharedProjectRootEntity
  var severity: SmartModeProblemSeverity
  var data: SmartModeProblemData
}

/** One entity per id and root; a later call replaces its severity and data. */
fun ChangeScope.createOrUpdateSmartModeProblemEntity(
  id: SmartModeProblemId,
  root: SharedProjectRootEntity,
  severity: SmartModeProblemSeverity,
  data: SmartModeProblemData,
): SmartModeProblemEntity = new(id to root, SmartModeProblemEntity::class) {
  problemId = id
  this.root = root
  this.severity = severity
  this.data = data
}
