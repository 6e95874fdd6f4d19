/*
 * Both fields are mutable and nullable, so either can be cleared after the controller closes;
 * Controller exposes its state untyped.
 */
package core

/**
 * A controller with the work pending for it; MultiTaskRunnable kind 12 closes the controller and
 * drops the pending work.
 */
class ControllerSession(@JvmField var controller: Controller?, @JvmField var pending: Runnable?) {
    interface Controller {
        /** A state.ControllerState. */
        val state: Any

        fun close()
    }
}
