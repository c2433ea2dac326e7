/*
 * Decides whether an installed package's signing certificates match a set of expected hex digests,
 * and caches each decision per package and permission. verifySigningIdentity reads the signing
 * info from the package manager on every call. It reuses a cached result only while the package's
 * last update time is unchanged; otherwise it hashes the certificates with the configured
 * algorithm and stores the new result.
 */
package androidx.security.app.authenticator;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import androidx.annotation.Nullable;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

class AppSignatureVerifier {
    private final PackageManager mPackageManager;
    private final String mDigestAlgorithm;
    /** By package name and permission, null for the identity. */
    private final Map<List<String>, CacheEntry> mCache = new ConcurrentHashMap<>();

    AppSignatureVerifier(PackageManager packageManager, String digestAlgorithm) {
        mPackageManager = packageManager;
        mDigestAlgorithm = digestAlgorithm;
    }

    /** With one signer, whether any of its lineage is expected; with several, whether all are. */
    boolean verifySigningIdentity(String packageName, @Nullable String permission,
            Set<String> expectedDigests) throws PackageManager.NameNotFoundException {
        // Queried even on a cache hit, so an uninstalled package always throws
        // NameNotFoundException and an update is noticed through lastUpdateTime.
        PackageInfo packageInfo = mPackageManager.getPackageInfo(packageName,
                PackageManager.GET_SIGNING_CERTIFICATES);
        SigningInfo signingInfo = packageInfo.signingInfo;
        // With several signers no lineage is recorded, and the null lineage selects the
        // all-signers rule below.
        AppSigningInfo info = AppSigningInfo.create(packageName,
                Arrays.asList(signingInfo.getApkContentsSigners()),
                signingInfo.hasMultipleSigners() ? null
                        : Arrays.asList(signingInfo.getSigningCertificateHistory()),
                packageInfo.lastUpdateTime);
        // Arrays.asList accepts the null permission, and list equality compares element by
        // element. The identity check and each permission therefore get separate entries, which
        // they need because each has its own expected digests.
        List<String> key = Arrays.asList(packageName, permission);
        CacheEntry entry = mCache.get(key);
        // A differing lastUpdateTime means the app changed since the cached result, so the result
        // is recomputed.
        if (entry == null || entry.getLastUpdateTime() != info.getLastUpdateTime()) {
            Predicate<Signature> expected = s -> expectedDigests.contains(computeDigest(s));
            // With one signer, any certificate in its history may match, so a rotated-away key
            // still counts. With several signers, every current signer must match.
            boolean result = info.getSigningLineage() != null
                    ? info.getSigningLineage().stream().anyMatch(expected)
                    : info.getCurrentSignatures().stream().allMatch(expected);
            entry = CacheEntry.create(result, info.getLastUpdateTime());
            mCache.put(key, entry);
        }
        return entry.getVerificationResult();
    }

    private String computeDigest(Signature signature) {
        try {
            byte[] digest =
                    MessageDigest.getInstance(mDigestAlgorithm).digest(signature.toByteArray());
            // The width is two hex characters per byte, e.g. %064x for a 32-byte SHA-256 digest,
            // so leading zero bytes survive. BigInteger(1, ...) keeps the value non-negative, and
            // %x emits the lower case that the config's digests were folded to.
            return String.format("%0" + digest.length * 2 + "x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    abstract static class AppSigningInfo {
        abstract String getPackageName();

        abstract List<Signature> getCurrentSignatures();

        @Nullable
        abstract List<Signature> getSigningLineage();

        abstract long getLastUpdateTime();

        static AppSigningInfo create(String packageName, List<Signature> currentSignatures,
                @Nullable List<Signature> signingLineage, long lastUpdateTime) {
            return new AutoValue_AppSignatureVerifier_AppSigningInfo(packageName,
                    currentSignatures, signingLineage, lastUpdateTime);
        }
    }

    /**
     * A cached decision together with the update time it was computed for.
     */
    abstract static class CacheEntry {
        abstract boolean getVerificationResult();

        abstract long getLastUpdateTime();

        static CacheEntry create(boolean verificationResult, long lastUpdateTime) {
            return new AutoValue_AppSignatureVerifier_CacheEntry(verificationResult,
                    lastUpdateTime);
        }
    }
}
