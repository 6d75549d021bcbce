/*
 * Builds a processing exception directly from one SubsEventCode's code and message.
 */
package app.idm.exception;

import app.idm.code.SubsEventCode;

public class SubscribeException extends ProcessingException {
    public SubscribeException(SubsEventCode subsEventCode) {
        super(subsEventCode.getCode(), subsEventCode.getMessage());
    }
}
