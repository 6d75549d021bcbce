/*
 * Creates an IdmService for a client from its protobuf service description.
 */
package app.idm.client;

import com.xiaomi.idm.api.proto.IDMServiceProto;

public interface ServiceFactory {
    IdmService create(IdmClient idmClient,IDMServiceProto.IDMService idmService);
}
