/*
 * Reassembles one block from fragments that may arrive out of order or be repeated. Each fragment
 * is written into a buffer of the declared size, and the bytes it covers are recorded in a bitset.
 * Each fragment that reaches the end of receiveFragment restarts a two-second inactivity timer; if
 * the timer lapses, the task fails with a timeout code. When every byte is covered, the task
 * completes with the buffer and the timer is cleared. Both completion and failure log the time
 * elapsed since construction.
 */
package app.task

import app.idm.code.SendBlockCode
import app.log2.ExpiringTimeout
import app.log2.Logger2
import java.util.BitSet

class RecvBlockTask(val hostId: String, val blockId: Int, size: Int) : RecvTask() {
    private val startTime = System.currentTimeMillis()
    private val data = ByteArray(size)
    private val filled = BitSet(size)

    private var receivedLength = 0

    private val timer = ExpiringTimeout {
        Logger2.error(
            "RecvBlockTask",
            "time out: hostId=$hostId blockId=$blockId data.len=${data.size} received=$receivedLength"
        )
        setFailed(SendBlockCode.SEND_BLOCK_ERR_TIMEOUT.toResult())
    }

    override fun setDone(response: Any?): RecvTask {
        // The cast throws if the response is neither a byte array nor null.
        response as ByteArray?
        return finishWith(response)
    }

    override fun setFailed(e: Throwable): RecvTask {
        recordTimeConsumed()
        return super.setFailed(e)
    }

    /**
     * Synchronized so that concurrent fragments cannot interleave their copy and count updates.
     */
    @Synchronized
    fun receiveFragment(offset: Int, len: Int, fragment: ByteArray) {
        if (fragment.size != len) {
            Logger2.error(
                "RecvBlockTask",
                "receive: blockId[$blockId] fragment len validate failed,offset=$offset len=$len real=${fragment.size}"
            )
            setFailed(SendBlockCode.SEND_BLOCK_ERR_PARAM_ILLEGAL.toResult())
            return
        }
        // The check is written as offset > size - len so that it cannot overflow the way offset +
        // len could. For example, with size 10, offset 8 and len 4, the fragment is rejected
        // because 8 > 6.
        if (offset < 0 || len < 0 || offset > data.size - len) {
            Logger2.error(
                "RecvBlockTask",
                "receive: blockId[$blockId] fragment range out of bounds,offset=$offset len=$len total=${data.size}"
            )
            setFailed(SendBlockCode.SEND_BLOCK_ERR_PARAM_ILLEGAL.toResult())
            return
        }
        if (receivedLength > data.size) {
            Logger2.error(
                "RecvBlockTask",
                "receive:[$blockId] received=$receivedLength is over total len=${data.size}"
            )
            setFailed(SendBlockCode.SEND_BLOCK_ERR_PARAM_ILLEGAL.toResult())
            return
        }

        System.arraycopy(fragment, 0, data, offset, len)
        // Each written offset is counted once, however often it is delivered.
        filled.set(offset, offset + len)
        // Cardinality counts distinct bytes. In a 6-byte block, fragments at offset 0 with len 4
        // and at offset 2 with len 4 give 6, not 8, and complete the block.
        receivedLength = filled.cardinality()

        if (receivedLength == data.size) {
            finishWith(data)
            timer.clear()
            return
        } else if (receivedLength > data.size) {
            Logger2.error(
                "RecvBlockTask",
                "receive:[$blockId] received=$receivedLength is over total len=${data.size}"
            )
            setFailed(SendBlockCode.SEND_BLOCK_ERR_PARAM_ILLEGAL.toResult())
        }

        timer.refresh()
    }


    fun recordTimeConsumed() {
        val timeConsumed = System.currentTimeMillis() - startTime
        Logger2.verbose(
            "RecvBlockTask",
            "recordTimeConsumed: hostId=${hostId} blockId=${blockId} timeConsumed=${timeConsumed}"
        )
    }

    fun finishWith(data: ByteArray?): RecvTask {
        recordTimeConsumed()
        return super.setDone(data)
    }

    companion object
}
