/*
 * Exposes the descriptor property of DotnetProjectPropertiesEntity as a reusable property
 * reference.
 */
package fleet.plugins.dotnet.workspace

import fleet.plugins.dotnet.common.entities.DotnetProjectPropertiesEntity

internal val dotnetProjectDescriptorProperty1 = DotnetProjectPropertiesEntity::descriptor
