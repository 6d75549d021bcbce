package app.idm.param;

import com.google.protobuf.GeneratedMessageLite;

/**
 * Base for parameter objects that can be sent as protobuf messages.
 */
public abstract class MessageConvertible {

    /** Builds the protobuf message holding this object's values. */
    public abstract GeneratedMessageLite toProto();
}
