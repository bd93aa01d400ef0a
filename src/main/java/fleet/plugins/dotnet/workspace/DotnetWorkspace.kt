/*
 * Scans the top level of a shared project root for .sln and .csproj files and stores each
 * candidate as a shared SolutionFileEntity. It then activates the only candidate, or raises a
 * smart-mode warning when there are several. The function runs inside durable and waits first for
 * a file system service and later for the ActiveSolutionService entity. Solution files shadow
 * project files completely: .csproj files are used only when no .sln exists.
 */
package fleet.plugins.dotnet.workspace

import com.jetbrains.rhizomedb.byEntityType
import fleet.api.child
import fleet.api.isDirectoryOrDirectorySymlink
import fleet.api.name
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.fsService
import fleet.kernel.change
import fleet.kernel.shared
import fleet.kernel.waitForNotNull
import fleet.plugins.dotnet.common.entities.SolutionFileEntity
import fleet.plugins.dotnet.common.services.ActiveSolutionService
import fleet.plugins.smartMode.common.SmartModeProblemId
import fleet.plugins.smartMode.common.SmartModeProblemSeverity
import fleet.plugins.smartMode.common.createOrUpdateSmartModeProblemEntity
import fleet.plugins.smartMode.common.emptyProblemData
import fleet.plugins.smartMode.common.withCategory
import fleet.plugins.smartMode.common.withTitle
import fleet.rpc.client.durable
import fleet.util.singleOrNullOrThrow

internal suspend fun handleSolutionFiles(projectRootEntity: SharedProjectRootEntity) {
    return durable {
        // Suspends until the root's address resolves to a file system service, so scanning never
        // starts before that.
        val fsService = waitForNotNull { projectRootEntity.fileAddress.fsService() }

        DotnetWorkspacePlugin.logger.debug { "Processing ${projectRootEntity.fileAddress} for .sln and .csproj files" }

        // Only the root directory itself is listed, not subdirectories. A failed listing becomes
        // an empty list, which ends in the warning and the early return below. Names are matched
        // ignoring case, so "App.SLN" counts.
        val solutions = fsService.listDirectory(projectRootEntity.fileAddress.path, includeSymLinks = false).getOrNull().orEmpty()
            .filterNot { it.isDirectoryOrDirectorySymlink }
            .filter { it.name.endsWith(".sln", ignoreCase = true) || it.name.endsWith(".csproj", ignoreCase = true) }
            .map {
                projectRootEntity.fileAddress.child(it.name)
            }

        // Two .sln files and one .csproj give activeOptions of the two .sln files; the .csproj is
        // dropped.
        val (slns, csprojs) = solutions.partition { it.name.endsWith(".sln", ignoreCase = true) }
        // Solution files take precedence over project files
        val activeOptions = if (slns.isNotEmpty()) {
            DotnetWorkspacePlugin.logger.debug { "Found *.sln files: $slns" }
            slns
        }
        else {
            if (csprojs.isNotEmpty()) {
                DotnetWorkspacePlugin.logger.debug { "Found *.csproj files: $csprojs" }
                csprojs
            }
            else {
                DotnetWorkspacePlugin.logger.warn { "No sln or csproj files found in ${projectRootEntity.fileAddress}" }
                emptyList()
            }
        }

        // With no candidates, nothing is written and no smart-mode problem is created, only the
        // log warning.
        if (activeOptions.isEmpty()) {
            return@durable
        }

        change {
            shared {
                for (solution in activeOptions) {
                    new(solution, SolutionFileEntity::class) {
                        fileAddress = solution
                        root = projectRootEntity
                    }
                }
            }
        }

        // The size here is at least one, so this branch means ambiguity, for example two .sln
        // files or three .csproj files with no .sln.
        if (activeOptions.size != 1) {
            val problemData = emptyProblemData
                .withCategory("C#")
                .withTitle("Missing active solution")

            change {
                shared {
                    createOrUpdateSmartModeProblemEntity(
                        SmartModeProblemId("no-active-solution-notification"),
                        projectRootEntity,
                        SmartModeProblemSeverity.Warning,
                        problemData
                    )
                }
            }
        }
        else {
            // Suspends until the ActiveSolutionService entity is present before the single
            // candidate is handed over.
            val activeSolutionService = waitForNotNull { byEntityType(ActiveSolutionService::class).singleOrNullOrThrow() }
            activeSolutionService.setActiveSolution(
                id = projectRootEntity.id,
                file = activeOptions.single(),
                forceActivation = false
            )
        }
    }
}
