/*
 * Two public mutable flags that tell whether a controller has closed or is closing.
 */
package state

class ControllerState(@JvmField var closed: Boolean, @JvmField var closing: Boolean)
