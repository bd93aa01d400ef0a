// Stand-in for the host IDE's API: file addresses, hosts and directory entries.
package fleet.api

import java.io.File
import java.nio.file.Paths
import kotlinx.serialization.Serializable

@Serializable
data class HostId(val id: String) {
  override fun toString(): String = id
}

/** A path on one host's file system, kept as the host's own path string. */
@Serializable
data class FsPath(val value: String) {
  fun joinToString(): String = value
  fun child(name: String): FsPath = FsPath(File(value, name).path)
  fun resolveChild(name: String): FsPath = child(name)
  override fun toString(): String = value
}

@Serializable
data class FileAddress(val hostId: HostId, val path: FsPath) {
  override fun toString(): String = "$hostId:$path"
}

fun FileAddress.child(name: String): FileAddress = copy(path = path.child(name))

val FileAddress.name: String get() = File(path.value).name

fun FileAddress.parent(): FileAddress? = File(path.value).parent?.let { copy(path = FsPath(it)) }

val FileAddress.parent: FileAddress? get() = parent()

fun FileAddress.startsWith(other: FileAddress): Boolean =
  hostId == other.hostId && Paths.get(path.value).normalize().startsWith(Paths.get(other.path.value).normalize())

/** One entry of a directory listing; [isDirectory] follows symbolic links. */
@Serializable
data class FsEntry(val name: String, val isDirectory: Boolean, val isSymlink: Boolean = false)

val FsEntry.isDirectoryOrDirectorySymlink: Boolean get() = isDirectory

enum class Os {
  Windows, Linux, MacOs;

  companion object {
    fun current(): Os = System.getProperty("os.name").lowercase().let {
      when {
        it.startsWith("windows") -> Windows
        it.startsWith("mac") -> MacOs
        else -> Linux
      }
    }
  }
}

val Os.isWindows: Boolean get() = this == Os.Windows
