// Stand-in for the host IDE: what its windows would show a user, printed as lines whenever they appear.
package fleet.host

import com.jetbrains.rhizomedb.byEntityType
import fleet.api.name
import fleet.common.debug.DebugSessionEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.DebugSupportEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.test.TestNodeEntity
import fleet.common.run.api.test.TestTreeEntity
import fleet.common.topology.Fsdaemon
import fleet.common.topology.ServiceProviderEntity
import fleet.kernel.queryAsFlow
import fleet.plugins.dotnet.common.api.UnitySolutionMarkerEntity
import fleet.plugins.dotnet.common.entities.ActiveSolutionFileEntity
import fleet.plugins.dotnet.common.entities.DotnetBackendEntity
import fleet.plugins.dotnet.common.entities.DotnetProjectPropertiesEntity
import fleet.plugins.dotnet.common.entities.InstalledDotnetBackendEntity
import fleet.plugins.dotnet.common.entities.LaunchDotnetBackendProgressEntity
import fleet.plugins.dotnet.common.entities.SolutionFileEntity
import fleet.plugins.dotnet.common.entities.SolutionParametersEntity
import fleet.plugins.dotnet.common.features.projectModel.getActiveDotnetCli
import fleet.plugins.dotnet.common.features.projectModel.getActiveMsBuild
import fleet.plugins.smartMode.common.SmartModeProblemEntity
import fleet.plugins.smartMode.workspace.BackendControllerEntity
import fleet.plugins.smartMode.workspace.ProjectConfiguratorEntity
import fleet.toolchain.workspace.api.SharedRuntimeEntity
import fleet.workspace.notifications.WorkspaceExceptionReporter
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.RunTaskPreprocessor
import fleet.workspace.topology.workspaceServiceRegistrations

/** Everything a user would see now, one line a thing. */
fun screenLines(): List<String> = buildList {
  byEntityType(ProjectConfiguratorEntity::class).forEach {
    add("Configurator ${it.getId().id}: label ${it.getLabel()}, patterns ${it.getProjectFilePatterns().flatMap { p -> p.globs.toList() }}")
  }
  byEntityType(BackendControllerEntity::class).forEach { add("Backend controller for ${it.label}") }
  byEntityType(RunTaskLauncher::class).forEach { add("Run task launcher: ${it.type.id}") }
  byEntityType(RunTaskPreprocessor::class).forEach { add("Run task preprocessor: ${it.type.id}") }
  byEntityType(DebugSupportEntity::class).forEach { add("Debuggable run tasks: ${it.type.id}") }
  workspaceServiceRegistrations.toList().forEach { add("Workspace services (${it.rpcContextName}): ${it.services.map { s -> s.first.simpleName }}") }
  Fsdaemon.each().forEach { daemon -> daemon.cleanup.registered.toList().forEach { (policy, path) -> add("Cleanup of $path when unused for ${policy.unusedFor}") } }
  SharedProjectRootEntity.each().forEach { root ->
    add("Project root ${root.fileAddress.path} (${root.tag.label})")
    getActiveDotnetCli(root)?.let { add("Active .NET CLI of ${root.fileAddress.name}: ${it.fileAddress.path}") }
    getActiveMsBuild(root)?.let { add("Active MSBuild of ${root.fileAddress.name}: ${it.fileAddress.path}") }
  }
  byEntityType(SolutionFileEntity::class).forEach { add("Solution file: ${it.fileAddress.path}") }
  byEntityType(ActiveSolutionFileEntity::class).forEach { add("Active solution: ${it.fileAddress.path}") }
  byEntityType(SmartModeProblemEntity::class).forEach { add("Problem (${it.severity}): ${it.data.title} [${it.data.category}] in ${it.root.fileAddress.name}") }
  byEntityType(InstalledDotnetBackendEntity::class).forEach { add("Backend installed on ${it.hostId}") }
  byEntityType(LaunchDotnetBackendProgressEntity::class).forEach { progress -> progress.progresses.forEach { add("Progress: ${it.title} ${it.state}") } }
  byEntityType(DotnetBackendEntity::class).forEach { backend ->
    val container = backend.dotnetBackendServicesContainer
    add("Backend #${container.statisticId} (process ${backend.processId}) for ${container.activeSolutionFileEntity.fileAddress.name}: " +
        "${container.services.size} service provider(s)")
  }
  byEntityType(ServiceProviderEntity::class).forEach { add("Service provider: ${it.presentableName} (process ${it.processId})") }
  byEntityType(SharedRuntimeEntity::class).forEach { runtime ->
    add("Runtimes ${runtime.kind.id} from ${runtime.providerId.id}: ${runtime.tools.map { "${it.name} ${it.path.path}" }}")
  }
  byEntityType(SolutionParametersEntity::class).forEach {
    add("Solution configuration: ${it.configuration}|${it.platform} of ${it.configurations} x ${it.platforms}")
  }
  byEntityType(DotnetProjectPropertiesEntity::class).forEach { add("Project ${it.descriptor.projectFile.name}: frameworks ${it.frameworks.sorted()}, outputs ${it.outputs.map { o -> o.path }}") }
  byEntityType(UnitySolutionMarkerEntity::class).forEach { add("Unity solution") }
  WorkspaceExceptionReporter.reported.toList().forEach { add("Notification: ${it.source}: ${it.details}") }
  byEntityType(RunNodeEntity::class).forEach { add("Run panel '${it.title}': ${it.status}") }
  byEntityType(DebugSessionEntity::class).forEach { add("Debug session ${it.debuggerId} for '${it.runNode.title}' ${it.processInfo}") }
  byEntityType(TestTreeEntity::class).forEach { tree ->
    val nodes = byEntityType(TestNodeEntity::class).filter { it.tree == tree }.groupBy { it.parent }
    fun walk(node: TestNodeEntity, depth: Int) {
      val text = (node.output + node.errorOutput).trim().lines().filter { it.isNotBlank() }
      add("Test tree of '${tree.runNode.title}': ${"  ".repeat(depth)}${node.title} ${node.status}" + if (text.isEmpty()) "" else " | ${text.joinToString(" / ")}")
      nodes[node].orEmpty().forEach { walk(it, depth + 1) }
    }
    walk(tree.root, 0)
  }
}

/** Prints each line of the screen when it shows, and marks it gone when it goes. */
class Screen {
  private var shown = emptySet<String>()

  suspend fun follow() {
    queryAsFlow { screenLines().toSet() }.collect { lines ->
      (shown - lines).forEach { println("(gone) $it") }
      (lines - shown).forEach(::println)
      shown = lines
    }
  }
}
