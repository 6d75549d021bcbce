/*
 * Runs a callback once its single map entry has gone two seconds without being read. The ACCESSED
 * policy restarts the clock on each read, and clear removes the entry so the callback cannot fire.
 */
package app.log2

import java.util.concurrent.TimeUnit
import net.jodah.expiringmap.ExpirationPolicy
import net.jodah.expiringmap.ExpiringMap

class ExpiringTimeout(private val task: () -> Unit) {

    private val expiringMap = ExpiringMap.builder()
        .expirationPolicy(ExpirationPolicy.ACCESSED)
        .expiration(2L, TimeUnit.SECONDS)
        .expirationListener<String, Runnable> { _, value -> runValue(value) }
        .build<String, Runnable>()

    init {
        // The entry is added at construction, so the two-second window starts as soon as the
        // object exists.
        expiringMap[""] = Runnable { runTask() }
    }

    private fun runValue(value: Runnable) {
        value.run()
    }

    private fun runTask() {
        task.invoke()
    }

    fun clear() {
        expiringMap.clear()
    }

    // Reading the entry resets its expiration under the ACCESSED policy.
    fun refresh() {
        expiringMap[""]
    }
}
