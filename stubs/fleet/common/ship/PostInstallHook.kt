// Stand-in for the host IDE's API: hooks run once a plug-in is installed.
package fleet.common.ship

import fleet.kernel.plugins.ContributionScope

fun ContributionScope.postInstallHook(hook: suspend () -> Unit) {
  postInstallHooks += hook
}
