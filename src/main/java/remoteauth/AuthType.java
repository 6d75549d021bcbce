package remoteauth;

/**
 * 设置认证方式和所需要的强度
 */
public class AuthType {
     /**
      * Type 0 is what callRemoteAuth sends when no AuthType is given.
      */
     public int type;
     /**
      * Fallback minStrength when the quick-auth cache has no entry of this type.
      */
     public int strength;

    /**
     * 设置认证方式和所需要的强度
     *
     * @param type     验证方式
     * @param strength 验证强度
     */
    public AuthType(int type, int strength) {
        this.type = type;
        this.strength = strength;
    }
}
