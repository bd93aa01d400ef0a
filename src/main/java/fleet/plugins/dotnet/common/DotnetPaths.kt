package fleet.plugins.dotnet.common

import fleet.api.FileAddress
import fleet.api.FsPath
import fleet.api.HostId
import fleet.api.Os
import fleet.api.isWindows
import fleet.common.FsService
import fleet.common.topology.Host
import java.io.File
import java.nio.file.Paths

/**
 * The per-host folder for the plug-in's caches under [userHome]: the backend ([getBackendBinDir]),
 * its bundled runtime ([getBundledDotnetRuntime]) and logs ([getLogDirectory]).
 */
fun getDotnetCachesPath(hostId: HostId, os: Os, userHome: FsPath): FsPath {
  val caches = when (os) {
    Os.Windows -> userHome.child("AppData").child("Local")
    Os.MacOs -> userHome.child("Library").child("Caches")
    Os.Linux -> userHome.child(".cache")
  }
  return caches.child("dotnet-workspace").child(hostId.id)
}

private fun FsService.cachesPath(): FsPath =
  getDotnetCachesPath(servingHost.hostId, os, checkNotNull(userHome) { "${servingHost.hostId} has no user home" }.path)

/**
 * Where the installed language backend and the debugger worker are.
 */
fun FsService.getBackendBinDir(): FsPath = cachesPath().child("bin")

fun FsService.getLogDirectory(): FsPath = cachesPath().child("log")

/**
 * The dotnet host installed with the backend, which starts the backend's assemblies.
 */
fun Host.getBundledDotnetRuntime(): FsPath =
  fs.cachesPath().child("runtime").child(if (os.isWindows) "dotnet.exe" else "dotnet")

/**
 * [path] from a run task, made absolute against the task's [workingDir].
 */
fun makeDotnetPathFromRunTaskAbsolute(workingDir: FileAddress, path: String): FileAddress {
  val localPath = if (File.separatorChar == '/') path.replace('\\', '/') else path
  val absolute = localPath.startsWith('/') || localPath.startsWith('\\') || Regex("^[A-Za-z]:[\\\\/]").containsMatchIn(localPath)
  return if (absolute) FileAddress(workingDir.hostId, FsPath(localPath))
  else workingDir.copy(path = FsPath(Paths.get(workingDir.path.value, localPath).normalize().toString()))
}
