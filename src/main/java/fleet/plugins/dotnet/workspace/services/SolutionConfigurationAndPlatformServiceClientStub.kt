/*
 * Client-side implementation that forwards each call to one handler as a method name plus argument
 * array, then casts the handler's result to the declared return type.
 */
package fleet.plugins.dotnet.workspace.services

import kotlinx.coroutines.flow.Flow

class SolutionConfigurationAndPlatformServiceClientStub(
  val invocationHandler: suspend (methodName: String, args: Array<out Any?>) -> Any?
) : SolutionConfigurationAndPlatformService {
  override suspend fun subscribe(): Flow<SolutionConfigurationAndPlatform> = invocationHandler("subscribe", arrayOf<Any?>()) as Flow<SolutionConfigurationAndPlatform>

  /**
   * The handler must return Unit here, or the cast throws.
   */
  override suspend fun setConfigurationAndPlatform(configuration: String, platform: String) = invocationHandler("setConfigurationAndPlatform", arrayOf<Any?>(configuration, platform)) as Unit
}
