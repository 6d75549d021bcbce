/*
 * Abstract base of sns auth errors; extending AccountsException makes every subclass a checked
 * exception.
 */
package sns.auth;

import android.accounts.AccountsException;

public abstract class SnsException extends AccountsException {}
