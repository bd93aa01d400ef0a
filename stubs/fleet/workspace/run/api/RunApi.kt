// Stand-in for the host IDE's API: run task launchers, preprocessors and started processes.
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.LegacyEntity
import fleet.api.FileAddress
import fleet.api.exec.ExecApiProcess
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import fleet.rpc.core.Blob
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/** Runs the tasks of [type]. */
interface RunTaskLauncher : LegacyEntity {
  var type: TaskType

  suspend fun launch(runTask: RunTask): RunOutput
}

/** Rewrites tasks of [type] before they run; lower [order] first. */
interface RunTaskPreprocessor : LegacyEntity {
  var type: TaskType
  var order: Int?

  suspend fun preprocess(runTask: RunTask): RunTask
}

class RunOutput(val runNodeEntity: RunNodeEntity, val execApiProcess: ExecApiProcess)

/**
 * Starts [path] with [args] in [workingDir] as an OS process under a new run panel, RUNNING until the
 * process ends, then SUCCEED or FAILED by its exit code. A process that cannot start gives a FAILED
 * panel and the error on stderr. [setActiveOnStart] is a hint for the host's UI.
 */
suspend fun runProcess(
  title: String,
  path: String,
  args: List<String>,
  workingDir: FileAddress,
  environment: Map<String, String>,
  setActiveOnStart: Boolean = false,
  scope: CoroutineScope,
): RunOutput {
  val node = change {
    newShared(RunNodeEntity::class) {
      this.title = title
      status = RunNodeStatus.RUNNING
    }
  }
  val stdout = Channel<Blob>(Channel.UNLIMITED)
  val stderr = Channel<Blob>(Channel.UNLIMITED)
  val process = try {
    ProcessBuilder(listOf(path) + args).directory(File(workingDir.path.value))
      .apply { environment().putAll(environment) }
      .start()
  }
  catch (e: IOException) {
    stderr.trySend(Blob((e.message ?: e.toString()).encodeToByteArray()))
    stdout.close()
    stderr.close()
    change { node.status = RunNodeStatus.FAILED }
    return RunOutput(node, ExecApiProcess(stdout, stderr, exitCode = CompletableDeferred(-1)))
  }
  val readers = listOf(process.inputStream to stdout, process.errorStream to stderr).map { (input, channel) ->
    scope.launch(Dispatchers.IO) { input.pump(channel) }
  }
  val exitCode = scope.async(Dispatchers.IO) {
    // The output is read to its end before destroy, which closes the process's streams.
    val code = try {
      runInterruptible { process.waitFor() }.also { readers.joinAll() }
    }
    finally {
      process.destroy()
    }
    change { node.status = if (code == 0) RunNodeStatus.SUCCEED else RunNodeStatus.FAILED }
    code
  }
  return RunOutput(node, ExecApiProcess(stdout, stderr, process.pid().toInt(), exitCode))
}

private suspend fun InputStream.pump(channel: Channel<Blob>) {
  try {
    use {
      val buffer = ByteArray(8192)
      while (true) {
        val n = read(buffer)
        if (n < 0) break
        channel.send(Blob(buffer.copyOf(n)))
      }
    }
  }
  catch (_: IOException) {
  }
  finally {
    channel.close()
  }
}
