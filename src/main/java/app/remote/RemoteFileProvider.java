package app.remote;

import com.xiaomi.mirror.DeviceHandle;
import com.xiaomi.mirror.connection.AbstractConnection;

import java.io.FileNotFoundException;

// 接口定义
public interface RemoteFileProvider {
    public interface Callback {
        QueryResult onQuery(String path, DeviceHandle handle);
        void onOpen(String path, AbstractConnection connection) throws FileNotFoundException;
    }
}
