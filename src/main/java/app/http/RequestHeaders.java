/*
 * A Netty header map that is also a RequestBody. Both constructors copy every entry of the given
 * headers, and copy returns another RequestHeaders, so copies keep this type.
 */
package app.http;

import com.xiaomi.mirror.connection.RequestBody;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;

public class RequestHeaders extends DefaultHttpHeaders implements RequestBody {

    public RequestHeaders(HttpHeaders headers) {
        setAll(headers);
    }

    public RequestHeaders(RequestHeaders headers) {
        setAll(headers);
    }

    @Override
    public HttpHeaders copy() {
        return new RequestHeaders(this);
    }
}
