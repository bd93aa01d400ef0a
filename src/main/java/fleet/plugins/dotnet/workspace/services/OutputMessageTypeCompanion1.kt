package fleet.plugins.dotnet.workspace.services

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.createSimpleEnumSerializer

internal object OutputMessageTypeCompanion1 : () -> KSerializer<OutputMessageType> {
  /**
   * Each constant's index is its position in values(), so reordering constants changes it.
   */
  override fun invoke(): KSerializer<OutputMessageType> = createSimpleEnumSerializer("fleet.plugins.dotnet.workspace.services.OutputMessageType", OutputMessageType.values())
}
