// Stand-in for a Bukkit server, which cannot be had here: it loads plug-in jars from plugins/ and
// runs console lines as commands, players and game events. No game runs in it.
package org.bukkit

import java.io.File
import java.io.PrintStream
import java.net.URLClassLoader
import java.util.UUID
import org.bukkit.block.Block
import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.command.ConsoleCommandSender
import org.bukkit.entity.Player
import org.bukkit.event.Event
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.event.block.BlockPlaceEvent
import org.bukkit.event.entity.EntityDamageEvent
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.event.player.PlayerVelocityEvent
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.java.JavaPlugin
import org.yaml.snakeyaml.Yaml

/** A server whose working folder is [worldContainer]; what it says goes to [out]. */
class Server(val worldContainer: File, val out: PrintStream = System.out) {
    val pluginManager = PluginManager()
    private val worlds = LinkedHashMap<String, World>()
    private val players = HashMap<String, Player>()
    private val commands = HashMap<String, Command>()
    private val console = object : ConsoleCommandSender {
        override val isOp = true
        override fun hasPermission(name: String) = true
        override fun sendMessage(message: String) = out.println(message)
    }

    init {
        Bukkit.server = this
        createWorld("world")
    }

    fun getWorld(name: String) = worlds[name]

    fun getWorlds() = worlds.values.toList()

    /** The online player whose name is [name] or starts with it, in any case; the shortest name wins. */
    fun getPlayer(name: String) = players.values.filter { it.isOnline && it.name.startsWith(name, true) }.minByOrNull { it.name.length }

    /** The main world and a world with players in it stay loaded. */
    fun unloadWorld(world: World) = world != worlds.values.first() && players.values.none { it.isOnline && it.world == world } &&
        worlds.remove(world.name) != null

    /** The loaded world of that name, else its folder loaded or made; each world folder has a uid.dat. */
    fun createWorld(name: String) = worlds.getOrPut(name) {
        val uid = File(worldContainer, "$name/uid.dat")
        if (!uid.exists()) uid.apply { parentFile.mkdirs() }.writeText(UUID.randomUUID().toString())
        World(name)
    }

    /** Loads a plug-in from a jar or a class folder by its plugin.yml, and enables it. */
    fun loadPlugin(file: File) {
        val loader = URLClassLoader(arrayOf(file.toURI().toURL()), javaClass.classLoader)
        val description = loader.findResource("plugin.yml").openStream().use { Yaml().load<Map<String, Any?>>(it) }
        val plugin = loader.loadClass(description["main"] as String).getDeclaredConstructor().newInstance() as JavaPlugin
        plugin.server = this
        plugin.dataFolder = File(worldContainer, "plugins/${description["name"]}")
        (description["commands"] as Map<*, *>).keys.forEach { name -> commands["$name"] = Command().also { plugin.commands["$name"] = it } }
        out.println("Enabling ${description["name"]}")
        // Only onEnable is called; Bukkit calls onLoad before it.
        plugin.onEnable()
    }

    private fun dispatch(sender: CommandSender, words: List<String>) {
        val label = words[0].removePrefix("/")
        val command = commands[label] ?: return sender.sendMessage("Unknown command: $label")
        command.execute(sender, label, words.drop(1).toTypedArray())
    }

    /** Runs one console line. */
    fun run(line: String) {
        val words = line.trim().split(Regex("\\s+"))
        val player by lazy { getPlayer(words[1]) ?: error("${words[1]} is not online.") }
        when (words[0]) {
            "join" -> {
                val joined = players.getOrPut(words[1].lowercase()) { Player(words[1], worlds.getValue("world").spawnLocation) }
                joined.attachments.clear()
                joined.isOnline = true
                pluginManager.callEvent(PlayerJoinEvent(joined))
            }
            "quit" -> pluginManager.callEvent(PlayerQuitEvent(player)).also { player.isOnline = false }
            "op", "deop" -> player.isOp = words[0] == "op"
            "as" -> dispatch(player, words.drop(2))
            "tp" -> player.teleport(Location(words.getOrNull(5)?.let { worlds.getValue(it) } ?: player.world, words[2].toDouble(), words[3].toDouble(), words[4].toDouble()))
            "break" -> printCancelled(BlockBreakEvent(player))
            "place" -> printCancelled(BlockPlaceEvent(player))
            "click" -> printCancelled(PlayerInteractEvent(player, Block(Material.valueOf(words[2].uppercase()))))
            "damage" -> printCancelled(EntityDamageEvent(player))
            "push" -> printCancelled(PlayerVelocityEvent(player))
            "list" -> players.values.filter { it.isOnline }.forEach {
                out.println("${it.name} ${it.world.name} ${it.location.x} ${it.location.y} ${it.location.z} ${it.listName}")
            }
            else -> dispatch(console, words)
        }
    }

    private fun printCancelled(event: Event) = out.println("cancelled: ${pluginManager.callEvent(event).isCancelled}")
}

/** Loads each jar in plugins/ of the working folder, then reads console lines until stop. */
fun main() {
    val server = Server(File("").absoluteFile)
    File("plugins").listFiles { file -> file.name.endsWith(".jar") }?.forEach { server.loadPlugin(it) }
    println("Ready; type a command, or stop.")
    while (true) {
        val line = readlnOrNull()?.takeIf { it.trim() != "stop" } ?: break
        if (line.isNotBlank()) runCatching { server.run(line) }.onFailure { println("Error: ${it.message}") }
    }
}
