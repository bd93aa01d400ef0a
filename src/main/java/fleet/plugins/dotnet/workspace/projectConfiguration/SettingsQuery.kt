/*
 * Looks up the value of a settings key for a project directory through querySettingsKey.
 */
package fleet.plugins.dotnet.workspace.projectConfiguration

import fleet.api.FileAddress
import fleet.common.settings.SettingsKey
import fleet.common.settings.querySettingsKey

fun <T> settingsQuery(
    settingsKey: SettingsKey<T>, projectDirectory: FileAddress,
) =
    querySettingsKey(settingsKey, projectDirectory)
