/*
 * Lets the event queue write persisted items through the update-check state.
 */
package com.dordaren

internal class StorageItemWriter(private val state: UpdateCheckState) : (String, String?) -> Unit {
    override fun invoke(key: String, value: String?) = state.setStorageItem(key, value)
}
