/*
 * A fun interface, so a lambda converts to it directly.
 */
package core

fun interface RefreshTask {
    fun refresh()
}
