/*
 * Checks two rules of the dotnet project setup. The first is which folders discovery keeps from a
 * set of matched files. The second is how the runtime service lookup behaves with zero, one and
 * two services on a root.
 */
package fleet.plugins.dotnet.workspace

import com.jetbrains.rhizomedb.byEntityType
import fleet.api.ProjectRootId
import fleet.common.fs.ProjectRootTag
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.host.address
import fleet.kernel.change
import fleet.plugins.dotnet.workspace.projectConfiguration.RuntimeServiceLookup
import fleet.plugins.dotnet.workspace.services.DotnetRuntimeService
import fleet.plugins.smartMode.workspace.ProjectConfiguratorEntity
import fleet.util.UID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File

class ConfiguratorRulesTest {
  @Test
  fun `discovered project directories keep each folder once and drop the ones inside another`() = withHost {
    // The test host is expected to hold exactly one configurator; single throws otherwise.
    val configurator = byEntityType(ProjectConfiguratorEntity::class).single()
    val workspaceRoot = change { new(SharedWorkspaceRootEntity::class) }
    val matches = listOf("/w/a/b/Lib.csproj", "/w/c/d/Y.csproj", "/w/a/Demo.sln", "/w/ab/X.csproj", "/w/a/App.csproj")
    // Files map to their folders, and the result comes out in path order. /w/a/b lies inside /w/a
    // and goes, and /w/a appears twice but is kept once. /w/ab stays because it only shares a name
    // prefix with /w/a.
    val found = configurator.discoverProjectDirectories(matches.map { File(it).address() }.toSet(), workspaceRoot)
    assertEquals(listOf("/w/a", "/w/ab", "/w/c/d"), found.map { it.path.value })
  }

  @Test
  fun `runtime lookup gives the root's one ready runtime service and refuses two`() = withHost {
    // A root no configurator serves, so only the lookup reads its services.
    val root = change {
      new(SharedProjectRootEntity::class) {
        id = ProjectRootId(UID.random().id)
        fileAddress = tempFolder().address()
        tag = ProjectRootTag("other")
        active = true
      }
    }
    // No runtime service on the root gives null.
    assertNull(RuntimeServiceLookup(root)())
    val runtime = serveFake(root, DotnetRuntimeService::class, Any())
    // One service is returned as the lookup's result.
    assertEquals(runtime, RuntimeServiceLookup(root)())
    serveFake(root, DotnetRuntimeService::class, Any())
    // A second service on the same root makes the lookup throw IllegalArgumentException instead of
    // picking one.
    assertThrows<IllegalArgumentException> { RuntimeServiceLookup(root)() }
  }
}
