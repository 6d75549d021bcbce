/*
 * Holds a connection's state flags and tunable send limits. Every field is volatile, so a write on
 * one thread is seen by readers on other threads. Identity rests on connectionId alone.
 */
package app.idm.config

class Connection(
    val connectionId: String
) {

    @Volatile
    var paused: Boolean = false

    @Volatile
    var stopped: Boolean = false

    @Volatile
    var closed: Boolean = false

    @Volatile
    var broken: Boolean = false

    // 以下可配置
    @Volatile
    var timeout: Long = 10000L

    @Volatile
    var maxParallelTask: Int = 20

    @Volatile
    var sizePerPacket: Int = 8000

    /**
     * True when any of the four flags is set.
     */
    fun isActive(): Boolean {
        return paused || stopped || closed || broken
    }

    /**
     * Two connections with the same id are equal whatever their flags or limits.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Connection) return false

        if (connectionId != other.connectionId) return false

        return true
    }

    override fun hashCode(): Int {
        return connectionId.hashCode()
    }

    override fun toString(): String {
        return "Connection(connectionId=$connectionId)"
    }

}
