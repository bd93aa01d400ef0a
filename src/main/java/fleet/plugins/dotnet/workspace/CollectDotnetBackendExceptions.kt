/*
 * Logs each exception the .NET backend controller's subscription emits, then reports it to the
 * workspace; the call suspends while that flow keeps emitting.
 */
package fleet.plugins.dotnet.workspace

import fleet.plugins.dotnet.common.services.DotnetBackendControllerService
import fleet.util.ExceptionEvent
import fleet.util.ThrowableHolder
import fleet.workspace.notifications.WorkspaceExceptionReporter

internal suspend fun collectDotnetBackendExceptions(dotnetBackendControllerService: DotnetBackendControllerService, workspaceExceptionReporter: WorkspaceExceptionReporter) {
  dotnetBackendControllerService.subscribeToDotnetBackendException().collect {
    DotnetBackendExceptionProvider.logger.error(it)
    // Wraps the exception with a fixed label, source and "Dotnet Backend" tag.
    workspaceExceptionReporter.report(ExceptionEvent(ThrowableHolder("Dotnet Backend Exception", "DotnetBackendExceptionProvider", null, null, emptyList()), it, "Dotnet Backend"))
  }
}
