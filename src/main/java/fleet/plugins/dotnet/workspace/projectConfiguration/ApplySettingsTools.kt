package fleet.plugins.dotnet.workspace.projectConfiguration

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.settings.SettingsKey
import fleet.kernel.change
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.ToolchainKind

// Apply settings to DB
private suspend fun Any?.applySettingsTools(
    settingsToTools: Any?.() -> List<ToolchainDescription>,
    projectRootEntity: SharedProjectRootEntity,
    settingsKey: SettingsKey,
    kind: ToolchainKind,
) {
    // The receiver may be null, so settingsToTools has to accept null. Tools are converted before
    // change, so only the write runs in the transaction.
    val toolDescriptions = settingsToTools(this)
    change(
        runtimeUpdate(
            projectRootEntity,
            toolDescriptions,
            settingsKey,
            kind
        )
    )
}
