// Stand-in for the Bukkit API, which cannot be had here: only what WorldControl calls.
package org.bukkit.event.entity

import org.bukkit.entity.Entity
import org.bukkit.event.Event

/**
 * Bukkit's event also carries a cause and damage.
 */
class EntityDamageEvent(val entity: Entity) : Event()
