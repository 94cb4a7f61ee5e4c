// Stand-in for the Bukkit API, which cannot be had here: only what WorldControl calls.
package org.bukkit.plugin.java

import java.io.File
import org.bukkit.Server
import org.bukkit.command.Command

/** The base of a plug-in's main class; the server sets its fields before onEnable. */
abstract class JavaPlugin {
    lateinit var server: Server
    lateinit var dataFolder: File
    internal val commands = HashMap<String, Command>()

    fun getCommand(name: String) = commands[name]

    open fun onEnable() {}
}
