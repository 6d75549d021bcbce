/*
 * Turns a protobuf configuration message into a configuration object that can be applied to a
 * client. The Factory's parse reads the message type and, for the send-block type, decodes the
 * payload bytes. It returns null and logs an error for an unknown type or a decoding exception.
 * Apply then looks up the connection by client and service id and copies the three limits onto it.
 */
package app.idm.config

import app.idm.client.MiConnectClient
import app.log2.Logger2
import com.xiaomi.idm.compat.proto.IPCParam

abstract class ConnectionConfiguration {

    abstract fun apply(idmBase: MiConnectClient)

    class SendBlockConfiguration(
        val sendBlockConfiguration: IPCParam.SendBlockConfiguration
    ) : ConnectionConfiguration() {

        override fun apply(idmBase: MiConnectClient) {
            val it = sendBlockConfiguration
            // If no connection matches, nothing changes and only an error is logged.
            val connection = idmBase.getConnection(it.clientId, it.serviceId)
            if (connection != null) {
                connection.timeout = it.timeout
                connection.sizePerPacket = it.sizePerPacket
                connection.maxParallelTask = it.maxParallelTask
            } else {
                Logger2.error("SendBlockConfiguration", "enableConfig failed")
            }
        }

        companion object
    }

    companion object Factory {
        @JvmStatic
        fun create(configuration: IPCParam.Configuration): ConnectionConfiguration? {
            return parse(configuration)
        }

        fun parse(proto: IPCParam.Configuration): ConnectionConfiguration? = with(proto) {
            when (type) {
                IPCParam.Configuration.Type.SEND_BLOCK -> {
                    // A parse failure returns null instead of reaching the caller.
                    try {
                        SendBlockConfiguration(
                            IPCParam.SendBlockConfiguration.parseFrom(proto.protoBytes)
                        )
                    } catch (e: Exception) {
                        Logger2.error("Configuration", "${e.message}")
                        null
                    }
                }
                else -> {
                    Logger2.error("Configuration", "Unrecognized type")
                    null
                }
            }
        }
    }
}
