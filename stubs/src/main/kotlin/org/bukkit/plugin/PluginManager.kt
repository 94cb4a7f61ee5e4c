// Stand-in for the Bukkit API, which cannot be had here: only what WorldControl calls.
package org.bukkit.plugin

import java.lang.reflect.Method
import org.bukkit.event.Event
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.plugin.java.JavaPlugin

class PluginManager {
    private val handlers = ArrayList<Pair<Listener, Method>>()

    fun registerEvents(listener: Listener, plugin: JavaPlugin) {
        listener.javaClass.methods.filter { it.isAnnotationPresent(EventHandler::class.java) }.forEach { handlers += listener to it }
    }

    /** Calls each handler whose parameter type the event is, and gives the event back. */
    fun <T : Event> callEvent(event: T): T {
        // Runs in registration order; Bukkit orders handlers by priority.
        for ((listener, method) in handlers) if (method.parameterTypes[0].isInstance(event)) method.invoke(listener, event)
        return event
    }
}
