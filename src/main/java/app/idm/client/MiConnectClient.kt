/*
 * Binds to a remote service through the IMiConnect binder interface and reports its lifecycle to a
 * ServiceListener. bindService starts and binds the service. The ServiceConnection object then
 * stores the binder, checks the server version, and posts onOpen, onClose or an error code. Every
 * listener call is posted through handler, whose looper is either passed in or owned by a thread
 * created in init. destroy shuts that thread down before unbinding. Separately, a map of
 * Connection objects keyed by client and service id records which levels are set for each pair.
 */
package app.idm.client

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import android.os.RemoteException
import app.connection.ipc.IMiConnect
import app.idm.code.ConnectCode
import app.idm.config.Connection
import app.log2.Logger2
import app.task.RecvBlockTask
import app.task.TaskItem
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

abstract class MiConnectClient @JvmOverloads constructor(
    private val context: Context,
    private val clientId: String,
    private val callback: ServiceListener,
    looper: Looper? = null,
) {
    private var service: IMiConnect? = null
    private var bound = false
    /**
     * Holds -1 until onServiceConnected reads a version, and keeps the last value read after an
     * unbind.
     */
    private var serverVersion: Int = -1

    /**
     * Stays null when the caller supplies a looper, so destroy only quits a thread that this class
     * created.
     */
    private var callbackThread: HandlerThread? = null
    @JvmField
    val handler: Handler

    //任务队列
    @JvmField
    val pendingConnections = ConcurrentLinkedDeque<TaskItem>()

    private var counter = AtomicInteger()

    @JvmField
    val connectionCache = ConcurrentHashMap<String, android.util.Pair<String, String>>()

    @JvmField
    val aliveMap = ConcurrentHashMap<String, RecvBlockTask>()

    private val connections = ConcurrentHashMap<String, Connection>()

    private val idSequence = AtomicLong()

    private var looper: Looper? = looper

    init {
        // Here looper is the constructor parameter, not the property, so a thread is created only
        // when none was passed in.
        if (looper == null) {
            // 创建了一个新的线程来处理回调，该线程的名称是根据客户端的类名动态生成的
            callbackThread = HandlerThread(javaClass.simpleName + "-callback-thread").also {
                it.start()
                this.looper = it.looper
            }
        }
        // The non-null assertion holds because either the caller's looper or the new thread's
        // looper has been assigned above.
        handler = Handler(this.looper!!)
    }

    /***
     * 监视服务的启动和停止，以及通知监听器状态变化
    * */
    private val serviceConnection = object : ServiceConnection {

        override fun onNullBinding(name: ComponentName) {
            Logger2.verbose("IDMBase", "Id[$clientId]: onNullBinding:  name[$name]")
            // Each failure callback unbinds first, so service is already cleared before the posted
            // listener call runs.
            unbindService()
            handler.post {
                callback.onMessage(ConnectCode.MI_CONNECT_ERR_ON_NULL_BINDING)
            }
        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            Logger2.verbose("IDMBase", "Id[$clientId]: onServiceConnected:  name[$name] service[$service]")
            this@MiConnectClient.service = IMiConnect.Stub.asInterface(service) //取得服务
            serverVersion = readServerVersion(getService()) //取服务版本
            // readServerVersion returns -1 when it cannot read a version, so that case also fails
            // this check and unbinds.
            if (serverVersion >= 6) {//确保版本大于等于6
                handler.post { callback.onOpen() }//处理回调
            } else {
                handler.post { callback.onMessage(ConnectCode.MI_CONNECT_ERR_VERSION_TOO_LOW) }
                unbindService()
            }
        }

        override fun onBindingDied(name: ComponentName) {
            Logger2.verbose("IDMBase", "Id[$clientId]: onBindingDied:  name[$name]")
            unbindService()
            handler.post { callback.onMessage(ConnectCode.MI_CONNECT_ERR_ON_BINDING_DIED) }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            Logger2.verbose("IDMBase", "Id[$clientId]: onServiceDisconnected:  name[$name]")
            unbindService()
            handler.post { callback.onClose() }
        }

        // 读取服务器版本号
        private fun readServerVersion(e: IMiConnect?): Int {
            //error写入日志
            fun Throwable?.logError() {
                this?.apply {
                    Logger2.logThrowable("IDMBase", message, this)
                }
            }
            // Any null binder or failed remote call produces -1 instead of throwing out of the
            // connection callback.
            if (e == null) return -1
            val version = runCatching { e.version }
                .onFailure { t -> t.logError() }
                .getOrDefault(-1)
            return version
        }
    }


    fun addConnection(clientId: String, serviceId: String, connectLevel: Int) {
        val key = buildKey(clientId, serviceId)
        // The entry is created before the level is checked, so an unrecognized level still leaves
        // a Connection in the map with no flag set.
        val conn: Connection = connections.getOrPut(key) {
            Connection(
                key
            )
        }

        //设置Connection类的level
        when (connectLevel) {
            0 -> conn.paused = true
            1 -> conn.stopped = true
            2 -> conn.closed = true
            3 -> conn.broken = true
            else -> Logger2.warn("IDMBase", "addConnection: connectLevel=$connectLevel not recognized")
        }
    }

    fun buildKey(clientId: String, serviceId: String): String {
        // For example, clientId "a" and serviceId "b" give "<a>+<b>", which is the key used by the
        // add, get and remove methods.
        return "<$clientId>+<$serviceId>"
    }

    //创建一个intent 用以启动MiConnectService
    fun createServiceIntent(): Intent {
        return Intent().apply {
            action = "com.xiaomi.mi_connect_service.MiConnectService"
            component = ComponentName(
                "com.xiaomi.mi_connect_service",
                "com.xiaomi.mi_connect_service.MiConnectService"
            )
        }
    }

    @Synchronized
    fun destroy() {
        Logger2.verbose("IDMBase", "destroy: [$clientId]")
        // The subclass hook runs first. After that, queued listener posts are dropped so that none
        // of them run after teardown.
        onDestroy()
        handler.removeCallbacksAndMessages(null)
        if (callbackThread?.isAlive == true) {
            callbackThread?.quitSafely()
        }
        unbindService()
    }

    open fun onDestroy() {
    }

    fun getClientId(): String {
        return clientId
    }

    fun getConnection(clientId: String, serviceId: String): Connection? {
        return connections[buildKey(clientId, serviceId)]
    }

    fun getService(): IMiConnect {
        val serviceLocal = service
        if (serviceLocal == null) {
            Logger2.error("IDMBase", "IMiConnect null calling")
            // Callers always get a non-null interface. When nothing is bound, they get the default
            // implementation instead of the real service.
            return IMiConnect.DefaultImpl()
        }
        return serviceLocal
    }

    open fun getIdHash(): ByteArray? {
        Logger2.debug("IDMBase", "getIdHash")
        // Returns null when the binder is missing or fails its ping, and also when the remote call
        // throws RemoteException.
        if (!isServiceAlive()) return null
        val serviceLocal = service
        try {
            return serviceLocal?.getDeviceInfo(clientId)
        } catch (e: RemoteException) {
            Logger2.logThrowable("IDMBase", e.message, e)
        }
        return null
    }

    fun nextId(): String {
        // Ids start at "1" and increase by one, and they are safe to take from any thread.
        return idSequence.incrementAndGet().toString()
    }

    fun getServerVersion(): Int {
        return serverVersion
    }

    @Synchronized
    fun bindService() {
        // Logging is switched on only when the host app is debuggable.
        Logger2.setEnabled(context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
        Logger2.info("IDMBase", "IDM SDK VERSION = 3.1.953.10")
        val result = runCatching {
            val intent = createServiceIntent()
            context.startService(intent)
            // If anything above throws, bound keeps its earlier value. A first attempt that fails
            // therefore still reaches the not-found report below.
            bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE or Context.BIND_IMPORTANT)
        }
        if (result.isFailure) {
            Logger2.logThrowable("IDMBase", result.exceptionOrNull()?.message, result.exceptionOrNull())
        }
        if (!bound) {
            handler.post {
                callback.onMessage(ConnectCode.MI_CONNECT_ERR_NOT_FOUND)
            }
        }
    }

    fun removeConnection(clientId: String, serviceId: String, connectLevel: Int) {
        val key = buildKey(clientId, serviceId)
        val conn: Connection? = connections[key]
        if (conn != null) {
            //重置Connection类的level为false
            when (connectLevel) {
                0 -> conn.paused = false
                1 -> conn.stopped = false
                2 -> conn.closed = false
                3 -> conn.broken = false
                else -> Logger2.warn(
                    "IDMBase",
                    "connectLevel=$connectLevel not recognized"
                )
            }
            // Only one flag is cleared per call. The entry is dropped only once the Connection
            // reports that it is no longer active.
            if (!conn.isActive()) {
                connections.remove(key)//已无任何连接级别时移除
            }
        }
        conn ?: Logger2.warn(
            "IDMBase",
            "removeConnection: could not found connection=$key"
        )
    }

    fun isServiceAlive(): Boolean {
        val iInterface: IInterface? = service
        val binder = iInterface?.asBinder()
        if (binder != null) {
            // pingBinder returns false when the remote process has died, even though the stale
            // reference is still stored.
            return binder.pingBinder()
        }
        return false
    }

    @Synchronized
    fun unbindService() {
        // service is cleared even when nothing is bound, so getService falls back at once. bound
        // is reset even if unbinding throws.
        service = null
        if (bound) {
            runCatching { context.unbindService(serviceConnection) }
                .onFailure { Logger2.error("IDMBase", "unbindService error: ${it.message}") }
            bound = false
        }
    }

    companion object
}
