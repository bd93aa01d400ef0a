package fleet.plugins.dotnet.workspace.projectConfiguration

import fleet.common.fs.SharedProjectRootStatusEntity

// Mutable property reference to the status entity's root, used when looking up the project root service.
val sharedProjectRootStatusRoot = SharedProjectRootStatusEntity::root
