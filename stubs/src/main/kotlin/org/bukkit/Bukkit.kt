// Stand-in for the Bukkit API, which cannot be had here: only what WorldControl calls.
package org.bukkit

import java.io.File

/** Static entry point; every call goes to the running server. */
object Bukkit {
    lateinit var server: Server

    fun getWorld(name: String) = server.getWorld(name)
    fun getWorlds() = server.getWorlds()
    fun getWorldContainer(): File = server.worldContainer
    fun getPlayer(name: String) = server.getPlayer(name)
    /**
     * Ignores save, unlike Bukkit, which saves the world first when it is true.
     */
    fun unloadWorld(world: World, save: Boolean) = server.unloadWorld(world)
}

class World(val name: String) {
    val spawnLocation get() = Location(this, 0.0, 64.0, 0.0)
}

class WorldCreator(val name: String) {
    fun createWorld(): World? = Bukkit.server.createWorld(name)
}

class Location(val world: World?, val x: Double, val y: Double, val z: Double, val yaw: Float = 0f, val pitch: Float = 0f)

enum class Material { OAK_DOOR, IRON_DOOR, OAK_TRAPDOOR, STONE_BUTTON, OAK_BUTTON, LEVER, OAK_FENCE_GATE, STONE, DIRT, OAK_PLANKS }
