// Stand-in for the Bukkit API, which cannot be had here: only what WorldControl calls.
package org.bukkit.command

interface CommandSender {
    val isOp: Boolean
    fun hasPermission(name: String): Boolean
    fun sendMessage(message: String)
}

interface ConsoleCommandSender : CommandSender

interface BlockCommandSender : CommandSender

interface CommandExecutor {
    fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean
}

/** A command that a plug-in's plugin.yml declares. */
class Command {
    private var executor: CommandExecutor? = null

    fun setExecutor(executor: CommandExecutor?) {
        this.executor = executor
    }

    /**
     * A false result sends no usage text, unlike Bukkit.
     */
    fun execute(sender: CommandSender, label: String, args: Array<String>) = executor?.onCommand(sender, this, label, args)
}
