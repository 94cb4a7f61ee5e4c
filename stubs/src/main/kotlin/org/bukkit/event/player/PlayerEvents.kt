// Stand-in for the Bukkit API, which cannot be had here: only what WorldControl calls.
package org.bukkit.event.player

import org.bukkit.Location
import org.bukkit.block.Block
import org.bukkit.entity.Player
import org.bukkit.event.Event

class PlayerJoinEvent(val player: Player) : Event()

class PlayerQuitEvent(val player: Player) : Event()

class PlayerChangedWorldEvent(val player: Player) : Event()

/** Called before a player moves to [to]. */
class PlayerTeleportEvent(val player: Player, val from: Location, val to: Location?) : Event()

/**
 * Holds no action or item, unlike Bukkit.
 */
class PlayerInteractEvent(val player: Player, val clickedBlock: Block?) : Event()

class PlayerVelocityEvent(val player: Player) : Event()
