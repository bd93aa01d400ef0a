/*
 * Returns a converter that turns MSBuild settings into toolchain descriptions through the file
 * service; entries that convert to null are dropped.
 */
package fleet.plugins.dotnet.workspace.projectConfiguration

import fleet.common.FsService
import fleet.plugins.dotnet.common.features.projectModel.toRuntimeDescription
import fleet.plugins.dotnet.common.features.settings.MsBuild
import fleet.toolchain.protocol.ToolchainDescription

internal fun msBuildDescriptions(
  fsService: FsService
): (List<MsBuild>) -> List<ToolchainDescription> = { msBuilds ->
  msBuilds.mapNotNull { msBuild -> msBuild.toRuntimeDescription(fsService)}
}
