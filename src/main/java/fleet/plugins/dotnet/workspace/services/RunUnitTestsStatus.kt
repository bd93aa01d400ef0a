package fleet.plugins.dotnet.workspace.services

import kotlinx.serialization.Serializable

/**
 * The state of a whole unit test session.
 */
@Serializable
enum class RunUnitTestsStatus { NotStarted, Running, Suspend, Stopped, Succeed, Failed, Error }
