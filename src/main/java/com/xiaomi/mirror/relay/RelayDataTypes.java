package com.xiaomi.mirror.relay;

/** The relay_data_type of a relay bundle, with the codes AppRelayHelper uses for them. */
public final class RelayDataTypes {
    public enum DataType {
        BROWSER(1), FILE(2), APP_INTENT(3);

        public final int value;

        DataType(int value) {
            this.value = value;
        }
    }

    private RelayDataTypes() {
    }

    public static DataType fromValue(int value) {
        for (DataType type : DataType.values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
