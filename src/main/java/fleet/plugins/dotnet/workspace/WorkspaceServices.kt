package fleet.plugins.dotnet.workspace

// Services the plug-in registers with the workspace under its "DotnetWorkspace" context.

internal class DotnetProjectService2

internal class DotnetProjectRunProvider

internal class DotnetProjectRunsDetectors

internal class DotnetTaskRunner

internal class DotnetTaskRunnerHelper

internal class DotnetProjectRunConfigMethods

internal class DotnetProjectIsCurrentFrameworkSdkInstalledService
