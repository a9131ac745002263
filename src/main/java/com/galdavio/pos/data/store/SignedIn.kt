package com.galdavio.pos.data.store

/**
 * The signed-in staffer's role, remembered for the session so screens can ask the store profile's
 * policy what this person may see.
 *
 * Not persisted: an empty value means the role is unknown.
 */
object SignedIn {
    /**
     * Volatile so a role set on one thread is seen by readers on others.
     */
    @Volatile
    var role: String? = null

    /** May this person see what things cost, per the store profile's `see_cost` policy? */
    val canSeeCost: Boolean get() = StoreProfile.current.can(role, "see_cost")
}
