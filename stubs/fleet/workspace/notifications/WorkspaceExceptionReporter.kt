// Stand-in for the host IDE's API: the workspace's exception reporter.
package fleet.workspace.notifications

import fleet.util.ExceptionEvent
import fleet.util.logging.logger
import java.util.Collections

/** Logs each reported event and keeps it in [events]. */
class WorkspaceExceptionReporter {
  val events: MutableList<ExceptionEvent> = Collections.synchronizedList(mutableListOf())

  fun report(event: ExceptionEvent) {
    events += event
    logger<WorkspaceExceptionReporter>().error {
      "${event.source}: ${event.throwable.message ?: event.throwable.className}: ${event.details}"
    }
  }
}
