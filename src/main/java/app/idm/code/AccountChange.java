package app.idm.code;

/**
 * Account change handed to IdmService.onAccountChanged.
 */
public class AccountChange {
    public final SubChangeType changeType;

    public AccountChange(SubChangeType changeType) {
        this.changeType = changeType;
    }
}
