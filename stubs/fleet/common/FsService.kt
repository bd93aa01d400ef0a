// Stand-in for the host IDE's API: a host's file system (the real local one) and the current workspace.
package fleet.common

import com.jetbrains.rhizomedb.EntityType
import fleet.api.FileAddress
import fleet.api.FsEntry
import fleet.api.FsPath
import fleet.api.HostId
import fleet.api.Os
import fleet.common.topology.Host
import fleet.kernel.SharedEntity
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths

/** The file system of [servingHost], read straight from the local disk. */
class FsService(val servingHost: Host) {
  val os: Os get() = Os.current()

  val userHome: FileAddress? get() = System.getProperty("user.home")?.let { FileAddress(servingHost.hostId, FsPath(it)) }

  /** The entries of [path] sorted by name; symbolic links only when [includeSymLinks]. */
  fun listDirectory(path: FsPath, includeSymLinks: Boolean): Result<List<FsEntry>> = runCatching {
    Files.list(Paths.get(path.value)).use { stream ->
      stream.toList().mapNotNull { p ->
        val link = Files.isSymbolicLink(p)
        if (link && !includeSymLinks) null else FsEntry(p.fileName.toString(), Files.isDirectory(p), link)
      }.sortedBy { it.name }
    }
  }

  fun readFile(path: FsPath): Result<ByteArray> = runCatching { Files.readAllBytes(Paths.get(path.value)) }
}

/** The address of an absolute [path] on this file system's host. */
fun FsService.fileAddress(path: String): Result<FileAddress> = runCatching {
  require(File(path).isAbsolute) { "Not an absolute path: $path" }
  FileAddress(servingHost.hostId, FsPath(path))
}

interface WorkspaceEntity : SharedEntity {
  var smartModeEnabled: Boolean
  var workspaceHostId: HostId

  companion object : EntityType<WorkspaceEntity>(WorkspaceEntity::class)
}

fun currentWorkspace(): WorkspaceEntity? = WorkspaceEntity.each().firstOrNull()

fun currentWorkspaceOrDie(): WorkspaceEntity = currentWorkspace() ?: error("There is no current workspace")
