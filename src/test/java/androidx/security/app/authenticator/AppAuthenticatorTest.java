/*
 * Exercises AppAuthenticator through Robolectric. Packages are installed into the shadow package
 * manager with chosen signers, history and update time. A small inline config is then loaded, and
 * the tests check the result codes, the enforce exceptions and the rejection of malformed configs.
 */
package androidx.security.app.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class AppAuthenticatorTest {
    private static final Signature A = new Signature("a".getBytes());
    private static final Signature C = new Signature("c".getBytes());
    // SHA-256, A's in upper case: either case is read.
    private static final String DIGEST_A = "<cert-digest>"
            + "CA978112CA1BBDCAFAC231B39A23DC4DA786EFF8147C4E72B9807785AFEE48BB</cert-digest>";
    private static final String DIGEST_C = "<cert-digest>"
            + "2e7d2c03a9507ae265ecf5b5356885a53393a2029d241394997265a1a25aefc6</cert-digest>";
    /**
     * The identity for p.one lists only DIGEST_A, while READ lists DIGEST_A and DIGEST_C. That
     * difference lets the later multi-signer check pass for READ but not for the identity.
     */
    private static final String CONFIG = "<app-authenticator>"
            + "<package name='p.one'>" + DIGEST_A + "</package><permission name='READ'>"
            + "<package name='p.one'>" + DIGEST_A + DIGEST_C + "</package></permission>"
            + "</app-authenticator>";

    private static AppAuthenticator load(String xml) throws Exception {
        return AppAuthenticator.createFromInputStream(RuntimeEnvironment.getApplication(),
                new ByteArrayInputStream(xml.getBytes()));
    }

    // One signer is the last signature, with all as its lineage.
    private static void install(long lastUpdateTime, boolean multipleSigners,
            Signature... signatures) {
        // For example, install(1, false, A, C) yields current signer C with history A, C, while
        // install(1, true, A, C) makes A and C both current signers.
        SigningInfo signingInfo = new SigningInfo();
        shadowOf(signingInfo).setSignatures(multipleSigners ? signatures
                : new Signature[] {signatures[signatures.length - 1]});
        shadowOf(signingInfo).setPastSigningCertificates(signatures);
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = "p.one";
        packageInfo.signingInfo = signingInfo;
        // The verifier compares this value with its cache, so reinstalling with the same time
        // keeps the old results.
        packageInfo.lastUpdateTime = lastUpdateTime;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .installPackage(packageInfo);
    }

    @Test
    public void checks_matchByLineageOrAllSigners_cachedUntilTheAppIsUpdated() throws Exception {
        install(1, false, A, C);
        AppAuthenticator authenticator = load(CONFIG);
        // A rotated key matches by its lineage.
        assertEquals(AppAuthenticator.SIGNATURE_MATCH, authenticator.checkAppIdentity("p.one"));
        authenticator.enforceAppPermission("READ", "p.one");
        // Kept until updated; several signers match only if all are expected.
        install(1, true, A, C);
        // This is still a match although A and C now both sign, because the update time is still 1
        // and the cached result is returned.
        assertEquals(AppAuthenticator.SIGNATURE_MATCH, authenticator.checkAppIdentity("p.one"));
        install(2, true, A, C);
        // Time 2 forces a recompute: the identity expects only A, and C as a second signer is not
        // expected, so allMatch fails.
        assertEquals(AppAuthenticator.SIGNATURE_NO_MATCH, authenticator.checkAppIdentity("p.one"));
        // READ lists both digests, so every current signer matches; its cache entry is separate
        // from the identity's.
        assertEquals(AppAuthenticator.SIGNATURE_MATCH,
                authenticator.checkAppPermission("READ", "p.one"));
    }

    @Test
    public void failingChecks_giveTheirCodes_enforceThrows() throws Exception {
        AppAuthenticator authenticator = load(CONFIG);
        // WRITE is absent from the config, so NOT_IN_CONFIG comes back before the package manager
        // is asked.
        assertEquals(AppAuthenticator.NOT_IN_CONFIG,
                authenticator.checkAppPermission("WRITE", "p.one"));
        // Nothing is installed in this test, so p.one is in the config but not found.
        assertEquals(AppAuthenticator.PACKAGE_NOT_INSTALLED,
                authenticator.checkAppIdentity("p.one"));
        // p.other is neither configured nor installed. The config check comes first, and its
        // message becomes the exception's.
        assertEquals("Not in the config: p.other", assertThrows(SecurityException.class,
                () -> authenticator.enforceAppIdentity("p.other")).getMessage());
    }

    @Test
    public void malformedConfig_throws() {
        // Not well formed, an unknown element, a package with no name, an unknown algorithm.
        for (String xml : new String[] {"><package name='x'>", "><unknown/>",
                "><package/></app-authenticator>", " digestAlgorithm='NONE'/>"}) {
            // Each case is appended to the opening root tag, e.g. giving
            // "<app-authenticator><unknown/>". The unknown element fails in require, the nameless
            // package in requireName, and the bad algorithm at the early MessageDigest lookup.
            assertThrows(xml, AppAuthenticatorXmlException.class,
                    () -> load("<app-authenticator" + xml));
        }
    }
}
