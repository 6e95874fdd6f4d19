/*
 * Runner is the contract: a settable pending flag and the method that runs the work.
 */
package scheduling

/**
 * Work that [runner] has marked pending; MultiTaskRunnable kind 9 clears the mark and runs it.
 */
class PendingTask(@JvmField val runner: Runner) {
    interface Runner {
        var pending: Boolean

        fun runPending()
    }
}
