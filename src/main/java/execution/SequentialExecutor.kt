/*
 * Wraps each command in CallbackRunnable kind 12 before queueing it. scheduleNext polls the next
 * task, or leaves active null on an empty queue so that the next execute starts the chain again.
 * Both methods lock this, so the queue and active change together.
 */
package execution

import app.tasks.CallbackRunnable
import java.util.ArrayDeque
import java.util.concurrent.Executor

/**
 * Runs submitted tasks one at a time, in order, on [executor].
 */
class SequentialExecutor(private val executor: Executor) : Executor {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    @Synchronized
    override fun execute(command: Runnable) {
        tasks.offer(CallbackRunnable(this, command, 12))
        if (active == null) scheduleNext()
    }

    @Synchronized
    fun scheduleNext() {
        active = tasks.poll()
        active?.let { executor.execute(it) }
    }
}
