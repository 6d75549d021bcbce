/*
 * Copies the contents of a shared memory region into a byte array. It returns an empty array when
 * the region is null, when mapping or copying throws, or when it holds no bytes or more than
 * 1048576 (1 MiB).
 */
package util;

import android.os.SharedMemory;

import com.xiaomi.continuity.netbus.utils.Log;

import java.nio.ByteBuffer;

public abstract class SharedMemoryUtils {
    public static byte[] toByteArray(SharedMemory sharedMemory) {
        ByteBuffer buffer = null;
        if (sharedMemory != null) {
            try {
                buffer = sharedMemory.mapReadOnly();
                int dataSize = buffer.limit() - buffer.position();
                if (dataSize <= 0 || dataSize > 1048576) {
                    Log.e("message-center-SharedMemoryUtils", "sharedMemory size error : " + dataSize);
                } else {
                    byte[] dataByte = new byte[dataSize];
                    buffer.get(dataByte);
                    return dataByte;
                }
            } catch (Exception e) {
                Log.e("message-center-SharedMemoryUtils", "addSubscribeListenerUpgrade Exception : " + e.getMessage());
            } finally {
                if (buffer != null) {
                    SharedMemory.unmap(buffer);
                }
                sharedMemory.close();
            }
        } else {
            Log.e("message-center-SharedMemoryUtils", "parseSharedMemoryToByteArrays sharedMemory null");
        }
        return new byte[0];
    }
}
