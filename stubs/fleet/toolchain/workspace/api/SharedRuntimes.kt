// Stand-in for the host IDE's API: the toolchains a provider found for a project root.
package fleet.toolchain.workspace.api

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.SharedEntity
import fleet.toolchain.common.api.ToolchainProviderId
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.ToolchainKind

interface SharedRuntimeEntity : SharedEntity {
  var root: SharedProjectRootEntity
  var providerId: ToolchainProviderId
  var kind: ToolchainKind
  var tools: List<ToolchainDescription>
}

/** One entity per root, provider and kind; a later call replaces its tools. */
fun ChangeScope.createOrUpdateSharedRuntimeEntity(
  projectRootEntity: SharedProjectRootEntity,
  fetchedTools: List<ToolchainDescription>,
  toolchainProviderId: ToolchainProviderId,
  kind: ToolchainKind,
): SharedRuntimeEntity = new(Triple(projectRootEntity, toolchainProviderId, kind), SharedRuntimeEntity::class) {
  root = projectRootEntity
  providerId = toolchainProviderId
  this.kind = kind
  tools = fetchedTools
}
