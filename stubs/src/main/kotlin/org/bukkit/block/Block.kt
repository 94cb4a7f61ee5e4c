// Stand-in for the Bukkit API, which cannot be had here: only what WorldControl calls.
package org.bukkit.block

import org.bukkit.Material

class Block(val type: Material)
