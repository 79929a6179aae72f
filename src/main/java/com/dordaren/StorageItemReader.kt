/*
 * Lets the event queue read persisted items through the update-check state.
 */
package com.dordaren

/** Bound reference to [UpdateCheckState.getStorageItem]. */
internal class StorageItemReader(private val state: UpdateCheckState) : (String) -> String? {
    override fun invoke(key: String) = state.getStorageItem(key)
}
