package fleet.plugins.dotnet.common.entities

import fleet.api.FileAddress
import fleet.common.document.DocumentEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.ServiceProviderEntity
import fleet.kernel.SharedEntity
import fleet.plugins.dotnet.common.api.DocumentStateResult
import fleet.plugins.dotnet.common.api.DotnetProjectProperties
import fleet.plugins.dotnet.common.api.FleetDotnetProjectDescriptor
import fleet.plugins.dotnet.common.services.DotnetOpenedDocumentStateService
import fleet.plugins.dotnet.common.services.DotnetProjectService
import fleet.util.UID

/**
 * What the language backend reported for one opened document; [key] is the document's uid and the
 * uid of the producer's provider.
 */
interface DotnetDocumentStateEntity : SharedEntity {
  var key: Pair<UID, UID>
  var root: SharedProjectRootEntity
  var document: DocumentEntity
  var producer: DotnetOpenedDocumentStateService
  var state: DocumentStateResult
}

/**
 * Asks the project service of [provider] for the properties of the project [descriptor], on
 * behalf of the document state [owner].
 */
interface ProjectPropertiesRequestEntity : SharedEntity {
  var owner: DotnetDocumentStateEntity
  var descriptor: FleetDotnetProjectDescriptor
  var provider: ServiceProviderEntity
}

/**
 * The properties of one project, as last reported by the project service [owner].
 */
interface DotnetProjectPropertiesEntity : SharedEntity {
  var descriptor: FleetDotnetProjectDescriptor
  var owner: DotnetProjectService
  var frameworks: Set<String>
  var isGenerated: Boolean
  var capabilities: Set<String>
  var outputs: List<FileAddress>
  var references: Set<FleetDotnetProjectDescriptor>
  var inMemoryProjectProperty: DotnetProjectProperties.Properties
}
