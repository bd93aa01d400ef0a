/*
 * Wraps a create-or-update of the shared runtime entity for a project root in a ChangeScope
 * lambda, so the caller decides when and inside which change this database write runs.
 */
package fleet.plugins.dotnet.workspace.projectConfiguration

import com.jetbrains.rhizomedb.ChangeScope

import fleet.common.fs.SharedProjectRootEntity
import fleet.toolchain.common.api.ToolchainProviderId
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.ToolchainKind
import fleet.toolchain.workspace.api.createOrUpdateSharedRuntimeEntity

internal fun createSharedRuntimeChange(
  projectRootEntity: SharedProjectRootEntity,
  descriptions: List<ToolchainDescription>,
  runtimeProviderId: ToolchainProviderId,
  kind: ToolchainKind
): ChangeScope.() -> Unit = {
  createOrUpdateSharedRuntimeEntity(projectRootEntity, descriptions, runtimeProviderId, kind)
}
