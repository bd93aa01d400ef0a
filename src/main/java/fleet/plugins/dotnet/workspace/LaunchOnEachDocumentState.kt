/*
 * For every .NET document state entity, follows its state and, on each change, replaces the
 * project properties requests it owns. An opened-with-code-insight state gets one new request per
 * project, carrying that project's descriptor and the producer's provider. Any other state just
 * drops the old requests, leaving none.
 */
package fleet.plugins.dotnet.workspace

import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.impl.lookupImpl

import fleet.kernel.change
import fleet.kernel.launchOnEachEntity
import fleet.kernel.newShared
import fleet.kernel.queryAsFlow
import fleet.plugins.dotnet.common.api.DocumentStateResult
import fleet.plugins.dotnet.common.entities.DotnetDocumentStateEntity
import fleet.plugins.dotnet.common.entities.ProjectPropertiesRequestEntity

internal suspend fun launchOnEachDocumentState() {
  launchOnEachEntity<DotnetDocumentStateEntity> { stateEntity ->
    queryAsFlow { stateEntity.state }
      .collect { state ->
        val oldEntities = lookupImpl(
          DbContext.threadBound.impl,
          ProjectPropertiesRequestEntity::owner,
          stateEntity,
          ProjectPropertiesRequestEntity::class,
        )
        if (state is DocumentStateResult.OpenedWithCodeInsight) {
          change {
            for (project in state.projects) {
              newShared(ProjectPropertiesRequestEntity::class) {
                owner = stateEntity
                descriptor = project.descriptor
                provider = stateEntity.producer.provider
              }
            }
          }
        }
        // Clear all the previous requests. They are not needed anymore
        change {
          // The old requests were looked up before the new ones were created, so only the earlier
          // requests are deleted and the fresh ones stay.
          for (oldEntity in oldEntities) {
            delete(oldEntity)
          }
        }
      }
  }
}
