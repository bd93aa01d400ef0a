package fleet.plugins.dotnet.workspace.projectConfiguration

import fleet.plugins.dotnet.common.features.projectModel.withMsBuildVersion
import fleet.plugins.dotnet.workspace.services.DotnetCli
import fleet.plugins.dotnet.workspace.services.MsBuildDescriptor
import fleet.toolchain.protocol.ToolchainDescription

/**
 * The MSBuild version goes into the description's properties.
 */
private fun MsBuildDescriptor.toDescription(): ToolchainDescription {
    return ToolchainDescription(
        path = path,
        name = name,
        properties = ToolchainDescription.emptyProperties.withMsBuildVersion(version)
    )
}

/**
 * The name is always "dotnet", and no version property is set.
 */
private fun DotnetCli.toDescription(): ToolchainDescription {
    return ToolchainDescription(
        path = path,
        name = "dotnet",
    )
}
