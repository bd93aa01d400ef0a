// Stand-in for the host IDE: its start. It does the host's part and no more: starts the host stand-in with
// smart mode on, loads the plug-in, opens a folder as project roots for the configurators, lets the workers
// run, runs run-task files as the host runs a task, and prints what a user of the host would see.
package fleet.host

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.byEntityType
import fleet.api.FileAddress
import fleet.api.FsPath
import fleet.api.HostId
import fleet.api.ProjectRootId
import fleet.common.WorkspaceEntity
import fleet.common.currentWorkspaceOrDie
import fleet.common.document.DocumentEntity
import fleet.common.fs.ProjectRootTag
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.settings.hostSettings
import fleet.common.topology.InProcessPrograms
import fleet.common.topology.newLocalHost
import fleet.host.backend.runLanguageBackend
import fleet.kernel.change
import fleet.kernel.launchOnEachEntity
import fleet.kernel.transact
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.plugins.dotnet.workspace.DotnetBackendExecutable
import fleet.plugins.dotnet.workspace.DotnetWorkspacePlugin
import fleet.plugins.smartMode.workspace.ProjectConfiguratorEntity
import fleet.protocol.run.CommandLineTask
import fleet.protocol.run.RunTask
import fleet.util.UID
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.RunTaskPreprocessor
import fleet.workspace.run.api.runProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Paths
import kotlin.system.exitProcess

val localHostId = HostId("local")

fun File.address() = FileAddress(localHostId, FsPath(absoluteFile.normalize().path))

/** The host stand-in with the plug-in loaded; everything it starts lives in [scope]'s children. */
class HostSession(scope: CoroutineScope, smartMode: Boolean = true) {
  val pluginScope = PluginScope(DotnetWorkspacePlugin, CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job])))

  init {
    InProcessPrograms.programs[DotnetBackendExecutable] = { processId, args -> runLanguageBackend(processId, args) }
    transact {
      newLocalHost(localHostId)
      new(WorkspaceEntity::class) {
        smartModeEnabled = smartMode
        workspaceHostId = localHostId
      }
    }
    val plugin = DotnetWorkspacePlugin()
    val contributions = transact { ContributionScope(this, pluginScope).also { with(plugin) { it.load(pluginScope) } } }
    contributions.workers.forEach { worker -> pluginScope.launch { worker.start() } }
    contributions.postInstallHooks.forEach { hook -> pluginScope.launch { hook() } }
    // Each configurator serves the roots tagged with its label.
    pluginScope.launch {
      launchOnEachEntity(ProjectConfiguratorEntity::class) { configurator ->
        launchOnEachEntity(SharedProjectRootEntity) { root ->
          if (root.tag.label == configurator.getLabel()) configurator.serveProjectRoot(root)
        }
      }
    }
  }

  /** Opens [folder]: each configurator's project files in it give the project roots it discovers. */
  suspend fun open(folder: File) {
    val workspaceRoot = change { new(SharedWorkspaceRootEntity::class) }
    for (configurator in byEntityType(ProjectConfiguratorEntity::class)) {
      val matchers = configurator.getProjectFilePatterns().flatMap { it.globs.toList() }.map { FileSystems.getDefault().getPathMatcher("glob:$it") }
      val matches = folder.walkTopDown().filter { file -> file.isFile && matchers.any { it.matches(Paths.get(file.name)) } }.map { it.address() }.toSet()
      val directories = configurator.discoverProjectDirectories(matches, workspaceRoot)
      change {
        for (directory in directories) {
          new(SharedProjectRootEntity::class) {
            id = ProjectRootId(UID.random().id)
            fileAddress = directory
            tag = ProjectRootTag(configurator.getLabel())
            active = true
          }
        }
      }
    }
  }

  /** Opens [file] in an editor. */
  suspend fun openDocument(file: File) = change {
    new(DocumentEntity::class) {
      uid = UID.random()
      fileAddress = file.address()
    }
  }

  /** Runs [task] as the host does: its preprocessors, its dependencies one by one, then its launcher. */
  suspend fun run(task: RunTask, print: suspend (RunOutput) -> Unit): RunOutput {
    val prepared = byEntityType(RunTaskPreprocessor::class).filter { it.type == task.type }.sortedBy { it.order ?: 0 }
      .fold(task) { current, preprocessor -> preprocessor.preprocess(current) }
    for (dependency in prepared.dependencies) {
      print(run(dependency, print))
    }
    val launcher = byEntityType(RunTaskLauncher::class).firstOrNull { it.type == prepared.type }
    return when {
      launcher != null -> launcher.launch(prepared)
      prepared.type == CommandLineTask.TYPE -> {
        val command = Json.decodeFromJsonElement<CommandLineTask>(prepared.task)
        runProcess(prepared.title, command.commandLine, command.args, prepared.workingDir, prepared.environment, scope = pluginScope)
      }
      else -> error("No launcher for run tasks of type ${prepared.type}")
    }
  }
}

/** Prints a run's output as it comes, then the end of its panel. */
suspend fun printOutput(output: RunOutput) = coroutineScope {
  val title = output.runNodeEntity.title
  launch { for (blob in output.execApiProcess.stderr) blob.show("[$title] stderr: ") }
  for (blob in output.execApiProcess.stdout) blob.show("[$title] ")
}

private fun fleet.rpc.core.Blob.show(prefix: String) {
  bytes.decodeToString().lines().filter { it.isNotBlank() }.forEach { println(prefix + it) }
}

/**
 * `<folder> [settings.json] [task.json ...] [file-to-open ...]`: a `.json` file with a `task` member is a run
 * task, another `.json` file holds settings by key, any other file is opened in an editor.
 */
fun main(args: Array<String>) {
  require(args.isNotEmpty()) { "usage: <folder> [settings.json] [run-task.json ...] [file-to-open ...]" }
  val folder = File(args[0]).absoluteFile
  val files = args.drop(1).map { File(it).absoluteFile }
  val (jsonFiles, documents) = files.partition { it.extension == "json" }
  val (tasks, settings) = jsonFiles.map { it to Json.parseToJsonElement(it.readText()).jsonObject }.partition { "task" in it.second }
  settings.forEach { (_, values) -> hostSettings.putAll(values) }
  runBlocking {
    val screen = launch { Screen().follow() }
    val session = HostSession(this)
    session.open(folder)
    documents.forEach { session.openDocument(it) }
    settle()
    for ((file, json) in tasks) {
      println("== Run task ${file.name}")
      val task = Json.decodeFromJsonElement<RunTask>(json.withFolder(folder))
      printOutput(session.run(task, ::printOutput))
      settle()
    }
    // Closing the host ends smart mode, which stops the backends.
    change { currentWorkspaceOrDie().smartModeEnabled = false }
    settle()
    screen.cancelAndJoin()
    session.pluginScope.coroutineContext[Job]?.cancelAndJoin()
  }
  exitProcess(0)
}

/** Waits until nothing has changed for a second, at most half a minute. */
suspend fun settle() {
  var last = -1L
  repeat(30) {
    val now = Db.version.value
    if (now == last) return
    last = now
    delay(1000)
  }
}

/** A run task file names its working directory relative to the opened folder. */
private fun JsonObject.withFolder(folder: File): JsonObject {
  val dir = (this["workingDir"] as? kotlinx.serialization.json.JsonPrimitive)?.content ?: return this
  val address = Json.encodeToJsonElement(FileAddress.serializer(), File(folder, dir).address())
  return JsonObject(this + ("workingDir" to address))
}
