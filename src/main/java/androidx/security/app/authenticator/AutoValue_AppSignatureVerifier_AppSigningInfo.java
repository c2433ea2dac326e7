/*
 * Immutable record of a package's signing data: its name, current signatures, an optional signing
 * lineage and its last update time. The name and current signatures are required, and the
 * constructor rejects null for them. The lineage may be null. equals compares all four values with
 * any AppSigningInfo through getters, and hashCode folds them in that order with a
 * multiply-by-1000003-then-XOR scheme.
 */
package androidx.security.app.authenticator;

import android.content.pm.Signature;

import androidx.annotation.Nullable;

import java.util.List;

final class AutoValue_AppSignatureVerifier_AppSigningInfo extends AppSignatureVerifier.AppSigningInfo {

  private final String packageName;

  private final List<Signature> currentSignatures;

  @Nullable
  private final List<Signature> signingLineage;

  private final long lastUpdateTime;

  AutoValue_AppSignatureVerifier_AppSigningInfo(
      String packageName,
      List<Signature> currentSignatures,
      @Nullable List<Signature> signingLineage,
      long lastUpdateTime) {
    if (packageName == null) {
      throw new NullPointerException("Null packageName");
    }
    this.packageName = packageName;
    if (currentSignatures == null) {
      throw new NullPointerException("Null currentSignatures");
    }
    this.currentSignatures = currentSignatures;
    // Unlike the two fields above, the lineage is not checked, so null is a valid value that
    // equals and hashCode handle as its own case.
    this.signingLineage = signingLineage;
    this.lastUpdateTime = lastUpdateTime;
  }

  @Override
  String getPackageName() {
    return packageName;
  }

  @Override
  List<Signature> getCurrentSignatures() {
    return currentSignatures;
  }

  @Nullable
  @Override
  List<Signature> getSigningLineage() {
    return signingLineage;
  }

  @Override
  long getLastUpdateTime() {
    return lastUpdateTime;
  }

  @Override
  public String toString() {
    return "AppSigningInfo{"
        + "packageName=" + packageName + ", "
        + "currentSignatures=" + currentSignatures + ", "
        + "signingLineage=" + signingLineage + ", "
        + "lastUpdateTime=" + lastUpdateTime
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AppSignatureVerifier.AppSigningInfo) {
      AppSignatureVerifier.AppSigningInfo that = (AppSignatureVerifier.AppSigningInfo) o;
      // List equality is element-wise and depends on order, so the same signatures in a different
      // order are not equal.
      return (this.packageName.equals(that.getPackageName()))
           && (this.currentSignatures.equals(that.getCurrentSignatures()))
           && ((this.signingLineage == null) ? (that.getSigningLineage() == null) : this.signingLineage.equals(that.getSigningLineage()))
           && (this.lastUpdateTime == that.getLastUpdateTime());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= packageName.hashCode();
    h$ *= 1000003;
    h$ ^= currentSignatures.hashCode();
    h$ *= 1000003;
    h$ ^= (signingLineage == null) ? 0 : signingLineage.hashCode();
    h$ *= 1000003;
    // The long time is reduced to an int by XORing its high and low 32-bit halves, as
    // Long.hashCode does. For example, 0x100000001 has both halves equal to 1, so it folds to 0.
    h$ ^= (int) ((lastUpdateTime >>> 32) ^ lastUpdateTime);
    return h$;
  }

}
