/*
 * Single shared AccessState with no data, exposed as a static field.
 */
package app.session

class EmptyState private constructor() : AccessState() {
    companion object {
        @JvmField
        val instance = EmptyState()
    }
}
