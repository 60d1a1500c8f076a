/*
 * Saves [permissions] under [key] in the game config it is given, as a new config so that the
 * change is stored.
 */
package vng.com.sdk.internal.core

import vng.com.sdk.internal.core.data.models.GameConfig

class SavePermissionsCallback(private val key: String, private val permissions: List<String>) : (GameConfig) -> Unit {
    override fun invoke(config: GameConfig) {
        val lists = HashMap(config.stringLists ?: emptyMap())
        lists[key] = permissions.toList()
        ServiceLocator.getLocator().gameConfig.set(config.copy(stringLists = lists))
    }
}
