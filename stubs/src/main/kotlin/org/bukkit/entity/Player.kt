// Stand-in for the Bukkit API, which cannot be had here: only what WorldControl calls.
package org.bukkit.entity

import java.util.UUID
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.command.CommandSender
import org.bukkit.event.player.PlayerChangedWorldEvent
import org.bukkit.event.player.PlayerTeleportEvent
import org.bukkit.permissions.PermissionAttachmentInfo
import org.bukkit.plugin.java.JavaPlugin

interface Entity

class Player(val name: String, var location: Location) : Entity, CommandSender {
    val uniqueId: UUID = UUID.nameUUIDFromBytes(name.toByteArray())
    val world get() = location.world!!
    override var isOp = false
    var isOnline = false
    var listName = name
    /** Permission nodes set by attachments; the latest value for a node wins. */
    val attachments = HashMap<String, Boolean>()
    val effectivePermissions get() = attachments.keys.map { PermissionAttachmentInfo(it) }

    override fun hasPermission(name: String) = attachments[name] ?: isOp

    override fun sendMessage(message: String) = Bukkit.server.out.println("[$name] $message")

    fun addAttachment(plugin: JavaPlugin, name: String, value: Boolean) {
        attachments[name] = value
    }

    fun setPlayerListName(name: String) {
        listName = name
    }

    fun teleport(to: Location): Boolean {
        val from = world
        // A cancelled teleport event is ignored and the move always happens, unlike Bukkit, where
        // cancelling stops it and teleport returns false.
        Bukkit.server.pluginManager.callEvent(PlayerTeleportEvent(this, location, to))
        location = to
        if (to.world != from) Bukkit.server.pluginManager.callEvent(PlayerChangedWorldEvent(this))
        return true
    }
}
