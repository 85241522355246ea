/*
 * One headline chunk to display, with its page among pages.
 */
package online.lanvonor.player

data class FooterStory(val title: String, val source: String, val category: String, val stale: Boolean, val page: Int = 1, val pages: Int = 1)
