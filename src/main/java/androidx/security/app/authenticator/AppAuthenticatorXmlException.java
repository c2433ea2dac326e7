/*
 * Checked exception with a message and optional cause; only code in this package can construct it.
 */
package androidx.security.app.authenticator;

import androidx.annotation.NonNull;

public class AppAuthenticatorXmlException extends Exception {

    AppAuthenticatorXmlException(@NonNull String message) {
        super(message);
    }

    AppAuthenticatorXmlException(@NonNull String message, @NonNull Throwable cause) {
        super(message, cause);
    }
}
