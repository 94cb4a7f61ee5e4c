// Stand-in for the Bukkit API, which cannot be had here: only what WorldControl calls.
package org.bukkit.event

/**
 * Every event here can be cancelled; in Bukkit only Cancellable ones.
 */
open class Event {
    var isCancelled = false
}

interface Listener

/** Marks a listener method that is called for each event of its parameter's type. */
@Target(AnnotationTarget.FUNCTION)
annotation class EventHandler
