/*
 * Implements DotnetRuntimeService on the calling side. Each method becomes one invocationHandler
 * call with the method name as a string and an empty argument array, and the untyped result is
 * cast back to the declared return type. These names must match the ones the receiving side
 * dispatches on.
 */
package fleet.plugins.dotnet.workspace.services

import kotlinx.coroutines.flow.Flow

class DotnetRuntimeServiceClientStub(val invocationHandler: suspend (methodName: String, args: Array<out Any?>) -> Any?) : DotnetRuntimeService {
    /**
     * Element types are erased, so the cast checks only that the result is a List. A wrong element
     * fails later, where it is used.
     */
    override suspend fun discoverMsBuilds(): List<MsBuildDescriptor> {
        @Suppress("UNCHECKED_CAST")
        return invocationHandler("discoverMsBuilds", arrayOf()) as List<MsBuildDescriptor>
    }

    override suspend fun discoverDotnetCli(): List<DotnetCli> {
        @Suppress("UNCHECKED_CAST")
        return invocationHandler("discoverDotnetCli", arrayOf()) as List<DotnetCli>
    }

    /**
     * The nullable cast accepts null from the handler as a valid result.
     */
    override suspend fun getActiveDotnetCli(): DotnetCli? {
        @Suppress("UNCHECKED_CAST")
        return invocationHandler("getActiveDotnetCli", arrayOf()) as DotnetCli?
    }

    override suspend fun getActiveMsBuild(): MsBuildDescriptor? {
        @Suppress("UNCHECKED_CAST")
        return invocationHandler("getActiveMsBuild", arrayOf()) as MsBuildDescriptor?
    }

    /**
     * Only Flow itself is checked here. The Unit element type is erased.
     */
    override suspend fun subscribeChanges(): Flow<Unit> {
        @Suppress("UNCHECKED_CAST")
        return invocationHandler("subscribeChanges", arrayOf()) as Flow<Unit>
    }
}
