package fleet.plugins.dotnet.workspace

import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.launchOnEachEntity

internal suspend fun launchOnEachSharedProjectRoot() {
  // Each shared project root entity gets its own launched handler.
  launchOnEachEntity(SharedProjectRootEntity) {
    // Only content roots created for ReSharper can contain solution files
    if (it.tag.label == "resharper-content-root") {
      handleSolutionFiles(it)
    }
  }
}
