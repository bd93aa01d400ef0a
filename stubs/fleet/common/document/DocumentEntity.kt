// Stand-in for the host IDE's API: an opened document.
package fleet.common.document

import fleet.api.FileAddress
import fleet.kernel.DurableEntity
import fleet.kernel.SharedEntity
import fleet.util.UID

interface DocumentEntity : DurableEntity, SharedEntity {
  override var uid: UID
  var fileAddress: FileAddress
}
