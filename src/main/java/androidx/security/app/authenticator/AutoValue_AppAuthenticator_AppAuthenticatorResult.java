/*
 * Immutable pair of an int result code and an optional message. A null message is allowed: equals
 * treats two nulls as equal and hashCode counts null as 0, while the code is compared and hashed
 * directly.
 */
package androidx.security.app.authenticator;

import androidx.annotation.Nullable;

final class AutoValue_AppAuthenticator_AppAuthenticatorResult extends AppAuthenticator.AppAuthenticatorResult {

  private final int resultCode;

  @Nullable
  private final String resultMessage;

  AutoValue_AppAuthenticator_AppAuthenticatorResult(
      int resultCode,
      @Nullable String resultMessage) {
    this.resultCode = resultCode;
    this.resultMessage = resultMessage;
  }

  @Override
  int getResultCode() {
    return resultCode;
  }

  @Nullable
  @Override
  String getResultMessage() {
    return resultMessage;
  }

  @Override
  public String toString() {
    return "AppAuthenticatorResult{"
        + "resultCode=" + resultCode + ", "
        + "resultMessage=" + resultMessage
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AppAuthenticator.AppAuthenticatorResult) {
      AppAuthenticator.AppAuthenticatorResult that = (AppAuthenticator.AppAuthenticatorResult) o;
      // A null message matches only another null message; otherwise String.equals decides.
      return (this.resultCode == that.getResultCode())
           && ((this.resultMessage == null) ? (that.getResultMessage() == null) : this.resultMessage.equals(that.getResultMessage()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // The int code is XORed in as is, with no separate hash call.
    h$ ^= resultCode;
    h$ *= 1000003;
    h$ ^= (resultMessage == null) ? 0 : resultMessage.hashCode();
    return h$;
  }

}
