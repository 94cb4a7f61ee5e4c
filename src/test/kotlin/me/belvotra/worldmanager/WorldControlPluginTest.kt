/*
 * Drives the WorldControl plug-in end to end. Each test gets an empty folder, starts a server on
 * it, loads the plug-in from target/classes and feeds it console lines through run. Results are
 * checked in three places: the console text captured in output, the YAML files the plug-in writes
 * under plugins/WorldControl, and the world folders and player state the server keeps. Every
 * Server sets Bukkit.server when it is built, so helpers that go through Bukkit reach the newest
 * server. A second Server on the same folder therefore acts as a restart that keeps only what is
 * on disk.
 */
package me.belvotra.worldmanager

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.Server
import org.bukkit.configuration.file.YamlConfiguration
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Console lines on the stand-in server of stubs/, with the plug-in loaded from the build output. */
class WorldControlPluginTest {
    /**
     * JUnit gives each test a new empty folder, which serves as the world container, so world
     * folders and plugins/WorldControl never leak between tests.
     */
    @TempDir
    lateinit var dir: File
    /**
     * Shared by every server a test builds, so output from a restarted server lands here too.
     */
    private val output = ByteArrayOutputStream()

    @BeforeEach
    fun start() {
        // The path is relative to the working directory, so the plug-in classes and its plugin.yml
        // must already be built there, or findResource gives null and setup fails.
        Server(dir, PrintStream(output, true)).loadPlugin(File("target/classes"))
    }

    private fun run(vararg lines: String): String {
        // Clearing first makes the returned text hold only what these lines printed, not setup or
        // earlier calls.
        output.reset()
        lines.forEach { Bukkit.server.run(it) }
        return output.toString()
    }

    /**
     * Reads the file from disk on each call, so it shows what the plug-in last saved.
     */
    private fun data(name: String) = YamlConfiguration.loadConfiguration(File(dir, "plugins/WorldControl/$name"))

    /**
     * Lookup matches a name prefix in any case; the !! throws when no online player matches.
     */
    private fun player(name: String) = Bukkit.getPlayer(name)!!

    /**
     * The server writes a random UUID into uid.dat when it makes a world folder that lacks one.
     */
    private fun uid(world: String) = File(dir, "$world/uid.dat").readText()

    // One test a job

    @Test
    fun `start creates the four data files`() {
        // Set equality demands exactly these four names in any order, with no extra files.
        val files = File(dir, "plugins/WorldControl").list()!!.toSet()
        assertEquals(setOf("permissions.yml", "joinspawn.yml", "worldprotection.yml", "playerpositions.yml"), files)
    }

    @Test
    fun `world creates a world and takes a player back to its last place`() {
        run("join Bob", "tp Bob 5 70 5")
        // nether is not loaded yet, so the command has to create it before teleporting.
        assertTrue("Bob has been teleported to world nether." in run("world nether Bob"))
        assertEquals("nether", player("Bob").world.name)
        // The world spawn is at x 0, so x 5 proves the saved place was used instead.
        run("world world Bob")
        assertEquals(5.0, player("Bob").location.x)
    }

    @Test
    fun `copyworld copies the folder and loads the copy`() {
        File(dir, "world/region").mkdirs()
        File(dir, "world/region/r.0.0.mca").writeText("blocks")
        assertTrue("copied to copy and loaded" in run("copyworld world copy"))
        assertEquals("blocks", File(dir, "copy/region/r.0.0.mca").readText())
        // The top-level uid.dat is not copied, so the server writes a fresh random one when it
        // loads the copy.
        assertNotEquals(uid("world"), uid("copy"))
        assertEquals("copy", Bukkit.getWorld("copy")!!.name)
    }

    @Test
    fun `deleteworld unloads the world and deletes its folder`() {
        // Bob leaves old again first, because the server refuses to unload a world that has an
        // online player in it.
        run("join Bob", "world old Bob", "world world Bob")
        assertTrue("World old has been deleted." in run("deleteworld old"))
        assertNull(Bukkit.getWorld("old"))
        assertFalse(File(dir, "old").exists())
        assertTrue("World folder does not exist." in run("deleteworld old"))
        // The first loaded world is never unloaded, so deletion stops and its folder stays.
        assertTrue("World world could not be unloaded." in run("deleteworld world"))
        assertTrue(File(dir, "world/uid.dat").exists())
    }

    @Test
    fun `listworlds names the loaded worlds`() {
        Bukkit.server.createWorld("nether")
        // Worlds are listed in creation order; world is made when the server starts.
        assertTrue("Loaded worlds: world, nether" in run("listworlds"))
    }

    @Test
    fun `addpermission stores the node and grants it to an online player`() {
        // bo reaches Bob by prefix, and both nodes are stored under the full name Bob.
        run("join Bob", "addpermission a.b Bob", "addpermission c.d bo")
        assertEquals(listOf("a.b", "c.d"), data("permissions.yml").getStringList("Bob"))
        assertTrue(player("Bob").hasPermission("a.b"))
    }

    @Test
    fun `removepermission removes the stored node and denies it`() {
        run("join Bob", "addpermission a.b Bob", "addpermission c.d Bob", "removepermission a.b bob")
        assertEquals(listOf("c.d"), data("permissions.yml").getStringList("Bob"))
        assertFalse(player("Bob").hasPermission("a.b"))
    }

    @Test
    fun `removeallpermissions empties the list and denies every effective node`() {
        run("join Bob", "addpermission a.b Bob", "addpermission c.d Bob", "removeallpermissions bob")
        assertEquals(emptyList(), data("permissions.yml").getStringList("Bob"))
        assertFalse(player("Bob").hasPermission("a.b") || player("Bob").hasPermission("c.d"))
    }

    @Test
    fun `setjoinspawn stores the player's place`() {
        // Ann needs op because hasPermission falls back to isOp for nodes with no attachment.
        run("join Ann", "op Ann", "tp Ann 1 2 3", "as Ann setjoinspawn")
        val spawn = data("joinspawn.yml")
        assertEquals("world", spawn.getString("world"))
        assertEquals(listOf(1.0, 2.0, 3.0), listOf("x", "y", "z").map { spawn.getDouble(it) })
    }

    @Test
    fun `spawn saves the place and teleports to the join spawn, or says none is set`() {
        run("join Ann", "op Ann")
        assertTrue("Join spawn point is not set." in run("as Ann spawn"))
        // Ann sets the spawn at 1 2 3 in world, then stands at 7 8 9 in nether when she calls
        // spawn.
        run("tp Ann 1 2 3", "as Ann setjoinspawn", "world nether Ann", "tp Ann 7 8 9", "as Ann spawn")
        assertEquals(1.0, player("Ann").location.x)
        // Positions are keyed by player id, then world name, then axis.
        assertEquals(7.0, data("playerpositions.yml").getDouble("${player("Ann").uniqueId}.nether.x"))
    }

    @Test
    fun `writeprotection takes on and off in any case and refuses other values`() {
        run("writeprotection world ON")
        assertTrue(data("worldprotection.yml").getBoolean("world", false))
        run("writeprotection world Off")
        assertTrue("Usage" in run("writeprotection world yes"))
        assertEquals(false, data("worldprotection.yml").getBoolean("world", true))
    }

    @Test
    fun `join grants stored nodes, names the world and goes to the join spawn, after a restart`() {
        // Bob gets the node while offline, so only permissions.yml holds it.
        run("join Ann", "op Ann", "tp Ann 1 2 3", "as Ann setjoinspawn", "addpermission a.b Bob")
        // The new server has no players or attachments, so join must rebuild everything from the
        // saved files.
        Server(dir, PrintStream(output, true)).loadPlugin(File("target/classes"))
        run("join Bob")
        assertTrue(player("Bob").hasPermission("a.b"))
        // The tag is a colour code, the world name with a capital first letter, then a reset
        // colour.
        assertEquals("§a[World]§f Bob", player("Bob").listName)
        assertEquals(3.0, player("Bob").location.z)
    }

    @Test
    fun `a world change renames the player and saves its place in both worlds`() {
        run("join Bob", "tp Bob 1 2 3")
        // Calling teleport directly fires the teleport and changed-world events without any
        // command.
        player("Bob").teleport(Location(Bukkit.server.createWorld("nether"), 4.0, 5.0, 6.0))
        assertEquals("§a[Nether]§f Bob", player("Bob").listName)
        assertEquals(4.0, data("playerpositions.yml").getDouble("${player("Bob").uniqueId}.nether.x"))
        assertEquals(1.0, data("playerpositions.yml").getDouble("${player("Bob").uniqueId}.world.x"))
    }

    @Test
    fun `write protection cancels a non-op's block changes with a message`() {
        // Bob is not op, and a door counts as a protected click, so each of the three events is
        // cancelled and gives one message.
        val out = run("writeprotection world on", "join Bob", "break Bob STONE", "place Bob STONE", "click Bob OAK_DOOR")
        assertEquals(3, out.lines().count { it == "cancelled: true" })
        assertEquals(3, out.lines().count { it == "[Bob] §cThis world is write-protected!" })
    }

    @Test
    fun `spawn protection cancels damage and pushes in a world named spawn in any case`() {
        run("join Bob")
        // dropLast removes the empty string that follows the final newline.
        assertEquals(listOf("cancelled: false", "cancelled: false"), run("damage Bob", "push Bob").lines().dropLast(1))
        // The capital S checks that the world name spawn is matched in any case.
        run("world Spawn Bob")
        assertEquals(listOf("cancelled: true", "cancelled: true"), run("damage Bob", "push Bob").lines().dropLast(1))
    }

    @Test
    fun `quit saves the player's place`() {
        // let only reads Bob's id once the two lines have run.
        val id = run("join Bob", "tp Bob 1 2 3").let { player("Bob").uniqueId }
        run("quit Bob")
        assertEquals(2.0, data("playerpositions.yml").getDouble("$id.world.y"))
    }

    // The rules the jobs rest on

    @Test
    fun `a missing node is refused, and creating a world needs its own node`() {
        // Bob is not op and holds no nodes, so each of these ten commands must refuse him.
        val commands = listOf("world world", "copyworld a b", "deleteworld a", "listworlds", "writeprotection world on",
            "setjoinspawn", "spawn", "addpermission a Bob", "removepermission a Bob", "removeallpermissions Bob")
        val out = run("join Bob", *commands.map { "as Bob $it" }.toTypedArray())
        assertEquals(commands.size, out.lines().count { it.startsWith("[Bob] §cNo permission") })
        // With the teleport node, world gets past the first check to the separate node for
        // creating a world.
        run("addpermission worldcontrol.teleport Bob")
        assertTrue("No permission to create worlds!" in run("as Bob world nether"))
        assertFalse(File(dir, "nether").exists())
    }

    @Test
    fun `an op manages permissions even when the manage node is denied`() {
        // The denied attachment overrides op in hasPermission, so success here means op is checked
        // on its own.
        run("join Ann", "op Ann", "as Ann removepermission worldcontrol.permission.manage Ann")
        assertTrue("saved for Bob" in run("as Ann addpermission a.b Bob"))
    }

    @Test
    fun `wrong argument counts show the usage`() {
        // Each of these seven lines lacks one argument.
        val out = run("world", "copyworld a", "deleteworld", "addpermission a", "removepermission a", "removeallpermissions",
            "writeprotection world")
        assertEquals(7, out.lines().count { it.startsWith("§cUsage: ") })
    }

    @Test
    fun `the console needs a player, and an unknown player is refused`() {
        // setjoinspawn and spawn give the first message; world with no target from the console,
        // and with an unknown name, give the second.
        val out = run("setjoinspawn", "spawn", "world world", "world world Nobody")
        assertEquals(2, out.lines().count { it == "§cOnly players can execute this command." })
        assertEquals(2, out.lines().count { it == "§cPlayer not found or sender is not a player." })
    }

    @Test
    fun `copyworld and deleteworld refuse names outside the container, a missing source and an existing target`() {
        // The first four names resolve outside the container or to the container itself; the last
        // two test a missing source and an existing target.
        val out = run("copyworld world ../${dir.name}-out", "copyworld . copy", "deleteworld .", "deleteworld ../world",
            "copyworld nothing copy", "copyworld world world")
        assertEquals(4, out.lines().count { it == "§cInvalid world name." })
        assertFalse(File(dir.parentFile, "${dir.name}-out").exists() || File(dir, "copy").exists())
        // deleteworld . must leave the container's contents untouched.
        assertTrue(File(dir, "world/uid.dat").exists())
        assertTrue("Source world does not exist." in out && "Target world already exists." in out)
    }

    @Test
    fun `copyworld leaves out only the top-level uid_dat and session_lock`() {
        // A top-level uid.dat already exists from server start; the nested copies of both names
        // should be copied.
        listOf("session.lock", "region/uid.dat", "region/session.lock").forEach { File(dir, "world/$it").apply { parentFile.mkdirs() }.writeText(it) }
        run("copyworld world copy")
        assertFalse(File(dir, "copy/session.lock").exists())
        assertEquals("region/uid.dat", File(dir, "copy/region/uid.dat").readText())
        assertTrue(File(dir, "copy/region/session.lock").exists())
    }

    @Test
    fun `write protection lets an op through and leaves other blocks and worlds alone`() {
        run("writeprotection world on", "join Ann", "op Ann", "join Bob")
        // Ann is op, STONE is not a clicked block that is guarded, and open is an unprotected
        // world, so none is cancelled; the world line prints no cancelled line.
        val out = run("break Ann STONE", "click Bob STONE", "world open Bob", "break Bob STONE")
        assertEquals(3, out.lines().count { it == "cancelled: false" })
    }
}
