/*
 * Builds a suspend callback tied to one project root that, given a toolchain description, sets it
 * as that root's active MSBuild.
 */
package fleet.plugins.dotnet.workspace.projectConfiguration

import fleet.common.fs.SharedProjectRootEntity
import fleet.plugins.dotnet.common.features.projectModel.setActiveMsBuild
import fleet.toolchain.protocol.ToolchainDescription

import kotlinx.coroutines.CoroutineScope

internal fun applyActiveTool(
  projectRootEntity: SharedProjectRootEntity,
): suspend CoroutineScope.(ToolchainDescription) -> Unit = {
  setActiveMsBuild(projectRootEntity, it)
}
