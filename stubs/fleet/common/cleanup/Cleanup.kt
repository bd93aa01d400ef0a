// Stand-in for the host IDE's API: paths registered for cleanup on a host.
package fleet.common.cleanup

import fleet.api.CleanupPolicy
import fleet.api.FsPath
import java.util.Collections

class Cleanup {
  val registered: MutableList<Pair<CleanupPolicy, FsPath>> = Collections.synchronizedList(mutableListOf())
}

fun Cleanup.register(policy: CleanupPolicy, path: FsPath) {
  registered += policy to path
}
