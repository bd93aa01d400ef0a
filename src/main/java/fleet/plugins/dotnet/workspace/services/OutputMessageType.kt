package fleet.plugins.dotnet.workspace.services

import kotlinx.serialization.Serializable

/**
 * The kind of a test output message; Info goes to stdout, the others to stderr.
 */
@Serializable
enum class OutputMessageType { Info, Warning, Error }
