package fleet.plugins.dotnet.workspace.projectConfiguration

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.settings.SettingsKey
import fleet.kernel.change
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.ToolchainKind

// Apply settings to DB
internal suspend fun <T> T.applySettingsTools(
    settingsToTools: (T) -> List<ToolchainDescription>,
    projectRootEntity: SharedProjectRootEntity,
    settingsKey: SettingsKey<T>,
    kind: ToolchainKind,
) {
    // Tools are converted before change, so only the write runs in the transaction.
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
