/*
 * A mutable box for one nullable value, shared by reference between callers.
 */
package app.tasks

class ValueHolder(@JvmField var value: Any?)
