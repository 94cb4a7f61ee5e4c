/*
 * Manages worlds, per-player permissions, a join spawn, per-world write protection and per-world
 * player positions for a Bukkit server. onEnable binds the command executors and listeners and
 * loads four YAML files from the plugin data folder into lateinit fields; the nested classes that
 * need this state reach it through the plugin instance passed to them, and each change is saved to
 * its file at once. Positions are saved per player and world before a move, from /world, /spawn
 * and the teleport and quit events, and read back by /world and the world-change event. Folder
 * copies and deletes are limited to the server's world container by a canonical-path check.
 */
package me.belvotra.worldmanager

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.WorldCreator
import org.bukkit.command.BlockCommandSender
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.command.ConsoleCommandSender
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.event.block.BlockPlaceEvent
import org.bukkit.event.entity.EntityDamageEvent
import org.bukkit.event.player.PlayerChangedWorldEvent
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.event.player.PlayerTeleportEvent
import org.bukkit.event.player.PlayerVelocityEvent
import org.bukkit.plugin.java.JavaPlugin

/**
 * Holds the four data files and their loaded YAML trees; the nested executors and listeners go
 * through its methods for all stored state.
 */
class WorldControlPlugin : JavaPlugin() {
    override fun onEnable() {
        // getCommand returns null for a command missing from the plugin description, and the safe
        // call then leaves that command unbound.
        getCommand("world")?.setExecutor(WorldCommand(this))
        getCommand("copyworld")?.setExecutor(CopyWorldCommand())
        getCommand("deleteworld")?.setExecutor(DeleteWorldCommand())
        getCommand("listworlds")?.setExecutor(ListWorldsCommand())
        getCommand("addpermission")?.setExecutor(AddPermissionCommand(this))
        getCommand("removepermission")?.setExecutor(RemovePermissionCommand(this))
        getCommand("removeallpermissions")?.setExecutor(RemoveAllPermissionsCommand(this))
        getCommand("setjoinspawn")?.setExecutor(SetJoinSpawnCommand(this))
        getCommand("spawn")?.setExecutor(SpawnCommand(this))
        getCommand("writeprotection")?.setExecutor(WriteProtectionCommand(this))
        // This listener reads no stored state, so it can be registered before the data files are
        // loaded.
        server.pluginManager.registerEvents(SpawnProtectionListener(), this)
        // Each data file is created empty when absent, so on a first run loadConfiguration starts
        // from an empty tree rather than failing on a missing file.
        if (!dataFolder.exists()) dataFolder.mkdirs()
        permissionsFile = File(dataFolder, "permissions.yml")
        if (!permissionsFile.exists()) permissionsFile.createNewFile()
        permissionsConfig = YamlConfiguration.loadConfiguration(permissionsFile)
        joinSpawnFile = File(dataFolder, "joinspawn.yml")
        if (!joinSpawnFile.exists()) joinSpawnFile.createNewFile()
        joinSpawnConfig = YamlConfiguration.loadConfiguration(joinSpawnFile)
        worldProtectionFile = File(dataFolder, "worldprotection.yml")
        if (!worldProtectionFile.exists()) worldProtectionFile.createNewFile()
        worldProtectionConfig = YamlConfiguration.loadConfiguration(worldProtectionFile)
        playerPositionsFile = File(dataFolder, "playerpositions.yml")
        if (!playerPositionsFile.exists()) playerPositionsFile.createNewFile()
        playerPositionsConfig = YamlConfiguration.loadConfiguration(playerPositionsFile)
        // These two listeners read the configs, so they are registered only after all four
        // lateinit fields are set; a handler touching an unset one would throw.
        server.pluginManager.registerEvents(PlayerJoinListener(this), this)
        server.pluginManager.registerEvents(WorldProtectionListener(this), this)
    }

    /**
     * All eight fields are set in onEnable; any method below that runs before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var permissionsFile: File
    private lateinit var permissionsConfig: YamlConfiguration
    private lateinit var joinSpawnFile: File
    private lateinit var joinSpawnConfig: YamlConfiguration
    private lateinit var worldProtectionFile: File
    private lateinit var worldProtectionConfig: YamlConfiguration
    // Spielerpositionen pro Welt
    private lateinit var playerPositionsFile: File
    /**
     * Nested as uuid, then world name, then x, y, z, yaw, pitch and world, because the YAML path
     * separator is a dot; a world name with a dot in it nests one level deeper, the same way for
     * save and load.
     */
    private lateinit var playerPositionsConfig: YamlConfiguration

    /**
     * Returns the list stored under the UUID string, or an empty list when the key is absent. UUID
     * keys and name keys share the same top-level namespace of permissions.yml.
     */
    fun getPlayerPermissions(uuid: UUID): MutableList<String> {
        return permissionsConfig.getStringList(uuid.toString())
    }

    /**
     * A permission already listed leaves the file untouched; otherwise the list is written back
     * with set and saved right away. A failing save throws to the caller.
     */
    fun addPlayerPermission(uuid: UUID, permission: String) {
        val perms = permissionsConfig.getStringList(uuid.toString())
        if (!perms.contains(permission)) {
            perms.add(permission)
            permissionsConfig.set(uuid.toString(), perms)
            permissionsConfig.save(permissionsFile)
        }
    }

    /**
     * Writes only when the permission is present, removing one occurrence; an absent key or
     * permission changes nothing.
     */
    fun removePlayerPermission(uuid: UUID, permission: String) {
        val perms = permissionsConfig.getStringList(uuid.toString())
        if (perms.contains(permission)) {
            perms.remove(permission)
            permissionsConfig.set(uuid.toString(), perms)
            permissionsConfig.save(permissionsFile)
        }
    }

    /**
     * Keeps the key but stores an empty list, so later lookups return empty just as for an unknown
     * key.
     */
    fun removeAllPlayerPermissions(uuid: UUID) {
        permissionsConfig.set(uuid.toString(), emptyList<String>())
        permissionsConfig.save(permissionsFile)
    }

    /**
     * Name keys are the exact player name and YAML keys are case-sensitive, so a grant stored
     * under a lowercased name does not match a player whose name starts with a capital.
     */
    fun getPlayerPermissionsByName(name: String): MutableList<String> {
        return permissionsConfig.getStringList(name)
    }

    /**
     * Same rules as addPlayerPermission, keyed by player name; this is the variant the permission
     * commands and the join listener use.
     */
    fun addPlayerPermissionByName(name: String, permission: String) {
        val perms = permissionsConfig.getStringList(name)
        if (!perms.contains(permission)) {
            perms.add(permission)
            permissionsConfig.set(name, perms)
            permissionsConfig.save(permissionsFile)
        }
    }

    /**
     * Same rules as removePlayerPermission, keyed by player name.
     */
    fun removePlayerPermissionByName(name: String, permission: String) {
        val perms = permissionsConfig.getStringList(name)
        if (perms.contains(permission)) {
            perms.remove(permission)
            permissionsConfig.set(name, perms)
            permissionsConfig.save(permissionsFile)
        }
    }

    /**
     * Leaves an empty list under the name, like removeAllPlayerPermissions.
     */
    fun removeAllPlayerPermissionsByName(name: String) {
        permissionsConfig.set(name, emptyList<String>())
        permissionsConfig.save(permissionsFile)
    }

    // TabList-Prefix: [Worldname] vor PlayerName setzen
    fun updatePlayerListName(player: Player) {
        // Uppercases only the first character: world_nether gives §a[World_nether]§f before the
        // player name, the § codes switching the tab list text to green and back to white.
        val worldName = player.world.name.replaceFirstChar { it.uppercase() }
        player.setPlayerListName("§a[$worldName]§f ${player.name}")
    }

    /**
     * Reapplies stored permissions and the tab list prefix on join, and refreshes the prefix after
     * each world change.
     */
    class PlayerJoinListener(private val plugin: WorldControlPlugin) : Listener {
        @EventHandler
        fun onPlayerJoin(event: PlayerJoinEvent) {
            // Reads by the player's current name; each stored permission is granted with value
            // true on a new attachment owned by this plugin.
            val perms = plugin.getPlayerPermissionsByName(event.player.name)
            perms.forEach { perm ->
                event.player.addAttachment(plugin, perm, true)
            }
            plugin.updatePlayerListName(event.player)
            // Zum Join-Spawn teleportieren
            val joinLoc = plugin.loadJoinSpawn()
            // No teleport happens when no join spawn is saved or its world is not loaded, since
            // loadJoinSpawn returns null in both cases.
            if (joinLoc != null) {
                event.player.teleport(joinLoc)
            }
        }

        @EventHandler
        fun onPlayerChangedWorld(event: PlayerChangedWorldEvent) {
            plugin.updatePlayerListName(event.player)
        }
    }

    /**
     * Handles /world with a world name and an optional player: loads or creates the world on
     * demand, then moves the target to its last saved place there or to the world spawn.
     */
    class WorldCommand(private val plugin: WorldControlPlugin) : CommandExecutor {
        override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
            if (!sender.hasPermission("worldcontrol.teleport")) {
                sender.sendMessage("§cNo permission!")
                return true
            }
            if (args.isEmpty()) {
                sender.sendMessage("§cUsage: /world <worldname> [player]")
                return true
            }
            val worldName = args[0]
            // Bukkit.getWorld finds only loaded worlds, so an existing but unloaded world folder
            // also goes through WorldCreator, which loads it from disk; both cases need
            // worldcontrol.create.
            var world = Bukkit.getWorld(worldName)
            if (world == null) {
                if (!sender.hasPermission("worldcontrol.create")) {
                    sender.sendMessage("§cNo permission to create worlds!")
                    return true
                }
                // createWorld can return null; the flow still reaches the target check and then
                // reports that the world could not be loaded.
                world = WorldCreator(worldName).createWorld()
                if (world != null) sender.sendMessage("§aWorld $worldName has been created.")
            }
            // With a second argument the named online player is the target, otherwise the sender
            // if it is a player; the console without a name, or an unknown name, ends here.
            val target = if (args.size > 1) Bukkit.getPlayer(args[1]) else sender as? Player
            if (target == null) {
                sender.sendMessage("§cPlayer not found or sender is not a player.")
                return true
            }
            // Merke die letzte Position im aktuellen Welt-Slot
            plugin.savePlayerWorldPosition(target)
            // The save above runs before this check, so the current slot is updated even when the
            // world failed to load.
            if (world != null) {
                // Teleportiere zur letzten bekannten Position im Ziel-Welt-Slot, falls vorhanden
                val lastLoc = plugin.loadPlayerWorldPosition(target, world.name)
                // A position saved for this player in this world wins; loadPlayerWorldPosition
                // returns null when none exists.
                if (lastLoc != null) {
                    // A teleport to another world also fires the listener's teleport and
                    // world-change handlers, which save positions again.
                    target.teleport(lastLoc)
                } else {
                    target.teleport(world.spawnLocation)
                }
                sender.sendMessage("§a${target.name} has been teleported to world $worldName.")
            } else {
                sender.sendMessage("§cWorld could not be loaded.")
            }
            return true
        }
    }

    class CopyWorldCommand : CommandExecutor {
        override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
            if (!sender.hasPermission("worldcontrol.copy")) {
                sender.sendMessage("§cNo permission!")
                return true
            }
            if (args.size != 2) {
                sender.sendMessage("§cUsage: /copyworld <source> <target>")
                return true
            }
            // Both names are resolved inside the world container and checked before any file is
            // touched; for example ../plugins resolves outside it and a/.. resolves to the
            // container itself, and both are refused.
            val src = args[0]
            val dest = args[1]
            val srcDir = File(Bukkit.getWorldContainer(), src)
            val destDir = File(Bukkit.getWorldContainer(), dest)
            if (!isInsideWorldContainer(srcDir) || !isInsideWorldContainer(destDir)) {
                sender.sendMessage("§cInvalid world name.")
                return true
            }
            if (!srcDir.exists()) {
                sender.sendMessage("§cSource world does not exist.")
                return true
            }
            // An existing target is refused, so a copy never merges into or overwrites another
            // world folder.
            if (destDir.exists()) {
                sender.sendMessage("§cTarget world already exists.")
                return true
            }
            try {
                // After the files are copied, createWorld loads the new folder as a world under
                // the target name.
                copyWorldFolder(srcDir, destDir)
                // Neue Welt direkt laden
                WorldCreator(dest).createWorld()
                sender.sendMessage("§aWorld $src has been copied to $dest and loaded.")
            } catch (e: Exception) {
                sender.sendMessage("§cError while copying: ${e.message}")
            }
            return true
        }
    }

    /**
     * Handles /deleteworld: unloads the world if loaded, then removes its folder inside the world
     * container.
     */
    class DeleteWorldCommand : CommandExecutor {
        override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
            if (!sender.hasPermission("worldcontrol.delete")) {
                sender.sendMessage("§cNo permission!")
                return true
            }
            if (args.size != 1) {
                sender.sendMessage("§cUsage: /deleteworld <worldname>")
                return true
            }
            val worldName = args[0]
            // The container check comes before unloading, so a name resolving outside the
            // container never unloads a world.
            if (!isInsideWorldContainer(File(Bukkit.getWorldContainer(), worldName))) {
                sender.sendMessage("§cInvalid world name.")
                return true
            }
            // Welt entladen (falls geladen)
            val world = Bukkit.getWorld(worldName)
            if (world != null) {
                // The world is unloaded and saved before its folder is removed, because a loaded
                // world keeps its files open and writes them again on save. A world that stays
                // loaded, such as the main world or one with players in it, is not deleted.
                if (!Bukkit.unloadWorld(world, true)) {
                    sender.sendMessage("§cWorld $worldName could not be unloaded.")
                    return true
                }
            }
            // When the folder is missing, a world unloaded above stays unloaded and nothing is
            // deleted.
            val worldDir = File(Bukkit.getWorldContainer(), worldName)
            if (!worldDir.exists()) {
                sender.sendMessage("§cWorld folder does not exist.")
                return true
            }
            try {
                // deleteWorldFolder stops at the first entry it cannot remove, so a partly deleted
                // folder is possible; the error message is then sent instead of success.
                deleteWorldFolder(worldDir)
                sender.sendMessage("§aWorld $worldName has been deleted.")
            } catch (e: Exception) {
                sender.sendMessage("§cError while deleting: ${e.message}")
            }
            return true
        }
    }

    /**
     * Lists only loaded worlds by name; world folders that are not loaded are not shown.
     */
    class ListWorldsCommand : CommandExecutor {
        override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
            if (!sender.hasPermission("worldcontrol.list")) {
                sender.sendMessage("§cNo permission!")
                return true
            }
            val worlds = Bukkit.getWorlds().map { it.name }
            sender.sendMessage("§aLoaded worlds: ${worlds.joinToString(", ")}")
            return true
        }
    }

    class AddPermissionCommand(private val plugin: WorldControlPlugin) : CommandExecutor {
        override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
            if (!hasManagePermission(sender)) {
                sender.sendMessage("§cNo permission!")
                return true
            }
            if (args.size != 2) {
                sender.sendMessage("§cUsage: /addpermission <permission> <player>")
                return true
            }
            val perm = args[0]
            // An online player's name is taken as the server spells it, so the stored key matches
            // the name the join listener reads; an offline name is stored exactly as typed.
            val name = Bukkit.getPlayer(args[1])?.name ?: args[1]
            plugin.addPlayerPermissionByName(name, perm)
            val onlinePlayer = Bukkit.getPlayer(name)
            if (onlinePlayer != null) {
                // Applies the grant at once through a new attachment, so the player does not have
                // to rejoin.
                onlinePlayer.addAttachment(plugin, perm, true)
                sender.sendMessage("§aPermission '$perm' added to $name and saved.")
            } else {
                sender.sendMessage("§aPermission '$perm' saved for $name. Will be applied on next join.")
            }
            return true
        }
    }

    class RemovePermissionCommand(private val plugin: WorldControlPlugin) : CommandExecutor {
        override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
            if (!hasManagePermission(sender)) {
                sender.sendMessage("§cNo permission!")
                return true
            }
            if (args.size != 2) {
                sender.sendMessage("§cUsage: /removepermission <permission> <player>")
                return true
            }
            val perm = args[0]
            val name = Bukkit.getPlayer(args[1])?.name ?: args[1]
            plugin.removePlayerPermissionByName(name, perm)
            val onlinePlayer = Bukkit.getPlayer(name)
            if (onlinePlayer != null) {
                // Denies the permission for the current session through a new attachment with
                // value false; the stored list no longer has it, so the next join does not grant
                // it again.
                onlinePlayer.addAttachment(plugin, perm, false)
                sender.sendMessage("§aPermission '$perm' removed from $name and updated.")
            } else {
                sender.sendMessage("§aPermission '$perm' removed for $name. Will be updated on next join.")
            }
            return true
        }
    }

    class RemoveAllPermissionsCommand(private val plugin: WorldControlPlugin) : CommandExecutor {
        override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
            if (!hasManagePermission(sender)) {
                sender.sendMessage("§cNo permission!")
                return true
            }
            if (args.size != 1) {
                sender.sendMessage("§cUsage: /removeallpermissions <player>")
                return true
            }
            val name = Bukkit.getPlayer(args[0])?.name ?: args[0]
            plugin.removeAllPlayerPermissionsByName(name)
            val onlinePlayer = Bukkit.getPlayer(name)
            if (onlinePlayer != null) {
                // Every effective permission, whatever its source, is set to false for this
                // session; since the stored list is now empty, after a rejoin only grants from
                // other sources come back.
                for (perm in onlinePlayer.effectivePermissions) {
                    onlinePlayer.addAttachment(plugin, perm.permission, false)
                }
                sender.sendMessage("§aAll permissions removed from $name and updated.")
            } else {
                sender.sendMessage("§aAll permissions removed for $name. Will be updated on next join.")
            }
            return true
        }
    }

    companion object {
        @JvmStatic
        fun hasManagePermission(sender: CommandSender): Boolean {
            // Operators, holders of worldcontrol.permission.manage, the console and command blocks
            // pass; any other sender needs one of the first two.
            return sender.isOp || sender.hasPermission("worldcontrol.permission.manage") ||
                   sender is ConsoleCommandSender ||
                   sender is BlockCommandSender
        }

        @JvmStatic
        fun copyWorldFolder(src: File, dest: File) {
            // walkTopDown yields src itself first; its relative path is empty, so the first step
            // creates dest, and each directory comes before the files inside it.
            src.walkTopDown().forEach { file ->
                val relPath = file.relativeTo(src).path
                // The whole relative path is compared, so uid.dat and session.lock are skipped
                // only at the top of the world folder; a file of the same name in a subfolder is
                // still copied.
                val skipFiles = listOf("uid.dat", "session.lock")
                if (skipFiles.contains(relPath)) return@forEach
                val destFile = File(dest, relPath)
                if (file.isDirectory) {
                    destFile.mkdirs()
                } else {
                    destFile.parentFile.mkdirs()
                    // REPLACE_EXISTING lets a file overwrite one already at its target path; the
                    // command itself refuses a target folder that exists.
                    Files.copy(file.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
                }
            }
        }

        @JvmStatic
        fun deleteWorldFolder(dir: File) {
            // Bottom-up order deletes every file before its folder, because a folder can only be
            // removed once it is empty. A file that cannot be removed raises an error, so the
            // command does not report the world as deleted.
            dir.walkBottomUp().forEach { if (!it.delete()) throw IOException("${it.path} could not be deleted") }
        }

        private fun isInsideWorldContainer(dir: File): Boolean {
            // Both sides are made canonical, so .. segments and symbolic links are resolved before
            // comparing. Path.startsWith compares whole name elements, so with a container /srv a
            // path /srv2/x does not count as inside.
            val base = Bukkit.getWorldContainer().canonicalFile.toPath()
            val target = dir.canonicalFile.toPath()
            // The inequality refuses names that resolve to the container itself, such as a single
            // dot.
            return target != base && target.startsWith(base)
        }
    }

    /**
     * Stores the world by name and the coordinates at the top level of joinspawn.yml; a location
     * without a world sets world to null, which removes that key, so loadJoinSpawn then returns
     * null.
     */
    fun saveJoinSpawn(location: Location) {
        joinSpawnConfig.set("world", location.world?.name)
        joinSpawnConfig.set("x", location.x)
        joinSpawnConfig.set("y", location.y)
        joinSpawnConfig.set("z", location.z)
        joinSpawnConfig.set("yaw", location.yaw)
        joinSpawnConfig.set("pitch", location.pitch)
        joinSpawnConfig.save(joinSpawnFile)
    }

    /**
     * Returns null when no world is stored or that world is not loaded now; coordinates missing
     * from the file read as 0.0. yaw and pitch were saved as floats and are read back through
     * getDouble, then narrowed.
     */
    fun loadJoinSpawn(): Location? {
        val worldName = joinSpawnConfig.getString("world") ?: return null
        val world = Bukkit.getWorld(worldName) ?: return null
        val x = joinSpawnConfig.getDouble("x")
        val y = joinSpawnConfig.getDouble("y")
        val z = joinSpawnConfig.getDouble("z")
        val yaw = joinSpawnConfig.getDouble("yaw").toFloat()
        val pitch = joinSpawnConfig.getDouble("pitch").toFloat()
        return Location(world, x, y, z, yaw, pitch)
    }

    class SetJoinSpawnCommand(private val plugin: WorldControlPlugin) : CommandExecutor {
        override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
            // Player-only because the spawn is taken from the sender's own location, facing
            // included.
            if (sender !is Player) {
                sender.sendMessage("§cOnly players can execute this command.")
                return true
            }
            if (!sender.hasPermission("worldcontrol.setjoinspawn")) {
                sender.sendMessage("§cNo permission.")
                return true
            }
            val location = sender.location
            plugin.saveJoinSpawn(location)
            sender.sendMessage("§aJoin spawn point set!")
            return true
        }
    }

    class WriteProtectionCommand(private val plugin: WorldControlPlugin) : CommandExecutor {
        override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
            if (!sender.hasPermission("worldcontrol.writeprotection")) {
                sender.sendMessage("§cNo permission!")
                return true
            }
            if (args.size != 2) {
                sender.sendMessage("§cUsage: /writeprotection <worldname> <on|off>")
                return true
            }
            val worldName = args[0]
            // Lowercased first, so ON or Off are accepted as well.
            val value = args[1].lowercase()
            if (value != "on" && value != "off") {
                sender.sendMessage("§cUsage: /writeprotection <worldname> <on|off>")
                return true
            }
            val enabled = value == "on"
            // The world name is stored as typed, with no check that such a world exists; the
            // listener later matches it against the exact name of the world a player stands in.
            plugin.setWorldWriteProtection(worldName, enabled)
            sender.sendMessage("§aWrite protection for world '$worldName' is now ${if (enabled) "enabled" else "disabled"}.")
            return true
        }
    }

    /**
     * Names never set default to false, so a world is writable until protection is switched on.
     */
    fun isWorldWriteProtected(worldName: String): Boolean {
        return worldProtectionConfig.getBoolean(worldName, false)
    }

    fun setWorldWriteProtection(worldName: String, enabled: Boolean) {
        worldProtectionConfig.set(worldName, enabled)
        worldProtectionConfig.save(worldProtectionFile)
    }

    // --- Spieler-Weltpositionen ---
    fun savePlayerWorldPosition(player: Player) {
        // The key is the UUID plus the current world name, so each player keeps one slot per world
        // and a later save in that world overwrites it; each call writes the whole file.
        val key = "${player.uniqueId}.${player.world.name}"
        val loc = player.location
        playerPositionsConfig.set("$key.x", loc.x)
        playerPositionsConfig.set("$key.y", loc.y)
        playerPositionsConfig.set("$key.z", loc.z)
        playerPositionsConfig.set("$key.yaw", loc.yaw)
        playerPositionsConfig.set("$key.pitch", loc.pitch)
        // This world entry repeats the slot name; loadPlayerWorldPosition places the position in
        // the world named by its argument and does not read it.
        playerPositionsConfig.set("$key.world", loc.world?.name)
        playerPositionsConfig.save(playerPositionsFile)
    }

    fun loadPlayerWorldPosition(player: Player, worldName: String): Location? {
        val key = "${player.uniqueId}.$worldName"
        // Presence is judged by the x entry alone; a slot without x counts as empty.
        if (!playerPositionsConfig.contains("$key.x")) return null
        val x = playerPositionsConfig.getDouble("$key.x")
        val y = playerPositionsConfig.getDouble("$key.y")
        val z = playerPositionsConfig.getDouble("$key.z")
        val yaw = playerPositionsConfig.getDouble("$key.yaw").toFloat()
        val pitch = playerPositionsConfig.getDouble("$key.pitch").toFloat()
        // A saved slot still yields null when that world is not loaded now.
        val world = Bukkit.getWorld(worldName) ?: return null
        return Location(world, x, y, z, yaw, pitch)
    }

    // Schreibschutz der Welten, dazu Positionen bei Welt-Wechsel und Quit speichern
    class WorldProtectionListener(private val plugin: WorldControlPlugin) : Listener {
        @EventHandler
        fun onBlockBreak(event: BlockBreakEvent) {
            val player = event.player
            // Operators skip the checks in all three protection handlers of this listener.
            if (player.isOp) return
            val worldName = player.world.name
            // Protection is looked up by the world the player stands in, not by the block's world.
            if (plugin.isWorldWriteProtected(worldName)) {
                event.isCancelled = true
                player.sendMessage("§cThis world is write-protected!")
            }
        }

        @EventHandler
        fun onBlockPlace(event: BlockPlaceEvent) {
            val player = event.player
            if (player.isOp) return
            val worldName = player.world.name
            if (plugin.isWorldWriteProtected(worldName)) {
                event.isCancelled = true
                player.sendMessage("§cThis world is write-protected!")
            }
        }

        @EventHandler
        fun onPlayerInteract(event: PlayerInteractEvent) {
            val player = event.player
            if (player.isOp) return
            val worldName = player.world.name
            // Only clicks on a block are considered; clicks in the air pass.
            if (plugin.isWorldWriteProtected(worldName) && event.clickedBlock != null) {
                val type = event.clickedBlock!!.type.name
                // Matched by substring of the material name: OAK_DOOR, STONE_BUTTON, LEVER and
                // FENCE_GATE are blocked, while chests and other containers are not.
                if (type.contains("DOOR") || type.contains("TRAPDOOR") || type.contains("BUTTON") || type.contains("LEVER") || type.contains("GATE")) {
                    event.isCancelled = true
                    player.sendMessage("§cThis world is write-protected!")
                }
            }
        }

        /**
         * event.to can be null; its world then differs from the origin's world, so the position is
         * saved as well.
         */
        @EventHandler
        fun onPlayerTeleport(event: PlayerTeleportEvent) {
            // Called before a move to another world, while the player still stands in the world
            // being left, so its place there is saved; PlayerChangedWorldEvent comes too late.
            if (event.from.world != event.to?.world) plugin.savePlayerWorldPosition(event.player)
        }

        @EventHandler
        fun onPlayerChangedWorld(event: PlayerChangedWorldEvent) {
            val player = event.player
            // Runs after the move, so player.world is already the new world here and this save
            // writes the new world's slot.
            plugin.savePlayerWorldPosition(player)
            // Teleport zur letzten bekannten Position im neuen Welt-Slot, falls vorhanden
            val newWorldName = player.world.name
            val loc = plugin.loadPlayerWorldPosition(player, newWorldName)
            if (loc != null) {
                player.teleport(loc)
            }
        }

        @EventHandler
        fun onPlayerQuit(event: PlayerQuitEvent) {
            // Saves the slot of the world the player is in on leaving, so /world can return them
            // there on a later visit.
            plugin.savePlayerWorldPosition(event.player)
        }
    }

    /**
     * Applies in any world named spawn in any letter case, for example Spawn or SPAWN, and to all
     * players, operators included.
     */
    class SpawnProtectionListener : Listener {
        @EventHandler
        fun onPlayerDamage(event: EntityDamageEvent) {
            val entity = event.entity
            // Every damage cause is cancelled for players; other entities in that world still take
            // damage.
            if (entity is Player && entity.world.name.equals("spawn", ignoreCase = true)) {
                event.isCancelled = true
            }
        }
        @EventHandler
        fun onPlayerVelocity(event: PlayerVelocityEvent) {
            val player = event.player
            // Cancelling velocity changes keeps players in that world from being pushed, for
            // example by knockback.
            if (player.world.name.equals("spawn", ignoreCase = true)) {
                event.isCancelled = true
            }
        }
    }

    class SpawnCommand(private val plugin: WorldControlPlugin) : CommandExecutor {
        override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
            if (sender !is Player) {
                sender.sendMessage("§cOnly players can execute this command.")
                return true
            }
            if (!sender.hasPermission("worldcontrol.spawn")) {
                sender.sendMessage("§cNo permission.")
                return true
            }
            // Merke die letzte Position im aktuellen Welt-Slot
            plugin.savePlayerWorldPosition(sender)
            // The save above comes before this check, so the current slot is updated even when no
            // join spawn is set and the command stops here.
            val loc = plugin.loadJoinSpawn()
            if (loc == null) {
                sender.sendMessage("§cJoin spawn point is not set.")
                return true
            }
            // When the join spawn is in another world, this teleport fires the teleport handler
            // too, which saves the position again.
            sender.teleport(loc)
            sender.sendMessage("§aYou have been teleported to the join spawn!")
            return true
        }
    }
}
