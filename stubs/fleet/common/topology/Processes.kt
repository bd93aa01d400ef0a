// Stand-in for the host IDE's API: starting a long-running process of a host, such as a language backend.
package fleet.common.topology

import fleet.api.FsPath
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** A started process: its id, and the job that runs it until it ends; [join] lets it run. */
class HostProcess(val processId: Int, private val job: Job) {
  suspend fun join() = job.join()

  fun stop() = job.cancel()
}

/** Programs this stand-in runs inside the process instead of the executable of that file name. */
object InProcessPrograms {
  val programs = ConcurrentHashMap<String, suspend CoroutineScope.(processId: Int, args: List<String>) -> Unit>()
}

private val inProcessIds = AtomicInteger(1_000_000)

/** Starts [executable] on this host in [scope]; the process waits for [HostProcess.join] to run. */
fun Host.startProcess(scope: CoroutineScope, executable: FsPath, args: List<String>, environment: Map<String, String>): HostProcess {
  val program = InProcessPrograms.programs[File(executable.value).name]
  if (program != null) {
    val processId = inProcessIds.incrementAndGet()
    return HostProcess(processId, scope.launch(start = CoroutineStart.LAZY) { program(processId, args) })
  }
  val process = ProcessBuilder(listOf(executable.value) + args).also { it.environment().putAll(environment) }.inheritIO().start()
  val job = scope.launch(Dispatchers.IO, start = CoroutineStart.LAZY) {
    try {
      runInterruptible { process.waitFor() }
    }
    finally {
      process.destroy()
    }
  }
  return HostProcess(process.pid().toInt(), job)
}
