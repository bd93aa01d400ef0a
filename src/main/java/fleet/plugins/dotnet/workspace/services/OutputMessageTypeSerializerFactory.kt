/*
 * Supplies the generated serializer of OutputMessageType through a function object that takes no
 * arguments.
 */
package fleet.plugins.dotnet.workspace.services

import kotlinx.serialization.KSerializer

internal object OutputMessageTypeSerializerFactory : () -> KSerializer<OutputMessageType> {
  override fun invoke(): KSerializer<OutputMessageType> = OutputMessageType.serializer()
}
