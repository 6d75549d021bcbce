/*
 * Unchecked exception built with or without a message.
 */
package app.exception;

public class ConfigException extends RuntimeException {
    public ConfigException() {
    }

    public ConfigException(final String message) {
        super(message);
    }
}
