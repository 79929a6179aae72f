/*
 * Tracks objects by identity through weak references, under the instance lock. Cleared references
 * are pruned on every add, so collected items do not pile up in the list.
 */
package com.dordaren

import java.lang.ref.WeakReference

/** A set compared by identity that does not keep its items alive. */
internal class WeakIdentitySet<T : Any> {
    private val items = mutableListOf<WeakReference<T>>()

    /** Adds [item]; true when it was not held yet. */
    @Synchronized
    fun add(item: T): Boolean {
        items.removeAll { it.get() == null }
        if (items.any { it.get() === item }) return false
        items += WeakReference(item)
        return true
    }
}
