// Stand-in for the host IDE's API: the workspace's exception reporter.
package fleet.workspace.notifications

import fleet.util.ExceptionEvent
import fleet.util.logging.logger
import java.util.Collections

/** Logs each reported event and keeps it in [events]. */
class WorkspaceExceptionReporter {
  fun report(event: ExceptionEvent) {
    reported += event
    logger<WorkspaceExceptionReporter>().error {
      "${event.source}: ${event.throwable.message ?: event.throwable.className}: ${event.details}"
    }
  }

  companion object {
    /** What the workspace shows as notifications, from every reporter. */
    val reported: MutableList<ExceptionEvent> = Collections.synchronizedList(mutableListOf())
  }
}
