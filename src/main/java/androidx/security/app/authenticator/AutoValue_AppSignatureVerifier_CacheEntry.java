/*
 * Immutable cache record that pairs a boolean verification outcome with the last update time it
 * belongs to. Both fields are primitives, so there are no null checks. equals matches any
 * CacheEntry whose two values are equal.
 */
package androidx.security.app.authenticator;

final class AutoValue_AppSignatureVerifier_CacheEntry extends AppSignatureVerifier.CacheEntry {

  private final boolean verificationResult;

  private final long lastUpdateTime;

  AutoValue_AppSignatureVerifier_CacheEntry(
      boolean verificationResult,
      long lastUpdateTime) {
    this.verificationResult = verificationResult;
    this.lastUpdateTime = lastUpdateTime;
  }

  @Override
  boolean getVerificationResult() {
    return verificationResult;
  }

  @Override
  long getLastUpdateTime() {
    return lastUpdateTime;
  }

  @Override
  public String toString() {
    return "CacheEntry{"
        + "verificationResult=" + verificationResult + ", "
        + "lastUpdateTime=" + lastUpdateTime
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AppSignatureVerifier.CacheEntry) {
      AppSignatureVerifier.CacheEntry that = (AppSignatureVerifier.CacheEntry) o;
      return (this.verificationResult == that.getVerificationResult())
           && (this.lastUpdateTime == that.getLastUpdateTime());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // true hashes to 1231 and false to 1237, the same constants Boolean.hashCode uses.
    h$ ^= verificationResult ? 1231 : 1237;
    h$ *= 1000003;
    // The long is folded to an int by XORing its upper and lower halves, matching Long.hashCode.
    h$ ^= (int) ((lastUpdateTime >>> 32) ^ lastUpdateTime);
    return h$;
  }

}
