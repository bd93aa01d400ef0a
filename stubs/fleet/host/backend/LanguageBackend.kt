// Stand-in for the .NET language backend (a .NET server that can't be had here): started in process by the
// host stand-in when the plug-in launches the backend, it registers its provider and services for the root
// and answers from the solution's files.
package fleet.host.backend

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Ident
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.impl.setAttribute
import fleet.api.FileAddress
import fleet.api.FsPath
import fleet.api.ProjectRootId
import fleet.api.ProjectRootStatus
import fleet.common.document.DocumentEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.topology.ServiceEntity
import fleet.common.topology.ServiceProviderEntity
import fleet.common.topology.newService
import fleet.kernel.Kernel
import fleet.kernel.change
import fleet.kernel.queryAsFlow
import fleet.kernel.waitForNotNull
import fleet.plugins.dotnet.common.api.DocumentProject
import fleet.plugins.dotnet.common.api.DocumentState
import fleet.plugins.dotnet.common.api.DocumentStateResult
import fleet.plugins.dotnet.common.api.DotnetBackendControllerApi
import fleet.plugins.dotnet.common.api.DotnetOpenedDocumentStateApi
import fleet.plugins.dotnet.common.api.DotnetProjectApi
import fleet.plugins.dotnet.common.api.DotnetProjectProperties
import fleet.plugins.dotnet.common.api.DotnetRunApi
import fleet.plugins.dotnet.common.api.FleetDotnetProjectDescriptor
import fleet.plugins.dotnet.common.api.ReSharperSettings
import fleet.plugins.dotnet.common.api.ReSharperSettingsApi
import fleet.plugins.dotnet.common.api.UnitySolutionTrackerApi
import fleet.plugins.dotnet.common.services.DotnetBackendControllerService
import fleet.plugins.dotnet.common.services.DotnetOpenedDocumentStateService
import fleet.plugins.dotnet.common.services.DotnetProjectService
import fleet.plugins.dotnet.common.services.DotnetRunService
import fleet.plugins.dotnet.common.services.UnitySolutionTrackerService
import fleet.plugins.dotnet.workspace.services.DotnetCli
import fleet.plugins.dotnet.workspace.services.DotnetDebugService
import fleet.plugins.dotnet.workspace.services.DotnetRuntimeService
import fleet.plugins.dotnet.workspace.services.DotnetUnitTestsService
import fleet.plugins.dotnet.workspace.services.MsBuildDescriptor
import fleet.plugins.dotnet.workspace.services.SolutionConfiguration
import fleet.plugins.dotnet.workspace.services.SolutionConfigurationAndPlatform
import fleet.plugins.dotnet.workspace.services.SolutionConfigurationAndPlatformService
import fleet.plugins.dotnet.workspace.services.SolutionPlatform
import fleet.rpc.remoteApiDescriptor
import fleet.util.UID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.reflect.KClass

/** Runs the backend for the solution file and root id in [args] until cancelled. */
suspend fun CoroutineScope.runLanguageBackend(processId: Int, args: List<String>) {
  val root = waitForNotNull { SharedProjectRootEntity.each().firstOrNull { it.id == ProjectRootId(args[1]) } }
  val backend = LanguageBackend(root, SolutionModel(File(args[0])), this)
  val entities = change {
    val provider = new(ServiceProviderEntity::class) {
      setAttribute("uid", UID.random())
      this.processId = processId
      presentableName = ".NET backend"
    }
    val services = backend.services.map { (type, implementation) ->
      newService(type, type.java.getAnnotation(Ident::class.java).ident, provider, implementation)
    }
    listOf<Entity>(provider) + services + new(SharedProjectRootStatusEntity::class) {
      this.root = root
      status = ProjectRootStatus.READY
      projectRootService = services.first()
    }
  }
  launch { backend.followSettings() }
  backend.solution.projects.filterNot { it.file.isFile }.forEach { backend.report("Project file ${it.file} of ${backend.solution.file.name} not found") }
  try {
    awaitCancellation()
  }
  finally {
    withContext(NonCancellable) { change { entities.filter { it.exists() }.forEach { delete(it) } } }
  }
}

/** The backend's services for one root and solution; what it starts lives in [scope], as long as the backend. */
class LanguageBackend(private val root: SharedProjectRootEntity, val solution: SolutionModel, val scope: CoroutineScope) {
  private val host = root.fileAddress.hostId
  private val userSettings = MutableStateFlow<ReSharperSettings?>(null)
  private val exceptions = MutableSharedFlow<String>(replay = 16)
  private val selected = MutableStateFlow(SolutionConfigurationAndPlatform(
    SolutionConfiguration(solution.configurations.first(), solution.configurations),
    SolutionPlatform(solution.platforms.first(), solution.platforms)))
  private val debugSockets = HashMap<UID, ServerSocket>()

  private fun address(file: File) = FileAddress(host, FsPath(file.path))

  /** Reports one of the backend's own errors to its controller's subscribers. */
  suspend fun report(error: String) = exceptions.emit(error)

  private fun File.asProject() = solution.project(this)

  /** Follows the tools the user chose for the root, through the workspace's settings api. */
  suspend fun followSettings() {
    val api = ReSharperSettingsApi::class.java.name
    val service = waitForNotNull { byEntityType(ServiceEntity::class).firstOrNull { it.api == api } }
    try {
      Kernel.current.resolve(service, remoteApiDescriptor<ReSharperSettingsApi>()).getSettings(root.id).collect { userSettings.value = it }
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Exception) {
      report("Reading the backend settings failed: $e")
    }
  }

  private fun onPath(name: String): List<File> =
    System.getenv("PATH").orEmpty().split(File.pathSeparatorChar).filter { it.isNotEmpty() }
      .map { File(it, name) }.filter { it.canExecute() }.distinct()

  private fun discoverDotnetCli(): List<DotnetCli> = onPath("dotnet").map { DotnetCli(address(it)) }

  /**
   * MSBuild is found here in only two ways. One is an msbuild executable on PATH, which gets an
   * empty version. The other is MSBuild.dll in each SDK folder beside a dotnet on PATH. Those SDK
   * folders are sorted by name as text, so 10.0.100 comes before 8.0.100.
   */
  private fun discoverMsBuilds(): List<MsBuildDescriptor> =
    onPath("msbuild").map { MsBuildDescriptor(address(it), "MSBuild", "") } +
      onPath("dotnet").flatMap { File(it.canonicalFile.parentFile, "sdk").listFiles().orEmpty().sortedBy { sdk -> sdk.name } }
        .map { File(it, "MSBuild.dll") }.filter { it.isFile }
        .map { MsBuildDescriptor(address(it), "MSBuild (.NET SDK ${it.parentFile.name})", it.parentFile.name) }

  private fun activeCli(): DotnetCli? =
    userSettings.value?.dotnetCliPath?.let { DotnetCli(FileAddress(host, it)) } ?: discoverDotnetCli().firstOrNull()

  val runtime = object : DotnetRuntimeService {
    override suspend fun discoverMsBuilds() = this@LanguageBackend.discoverMsBuilds()
    override suspend fun discoverDotnetCli() = this@LanguageBackend.discoverDotnetCli()
    override suspend fun getActiveDotnetCli() = activeCli()
    override suspend fun getActiveMsBuild() =
      userSettings.value?.msBuildPath?.let { MsBuildDescriptor(FileAddress(host, it), "MSBuild", "") } ?: discoverMsBuilds().firstOrNull()
    override suspend fun subscribeChanges(): Flow<Unit> = userSettings.map { }
  }

  val configuration = object : SolutionConfigurationAndPlatformService {
    override suspend fun subscribe(): Flow<SolutionConfigurationAndPlatform> = selected

    override suspend fun setConfigurationAndPlatform(configuration: String, platform: String) {
      val current = selected.value
      selected.value = SolutionConfigurationAndPlatform(current.configuration.copy(active = configuration), current.platform.copy(active = platform))
    }
  }

  val debugger = object : DotnetDebugService {
    // For each debug session id, this stub only binds a loopback socket on a free port, with a
    // backlog of one, and it never accepts a connection. The same id gets the same port until
    // detachWorker removes and closes that socket.
    override suspend fun getWebSocketPortForWorker(debugSessionId: UID): Int = synchronized(debugSockets) {
      debugSockets.getOrPut(debugSessionId) { ServerSocket(0, 1, InetAddress.getLoopbackAddress()) }.localPort
    }

    override suspend fun detachWorker(debugSessionId: UID) {
      synchronized(debugSockets) { debugSockets.remove(debugSessionId) }?.close()
    }
  }

  val project = object : DotnetProjectApi {
    // Every project found in the solution is reported with the fixed language CSharp, and with
    // TestContainer added for test projects. Its outputs follow the active configuration, or Debug
    // when none is active. A file outside the solution gives Missing.
    override suspend fun subscribeProjectProperties(descriptor: FleetDotnetProjectDescriptor): Flow<DotnetProjectProperties> =
      selected.map { selection ->
        val project = File(descriptor.projectFile.path.value).asProject()
        if (project == null) DotnetProjectProperties.Missing
        else DotnetProjectProperties.Properties(
          project.frameworks.toSet(), false,
          setOf("CSharp") + if (project.isTestProject) setOf("TestContainer") else emptySet(),
          project.frameworks.mapNotNull { project.outputPath(selection.configuration.active ?: "Debug", it)?.let(::address) })
      }

    override suspend fun calculateOutputPath(projectFile: FileAddress, targetFramework: String?): FileAddress? =
      File(projectFile.path.value).asProject()?.outputPath(selected.value.configuration.active ?: "Debug", targetFramework)?.let(::address)
  }

  val run = object : DotnetRunApi {
    override suspend fun getMsBuildProjectPaths(projectFiles: List<FileAddress>): List<String> =
      projectFiles.map { file -> File(file.path.value).asProject()?.msBuildName ?: error("${file.path} is not in ${solution.file}") }
  }

  val documents = object : DotnetOpenedDocumentStateApi {
    override suspend fun subscribeForDocumentState(): Flow<DocumentState> = kotlinx.coroutines.flow.channelFlow {
      val sent = HashMap<UID, DocumentStateResult>()
      queryAsFlow { byEntityType(DocumentEntity::class).associate { it.uid to it.fileAddress } }.collect { opened ->
        for ((uid, file) in opened) {
          val path = File(file.path.value).canonicalPath
          val projects = solution.projects.filter { path.startsWith(it.file.canonicalFile.parent + File.separator) }
          val state = DocumentStateResult.OpenedWithCodeInsight(projects.map { DocumentProject(FleetDotnetProjectDescriptor(address(it.file))) })
          // A state is sent again only when a document's project list changed. A file outside
          // every project folder is still reported as opened with code insight, with an empty
          // project list.
          if (sent.put(uid, state) != state) send(DocumentState(uid, state))
        }
      }
    }
  }

  val unity = object : UnitySolutionTrackerApi {
    // Unity is recognised here only by Assets and ProjectSettings folders next to the solution
    // file.
    override suspend fun isUnityProject(): Boolean =
      File(solution.file.parentFile, "Assets").isDirectory && File(solution.file.parentFile, "ProjectSettings").isDirectory
  }

  val controller = object : DotnetBackendControllerApi {
    override suspend fun subscribeToDotnetBackendException(): Flow<String> = exceptions
  }

  val unitTests = UnitTestSessions(this, ::activeCli, ::address)

  /** The service entity types this backend registers, with their implementations. */
  val services: List<Pair<KClass<out ServiceEntity<*>>, Any>> = listOf(
    DotnetBackendControllerService::class to controller,
    DotnetRuntimeService::class to runtime,
    SolutionConfigurationAndPlatformService::class to configuration,
    DotnetDebugService::class to debugger,
    DotnetUnitTestsService::class to unitTests,
    DotnetProjectService::class to project,
    DotnetRunService::class to run,
    DotnetOpenedDocumentStateService::class to documents,
    UnitySolutionTrackerService::class to unity,
  )
}
