package fleet.plugins.dotnet.workspace.runTasks

import kotlinx.serialization.Serializable

/**
 * What a debugger worker debugs: a process it starts, or one it attaches to. It reaches the worker
 * as JSON through the debug session entity.
 */
@Serializable
sealed class DebuggerProcessInfo {
  /**
   * Starts [exePath] (through [runtime] when it is not run as is) with [arguments] in
   * [workingDirectory]; paths are the host's own path strings.
   */
  @Serializable
  class DotnetStartInfo(
    val runtime: DotnetCoreRuntime,
    val exePath: String,
    val workingDirectory: String,
    val arguments: Array<String>,
    val environmentVariables: Map<String, String>,
    val ranDuringDebugging: Array<String>,
    val supportsHotReload: Boolean,
  ) : DebuggerProcessInfo()

  /**
   * Attaches to the .NET process [processId]; [platform] is its architecture (e.g. "x64").
   */
  @Serializable
  class DotnetAttachInfo(val processId: Int, val platform: String) : DebuggerProcessInfo()

  /**
   * Attaches to the Mono debugger agent listening on [host]:[port].
   */
  @Serializable
  class MonoAttachInfo(val host: String, val port: Int) : DebuggerProcessInfo()

  fun isAttach(): Boolean = this !is DotnetStartInfo
}

/**
 * The dotnet host that starts a .NET Core program.
 */
@Serializable
class DotnetCoreRuntime(val dotnetExePath: String)

/**
 * The debugger worker build for a process architecture, as [assemblyName] in the backend's bin
 * folder.
 */
enum class DebuggerWorkerPlatform(val assemblyName: String) {
  AnyCpu("DebuggerWorker.exe"),
  X86("DebuggerWorker.x86.exe"),
  X64("DebuggerWorker.x64.exe"),
  Arm64("DebuggerWorker.arm64.exe");

  companion object {
    /**
     * Takes the usual spellings of an architecture; an unknown one gets the AnyCpu worker.
     */
    fun fromProcessArchitecture(architecture: String): DebuggerWorkerPlatform = when (architecture.lowercase()) {
      "x86", "i386", "i686" -> X86
      "x64", "amd64", "x86_64" -> X64
      "arm64", "aarch64" -> Arm64
      else -> AnyCpu
    }
  }
}
