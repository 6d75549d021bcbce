package com.xiaomi.mirror.resource;

import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.Connection;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.util.concurrent.Future;

public interface ResourceManager {

    // we only use following flags

    int MODE_DIRECT = 0x80000000;   // permission of resource

    /**
     * Each mode is a single bit in the top byte, and modes can be combined. MODE_DIRECT is the
     * sign bit, so any mode that includes it is a negative int.
     */
    int MODE_READ = 0x10000000;
    int MODE_WRITE = 0x20000000;
    /**
     * Equals MODE_READ | MODE_WRITE: 0x10000000 | 0x20000000 = 0x30000000.
     */
    int MODE_READ_WRITE = 0x30000000;
    int MODE_SEEKABLE = 0x40000000; // extension for mirror

    /**
     * These bits are separate from the access bits and can be OR-ed with them, for example
     * MODE_WRITE | MODE_CREATE = 0x28000000.
     */
    int MODE_CREATE = 0x08000000;
    int MODE_TRUNCATE = 0x04000000;
    int MODE_APPEND = 0x02000000;

    /**
     * Bit flags for the flags argument of queryResource. 0 gives the default behaviour, and flags
     * combine, for example FLAG_QUERY_LOCALLY | FLAG_QUERY_FORCE_UPDATE = 6.
     */
    int FLAG_QUERY_INFO_ONLY = 1;
    int FLAG_QUERY_LOCALLY = 2;
    int FLAG_QUERY_FORCE_UPDATE = 4;

    /**
     * Open resource in read-only or write-only mode and return a file descriptor.
     *
     * @param uri  resource uri
     * @param mode permissions
     * @return a future for connection result and its file descriptor
     */
    Future<FileDescriptor> openResource(String uri, int mode);

    /**
     * Delete file. You can only set a file which you create before or which is shared.
     *
     * @param uri target resource
     * @return a future holding the delete result
     */
    Future<Integer> deleteResource(String uri);

    /**
     * Query information of a resource
     *
     * @param uri     target resource
     * @param flags   query control flags, 0 for default behaviour
     * @return a future in which resultInfo is {@link ResourceInfo} if query task is succeed
     */
    Future<QueryResult> queryResource(String uri, int flags);

    /**
     * Declare the resource as readable by default. Any terminal could access the resource.
     *
     * @param uri target resource
     */
    void declareResource(String uri);

    /**
     * Declare the resource with default permissions.
     *
     * @param uri        target resource
     * @param permission related permissions
     */
    void declareResource(String uri, Permission[] permission);

    /**
     * Delegate the resource to a delegate. Operations on this resource will be intercepted.
     *
     * @param uri target resource
     */
    void declareResource(String uri, Delegate delegate);

    /**
     * Delegate the resource to a delegate with default permissions. Operations on this resource will be intercepted.
     *
     * @param uri        target resource
     * @param permission related permissions
     * @param delegate   delegate handling the resource
     */
    void declareResource(String uri, Permission[] permission, Delegate delegate);

    /**
     * Set your permissions for a resource. There are three permission levels:
     * <ol>
     * <li>Hide (default): nothing.</li>
     * <li>UI: general information. Callers should show the file in list or open browser, etc, to grab the resource directly.</li>
     * <li>Stream: real data. Callers can only access data in stream, delete and share the resource if needed.</li>
     * </ol>
     *
     * @param uri         target resource, in our design it could be a real resource or a general resource.
     * @param permissions a list of entries that control the permission for each [terminal, screen] pair.
     */
    void setResourcePermission(String uri, Permission[] permissions);

    /**
     * Set another delegate for a resource.
     *
     * @param uri target resource
     */
    void setResourceDelegate(String uri, Delegate delegate);

    /**
     * 可以通过{@link #setResourcePermission}自行设置文件的权限，
     * 也可自行实现代理对某个文件进行特殊处理。
     * 如果代理没处理，则由系统接手处理。
     */
    interface Delegate {

        /**
         * resource could be a directory uri
         *
         * @param resource the resource uri the other terminal required
         * @param from     the terminal require the resource info and descriptor
         * @return result if it is null, system will handle it. return an empty instance if not found
         */
        ResourceInfo onQuery(String resource, Terminal from);

        /**
         * Set the permission information of this resource. An entry shows how to handle a terminal.
         * If the terminal is not declared in the entry, it means no permission.
         *
         * @param resource   target resource
         * @param from       terminal required
         * @param permission permission set or null if not available
         */
        void onPermissionSet(String resource, Terminal from, Permission[] permission);

        /**
         * Open the file.
         *
         * @param resource resource uri
         * @param from     the source connection given to caller
         * @throws FileNotFoundException if open failed
         */
        void onOpen(String resource, Connection from) throws FileNotFoundException;

        /**
         * Delete file. You can only set a file which you create before or which is shared.
         *
         * @param resource resource uri
         * @param from     source caller
         * @return false if the file is not exist before
         */
        boolean onDelete(String resource, Terminal from);
    }
}
