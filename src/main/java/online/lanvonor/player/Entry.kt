/*
 * One playlist asset; type WIDGET marks dynamic JSON content.
 */
package online.lanvonor.player

data class Entry(val id: String, val name: String, val type: String, val durationMs: Long, val bytes: Long, val fullVideo: Boolean = false) {
    val dynamic get() = type == WIDGET
}
