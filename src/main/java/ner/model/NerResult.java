package ner.model;

/**
 * The answer of the privacy computing service's entity recognizer: the entity type it found
 * (the reply), its status code (0 is success), and the protocol and service versions.
 */
public class NerResult {
    public final int entityType;
    public final int code;
    public final String protocolVersion;
    public final int serviceVersion;

    public NerResult(int entityType, int code, String protocolVersion, int serviceVersion) {
        this.entityType = entityType;
        this.code = code;
        this.protocolVersion = protocolVersion;
        this.serviceVersion = serviceVersion;
    }

    public int getEntityType() {
        return entityType;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "NerResult{entityType=" + entityType + ", code=" + code + ", protocolVersion="
                + protocolVersion + ", serviceVersion=" + serviceVersion + "}";
    }
}
