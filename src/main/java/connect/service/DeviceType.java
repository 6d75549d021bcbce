/*
 * Enumerates device categories; allTypes builds a fresh array on each call, so a caller may change
 * its copy without affecting other callers.
 */
package connect.service;

public enum  DeviceType {
    NONE,
    PHONE,
    PAD,
    TV,
    PC,
    SOUND,
    VELA_WEAR,
    VELA_SOUND,
    MI_AUTOMOTIVE,
    ROUTER,
    CAMERA,
    IPHONE,
    IPAD,
    IMAC,
    MACBOOK,
    MAC_STUDIO,
    MAC_MINI,
    MAC_PRO,
    GLASSES,
    WATCH,
    NAS,
    OTHER_PC;

    /**
     * Lists all 22 constants in declaration order, like values(); a new constant must be added
     * here too, or it will be missing from the result.
     */
    public static DeviceType[] allTypes() {
        return new DeviceType[] {
                NONE,
                PHONE,
                PAD,
                TV,
                PC,
                SOUND,
                VELA_WEAR,
                VELA_SOUND,
                MI_AUTOMOTIVE,
                ROUTER,
                CAMERA,
                IPHONE,
                IPAD,
                IMAC,
                MACBOOK,
                MAC_STUDIO,
                MAC_MINI,
                MAC_PRO,
                GLASSES,
                WATCH,
                NAS,
                OTHER_PC
        };
    }
}
