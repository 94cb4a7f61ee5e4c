// Stand-in for the Bukkit API, which cannot be had here: only what WorldControl calls.
package org.bukkit.event.player

import org.bukkit.block.Block
import org.bukkit.entity.Player
import org.bukkit.event.Event

class PlayerJoinEvent(val player: Player) : Event()

class PlayerQuitEvent(val player: Player) : Event()

class PlayerChangedWorldEvent(val player: Player) : Event()

class PlayerInteractEvent(val player: Player, val clickedBlock: Block?) : Event()

class PlayerVelocityEvent(val player: Player) : Event()
