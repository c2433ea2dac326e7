/*
 * Immutable holder for an authenticator configuration: a nested permission allow map, a map of
 * expected identity sets, and a digest algorithm name. The constructor rejects null for each
 * field, so no getter ever returns null. The maps are kept by reference, so later changes made by
 * the caller show through. equals compares against any AppAuthenticatorConfig through its getters,
 * and hashCode combines the three field hashes in a fixed order.
 */
package androidx.security.app.authenticator;

import java.util.Map;
import java.util.Set;

final class AutoValue_AppAuthenticator_AppAuthenticatorConfig extends AppAuthenticator.AppAuthenticatorConfig {

  private final Map<String, Map<String, Set<String>>> permissionAllowMap;

  private final Map<String, Set<String>> expectedIdentities;

  private final String digestAlgorithm;

  AutoValue_AppAuthenticator_AppAuthenticatorConfig(
      Map<String, Map<String, Set<String>>> permissionAllowMap,
      Map<String, Set<String>> expectedIdentities,
      String digestAlgorithm) {
    // Each check runs before its field is set, so a null argument throws a NullPointerException
    // naming that field and no object is built.
    if (permissionAllowMap == null) {
      throw new NullPointerException("Null permissionAllowMap");
    }
    this.permissionAllowMap = permissionAllowMap;
    if (expectedIdentities == null) {
      throw new NullPointerException("Null expectedIdentities");
    }
    this.expectedIdentities = expectedIdentities;
    if (digestAlgorithm == null) {
      throw new NullPointerException("Null digestAlgorithm");
    }
    this.digestAlgorithm = digestAlgorithm;
  }

  @Override
  Map<String, Map<String, Set<String>>> getPermissionAllowMap() {
    return permissionAllowMap;
  }

  @Override
  Map<String, Set<String>> getExpectedIdentities() {
    return expectedIdentities;
  }

  @Override
  String getDigestAlgorithm() {
    return digestAlgorithm;
  }

  @Override
  public String toString() {
    return "AppAuthenticatorConfig{"
        + "permissionAllowMap=" + permissionAllowMap + ", "
        + "expectedIdentities=" + expectedIdentities + ", "
        + "digestAlgorithm=" + digestAlgorithm
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any AppAuthenticatorConfig implementation is accepted and read through its getters, so equal
    // field values compare equal across implementations.
    if (o instanceof AppAuthenticator.AppAuthenticatorConfig) {
      AppAuthenticator.AppAuthenticatorConfig that = (AppAuthenticator.AppAuthenticatorConfig) o;
      return (this.permissionAllowMap.equals(that.getPermissionAllowMap()))
           && (this.expectedIdentities.equals(that.getExpectedIdentities()))
           && (this.digestAlgorithm.equals(that.getDigestAlgorithm()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each field multiplies by 1000003 and XORs in that field's hash. Field
    // order affects the result, and int overflow simply wraps.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= permissionAllowMap.hashCode();
    h$ *= 1000003;
    h$ ^= expectedIdentities.hashCode();
    h$ *= 1000003;
    h$ ^= digestAlgorithm.hashCode();
    return h$;
  }

}
