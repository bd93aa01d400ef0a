/*
 * Backs DotnetProjectConfiguratorEntity with database storage, where each property reads and
 * writes through RTget and RTset using an attribute id from the schema that created the entity.
 */
package fleet.plugins.dotnet.workspace.projectConfiguration

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.common.fs.SharedConfiguratorEntity
import fleet.kernel.plugins.PluginScope

internal class DotnetProjectConfiguratorEntityGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: DotnetProjectConfiguratorEntityGeneratedSchema) : BaseEntity(eid, DotnetProjectConfiguratorEntity::class, initialized), DotnetProjectConfiguratorEntity {
    /**
     * The cast allows null, so an empty value from RTget is returned as null.
     */
    override var sharedConfiguration: SharedConfiguratorEntity?
        get() = ((RTget(this@DotnetProjectConfiguratorEntityGeneratedImpl, this@DotnetProjectConfiguratorEntityGeneratedImpl.entitySchema.sharedConfigurationAttr) as SharedConfiguratorEntity?))

        set(`value`: SharedConfiguratorEntity?) {
            RTset(this@DotnetProjectConfiguratorEntityGeneratedImpl, this@DotnetProjectConfiguratorEntityGeneratedImpl.entitySchema.sharedConfigurationAttr, `value`)
        }

    /**
     * Non-null cast: if RTget returns null, reading this property throws instead of returning
     * null.
     */
    override var pluginScope: PluginScope
        get() = ((RTget(this@DotnetProjectConfiguratorEntityGeneratedImpl, this@DotnetProjectConfiguratorEntityGeneratedImpl.entitySchema.pluginScopeAttr) as PluginScope))

        set(`value`: PluginScope) {
            RTset(this@DotnetProjectConfiguratorEntityGeneratedImpl, this@DotnetProjectConfiguratorEntityGeneratedImpl.entitySchema.pluginScopeAttr, `value`)
        }
}
