/*
 * Loads an XML config that maps package names to sets of hex certificate digests, either directly
 * as an app identity or under a named permission, and then answers whether an installed app is
 * signed as the config expects. createFromInputStream parses the config once and picks a digest
 * algorithm, which defaults to SHA-256. The constructor hands that algorithm to an
 * AppSignatureVerifier bound to the context's package manager. Every check and enforce method goes
 * through check, which looks the package up in the config first and asks the verifier only after
 * that. check turns the outcome into one of the four result codes plus a message, and enforce
 * turns any code other than SIGNATURE_MATCH into a SecurityException.
 */
package androidx.security.app.authenticator;

import static org.xmlpull.v1.XmlPullParser.START_TAG;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Xml;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Checks installed apps' signing certificates against a config of trusted digests. */
public class AppAuthenticator {
    /** The app is signed as the config expects. */
    public static final int SIGNATURE_MATCH = 0;
    /** The app is signed, but with no expected certificate. */
    public static final int SIGNATURE_NO_MATCH = -1;
    /** The config names not the package or the permission. */
    public static final int NOT_IN_CONFIG = -2;
    /** The app is not installed. */
    public static final int PACKAGE_NOT_INSTALLED = -3;

    /**
     * The parsed config is never changed here after construction; check picks either its identity
     * map or one permission's map from it.
     */
    private final AppAuthenticatorConfig mConfig;
    private final AppSignatureVerifier mAppSignatureVerifier;

    private AppAuthenticator(Context context, AppAuthenticatorConfig config) {
        mConfig = config;
        // The verifier digests certificates with the config's algorithm, which
        // createFromInputStream has already looked up successfully.
        mAppSignatureVerifier = new AppSignatureVerifier(context.getPackageManager(),
                config.getDigestAlgorithm());
    }

    /** Returns an authenticator for the XML config, or throws saying what is wrong. */
    @NonNull
    public static AppAuthenticator createFromInputStream(@NonNull Context context,
            @NonNull InputStream xmlInputStream) throws AppAuthenticatorXmlException, IOException {
        // Maps each permission name to its own package-to-digests map. It is kept apart from the
        // identity map below, so one package can expect different digests per permission.
        Map<String, Map<String, Set<String>>> permissionAllowMap = new HashMap<>();
        Map<String, Set<String>> expectedIdentities = new HashMap<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(xmlInputStream, null);
            parser.nextTag();
            // The root must be app-authenticator; any other root raises XmlPullParserException,
            // which is rethrown as AppAuthenticatorXmlException.
            parser.require(START_TAG, null, "app-authenticator");
            String digestAlgorithm = parser.getAttributeValue(null, "digestAlgorithm");
            digestAlgorithm = digestAlgorithm == null ? "SHA-256" : digestAlgorithm;
            // Called only to fail early: an unknown algorithm throws NoSuchAlgorithmException
            // here, so it becomes a config error at load time instead of during a later check.
            MessageDigest.getInstance(digestAlgorithm);
            // nextTag returns END_TAG at the closing root tag, which ends the loop. An empty root
            // gives empty maps, and every check then returns NOT_IN_CONFIG.
            while (parser.nextTag() == START_TAG) {
                if (parser.getName().equals("package")) {
                    readPackage(parser, expectedIdentities);
                } else {
                    // Any child that is not package must be permission, so an element such as
                    // unknown fails here.
                    parser.require(START_TAG, null, "permission");
                    Map<String, Set<String>> allowedPackages = new HashMap<>();
                    // A repeated permission name replaces the earlier map rather than merging with
                    // it.
                    permissionAllowMap.put(requireName(parser), allowedPackages);
                    while (parser.nextTag() == START_TAG) {
                        readPackage(parser, allowedPackages);
                    }
                }
            }
            return new AppAuthenticator(context, AppAuthenticatorConfig.create(
                    permissionAllowMap, expectedIdentities, digestAlgorithm));
        } catch (XmlPullParserException | NoSuchAlgorithmException e) {
            // Parser and algorithm errors are wrapped with their message, while
            // AppAuthenticatorXmlException from requireName and IOException from the stream pass
            // through unwrapped.
            throw new AppAuthenticatorXmlException("Bad config: " + e.getMessage(), e);
        }
    }

    /**
     * Reads the name attribute of the current start tag; a missing one is a config error naming
     * the element, e.g. "package has no name".
     */
    private static String requireName(XmlPullParser parser) throws AppAuthenticatorXmlException {
        String name = parser.getAttributeValue(null, "name");
        if (name == null) {
            throw new AppAuthenticatorXmlException(parser.getName() + " has no name");
        }
        return name;
    }

    /**
     * Reads one package element and its cert-digest children, leaving the parser on the package's
     * end tag so the caller's nextTag moves to the next sibling. A repeated package name replaces
     * its earlier digest set.
     */
    private static void readPackage(XmlPullParser parser, Map<String, Set<String>> packages)
            throws AppAuthenticatorXmlException, IOException, XmlPullParserException {
        parser.require(START_TAG, null, "package");
        Set<String> digests = new HashSet<>();
        packages.put(requireName(parser), digests);
        while (parser.nextTag() == START_TAG) {
            parser.require(START_TAG, null, "cert-digest");
            // nextText consumes both the text and the closing cert-digest tag. Trimming and
            // lower-casing let a digest written in upper case, or with whitespace around it, equal
            // the lower-case hex the verifier computes.
            digests.add(parser.nextText().trim().toLowerCase());
        }
    }

    /** Returns the code of checking the app's identity. */
    public int checkAppIdentity(@NonNull String packageName) {
        return check(null, packageName).getResultCode();
    }

    /** Throws a SecurityException saying why unless {@link #checkAppIdentity} matches. */
    public void enforceAppIdentity(@NonNull String packageName) {
        enforce(check(null, packageName));
    }

    /** Returns the code of checking the app against the permission. */
    public int checkAppPermission(@NonNull String permission, @NonNull String packageName) {
        return check(permission, packageName).getResultCode();
    }

    /** Throws a SecurityException saying why unless {@link #checkAppPermission} matches. */
    public void enforceAppPermission(@NonNull String permission, @NonNull String packageName) {
        enforce(check(permission, packageName));
    }

    /**
     * A null permission selects the identity map. The config is consulted before the package
     * manager, so a package absent from the config yields NOT_IN_CONFIG whether or not it is
     * installed.
     */
    private AppAuthenticatorResult check(@Nullable String permission, String packageName) {
        Map<String, Set<String>> packages = permission == null ? mConfig.getExpectedIdentities()
                : mConfig.getPermissionAllowMap().get(permission);
        // digests is null when the permission is unknown or the package is not listed under it;
        // e.g. WRITE with p.one gives "Not in the config: p.one for WRITE".
        Set<String> digests = packages == null ? null : packages.get(packageName);
        String checked = packageName + (permission == null ? "" : " for " + permission);
        if (digests == null) {
            return AppAuthenticatorResult.create(NOT_IN_CONFIG, "Not in the config: " + checked);
        }
        try {
            if (mAppSignatureVerifier.verifySigningIdentity(packageName, permission, digests)) {
                return AppAuthenticatorResult.create(SIGNATURE_MATCH, null);
            }
            return AppAuthenticatorResult.create(SIGNATURE_NO_MATCH,
                    "Not signed as expected: " + checked);
        } catch (PackageManager.NameNotFoundException e) {
            return AppAuthenticatorResult.create(PACKAGE_NOT_INSTALLED,
                    "Not installed: " + packageName);
        }
    }

    private static void enforce(AppAuthenticatorResult result) {
        if (result.getResultCode() != SIGNATURE_MATCH) {
            throw new SecurityException(result.getResultMessage());
        }
    }

    /**
     * Value holder for the parsed maps and the digest algorithm passed to create.
     */
    abstract static class AppAuthenticatorConfig {
        abstract Map<String, Map<String, Set<String>>> getPermissionAllowMap();

        abstract Map<String, Set<String>> getExpectedIdentities();

        abstract String getDigestAlgorithm();

        static AppAuthenticatorConfig create(
                Map<String, Map<String, Set<String>>> permissionAllowMap,
                Map<String, Set<String>> expectedIdentities, String digestAlgorithm) {
            return new AutoValue_AppAuthenticator_AppAuthenticatorConfig(permissionAllowMap,
                    expectedIdentities, digestAlgorithm);
        }
    }

    /**
     * Pairs a result code with the message that enforce uses for its SecurityException; check
     * leaves the message null only for SIGNATURE_MATCH.
     */
    abstract static class AppAuthenticatorResult {
        abstract int getResultCode();

        @Nullable
        abstract String getResultMessage();

        static AppAuthenticatorResult create(int resultCode, @Nullable String resultMessage) {
            return new AutoValue_AppAuthenticator_AppAuthenticatorResult(resultCode,
                    resultMessage);
        }
    }
}
