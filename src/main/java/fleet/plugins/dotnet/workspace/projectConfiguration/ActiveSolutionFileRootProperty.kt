/*
 * Holds a reference to the root property of active solution file entities.
 */
package fleet.plugins.dotnet.workspace.projectConfiguration

import fleet.plugins.dotnet.common.entities.ActiveSolutionFileEntity

private val activeSolutionFileRootProperty = ActiveSolutionFileEntity::root
