/*
 * Launches MSBuild runtime setup and serving for a project root as two sibling coroutines in the
 * given scope.
 */
package fleet.plugins.dotnet.workspace.projectConfiguration

import fleet.common.FsService
import fleet.common.fs.SharedProjectRootEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun DotnetProjectConfiguratorEntity.configureMsBuildRuntime(
  projectRootEntity: SharedProjectRootEntity,
  fsService: FsService,
  scope: CoroutineScope
): Job {
  scope.launch {
    setupMsBuildRuntime(projectRootEntity, fsService)
  }
  // Only the serving job is returned; the setup job runs untracked by the caller.
  return scope.launch {
    serveMsBuildRuntime(projectRootEntity, fsService)
  }
}
