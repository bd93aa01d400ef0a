/*
 * Returns the current workspace's smart mode flag, or null without a workspace.
 */
package fleet.plugins.dotnet.workspace

import fleet.common.currentWorkspace

object SmartModeEnabledCheck : () -> Boolean? {
  override fun invoke(): Boolean? = currentWorkspace()?.smartModeEnabled
}
