// Stand-in for the Bukkit API, which cannot be had here: only what WorldControl calls.
package org.bukkit.configuration.file

import java.io.File
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

/** A YAML file's values; a dotted path names a value in nested sections. */
class YamlConfiguration {
    private val root = LinkedHashMap<String, Any?>()

    private fun get(path: String): Any? = path.split('.').fold(root as Any?) { node, key -> (node as? Map<*, *>)?.get(key) }

    @Suppress("UNCHECKED_CAST")
    fun set(path: String, value: Any?) {
        val keys = path.split('.')
        val section = keys.dropLast(1).fold(root as MutableMap<String, Any?>) { map, key -> map.getOrPut(key) { LinkedHashMap<String, Any?>() } as MutableMap<String, Any?> }
        if (value == null) section.remove(keys.last()) else section[keys.last()] = value
    }

    fun contains(path: String) = get(path) != null

    fun getString(path: String) = get(path)?.toString()

    fun getDouble(path: String) = (get(path) as? Number)?.toDouble() ?: 0.0

    fun getBoolean(path: String, default: Boolean) = get(path) as? Boolean ?: default

    fun getStringList(path: String) = (get(path) as? List<*>).orEmpty().map { it.toString() }.toMutableList()

    /**
     * Writes without creating missing parent folders, unlike Bukkit, which creates them before
     * saving.
     */
    fun save(file: File) = file.writeText(Yaml(DumperOptions().apply { defaultFlowStyle = DumperOptions.FlowStyle.BLOCK }).dump(root))

    companion object {
        // A missing file throws from readText here, unlike Bukkit, which logs the error and
        // returns an empty configuration.
        @JvmStatic
        fun loadConfiguration(file: File) = YamlConfiguration().apply {
            (Yaml().load<Any?>(file.readText()) as? Map<*, *>)?.forEach { (key, value) -> root[key.toString()] = value }
        }
    }
}
