// Stand-in for the host IDE's API: hosts and their file system daemons.
package fleet.common.topology

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EntityType
import fleet.api.HostId
import fleet.api.Os
import fleet.common.FsService
import fleet.common.cleanup.Cleanup
import fleet.kernel.SharedEntity

interface Host : SharedEntity {
  var hostId: HostId
  var fs: FsService
  val os: Os get() = fs.os

  companion object : EntityType<Host>(Host::class) {
    fun lookup(hostId: HostId): Host? = each().firstOrNull { it.hostId == hostId }
  }
}

interface Fsdaemon : SharedEntity {
  var host: Host
  var cleanup: Cleanup

  companion object : EntityType<Fsdaemon>(Fsdaemon::class) {
    fun lookup(hostId: HostId): Fsdaemon? = each().firstOrNull { it.host.hostId == hostId }
  }
}

/** The machine this runs on, as a host with its daemon (for the host's start). */
fun ChangeScope.newLocalHost(hostId: HostId): Host {
  val host = new(Host::class) {
    this.hostId = hostId
    fs = FsService(this)
  }
  new(Fsdaemon::class) {
    this.host = host
    cleanup = Cleanup()
  }
  return host
}
