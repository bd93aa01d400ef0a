/*
 * Builds a deferred database change that records toolchain descriptions for a project root, under
 * a provider id taken from a settings key.
 */
package fleet.plugins.dotnet.workspace.projectConfiguration

import com.jetbrains.rhizomedb.ChangeScope

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.settings.SettingsKey
import fleet.toolchain.common.api.ToolchainProviderId
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.ToolchainKind
import fleet.toolchain.workspace.api.createOrUpdateSharedRuntimeEntity

internal fun runtimeUpdate(
    projectRootEntity: SharedProjectRootEntity,
    runtimeDescriptions: List<ToolchainDescription>,
    settingsKey: SettingsKey<*>,
    kind: ToolchainKind,
): ChangeScope.() -> Unit {
    // Nothing is written here: the lambda runs only when a caller passes it to change, as
    // applySettingsTools does. Only settingsKey.key is read, so a key of any settings type fits.
    return {
        createOrUpdateSharedRuntimeEntity(
            projectRootEntity = projectRootEntity,
            fetchedTools = runtimeDescriptions,
            toolchainProviderId = ToolchainProviderId(settingsKey.key),
            kind = kind
        )
    }
}
