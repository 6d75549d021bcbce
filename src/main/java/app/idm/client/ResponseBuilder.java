/*
 * Builds IDMResponse protobuf messages from a status code, an optional message, the originating
 * request and a payload, with helpers that take the code from an ErrCode or use the success code.
 */
package app.idm.client;

import app.idm.code.ErrCode;

import com.google.protobuf.ByteString;
import com.xiaomi.idm.api.proto.IDMServiceProto.IDMRequest;
import com.xiaomi.idm.api.proto.IDMServiceProto.IDMResponse;

public abstract class ResponseBuilder {

    /**
     * Null inputs become empty values because protobuf setters reject null: a null request gives
     * empty request, service and client ids, and null data gives an empty payload.
     */
    public static IDMResponse buildResponse(int code,
                                            String errorMessage,
                                            IDMRequest request,
                                            byte[] responseData) {
        return (IDMResponse) IDMResponse.newBuilder()
                .setCode(code)
                .setErrorMessage(errorMessage == null ? "" : errorMessage)
                .setRequestId(request == null ? "" : request.getRequestId())
                .setServiceId(request == null ? "" : request.getServiceId())
                .setClientId(request == null ? "" : request.getClientId())
                .setResponse(ByteString.copyFrom(responseData == null ? new byte[0] : responseData))
                .build();
    }

    public static IDMResponse buildResponseFromStatus(ErrCode errCode,
                                                      IDMRequest request,
                                                      byte[] responseData) {
        return buildResponse(errCode.getCode(), errCode.getMessage(), request, responseData);
    }

    public static IDMResponse buildSuccessResponse(IDMRequest request, byte[] responseData) {
        // The null message becomes an empty string inside buildResponse.
        return buildResponse(ErrCode.REQUEST_SUCCEED.getCode(), null, request, responseData);
    }
}
