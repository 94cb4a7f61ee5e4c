// Stand-in for the Bukkit API, which cannot be had here: only what WorldControl calls.
package org.bukkit.event.block

import org.bukkit.entity.Player
import org.bukkit.event.Event

/**
 * Holds no block, unlike Bukkit's event.
 */
class BlockBreakEvent(val player: Player) : Event()

class BlockPlaceEvent(val player: Player) : Event()
