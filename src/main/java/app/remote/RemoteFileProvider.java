package app.remote;

import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.connection.AbstractConnection;

import java.io.FileNotFoundException;

// 接口定义
public interface RemoteFileProvider {
    public interface Callback {
        QueryResult onQuery(String path, RemoteDevice handle);
        void onOpen(String path, AbstractConnection connection) throws FileNotFoundException;
    }
}
