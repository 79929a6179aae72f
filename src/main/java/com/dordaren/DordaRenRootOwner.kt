/*
 * Interface for an object naming a root's instance and adjusting the generation map that root's
 * content credits.
 */
package com.dordaren

/** The instance that owns a root, and the launch generations its content credits. */
interface DordaRenRootOwner {
    val instanceName: String

    /** [generations] with the owner's entry replaced by its runtime's bound generation, when there is one. */
    fun boundTo(generations: Map<String, Long>): Map<String, Long>
}
