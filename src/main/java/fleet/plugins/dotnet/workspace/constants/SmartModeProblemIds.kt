/*
 * Declares three smart-mode problem ids, one each for a failed download, install or start of the
 * .NET backend.
 */
package fleet.plugins.dotnet.workspace.constants

import fleet.plugins.smartMode.common.SmartModeProblemId

val DotnetBackendDownloadFailed: SmartModeProblemId = SmartModeProblemId("dotnet-backend-download-failed-notification")

val DotnetBackendInstallFailed: SmartModeProblemId = SmartModeProblemId("dotnet-backend-install-failed-notification")

val DotnetBackendStartFailed: SmartModeProblemId = SmartModeProblemId("dotnet-backend-start-failed-notification")
