// Stand-in for the Bukkit API, which cannot be had here: only what WorldControl calls.
package org.bukkit.permissions

/**
 * Lacks the node's value, which Bukkit's info carries.
 */
class PermissionAttachmentInfo(val permission: String)
