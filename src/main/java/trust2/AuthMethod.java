/*
 * Pairs an authentication method code with its strength, filled from an AuthType by
 * convertAuthType.
 */
package trust2;

public class AuthMethod {
    public int method;
    public int strength;

    @Override
    public String toString() {
        return "AuthMethod{" +
                "method=" + method +
                ", strength=" + strength +
                '}';
    }
}
