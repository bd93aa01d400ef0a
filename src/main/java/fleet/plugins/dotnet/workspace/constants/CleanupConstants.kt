/*
 * Holds the namespace names for .NET backend directories and archives, and sets artifact expiry to
 * 7 days in internal mode and 30 days otherwise.
 */
package fleet.plugins.dotnet.workspace.constants

import fleet.common.isInternalMode

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

const val DotnetDirsNamespace: String = "dotnet-backend"
const val DotnetArchivesNamespace: String = "dotnet-backend-archives"

/**
 * Duration to set to expire artifacts on.
 */
fun dotnetArtifactsExpiry(): Duration = if (isInternalMode()) 7.toDuration(DurationUnit.DAYS) else 30.toDuration(DurationUnit.DAYS)
