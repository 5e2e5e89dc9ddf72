/*
 * Rates a signature's signer certificate and returns a diagnostic made of a colour code and a
 * localized message. The two public overloads accept the two signature types. Each reads the
 * signing time, the generation time of one timestamp and the certificate path, then passes them to
 * verifyValidity. verifyValidity tests the dates against the certificate's validity window, then
 * checks CRLs loaded for the current time, and returns at the first problem it finds. A signature
 * that passes every check gets GREEN with the ok message.
 */
package com.tordafen.lp7creator.application.ui.original;

import com.tordafen.crl.CRLManager;
import com.tordafen.crl.CRLVerificationResult;
import com.tordafen.lp7.LP7Signature;
import com.tordafen.lp7.LP7TimeStampToken;
import com.tordafen.util.LPResourceBundle;
import com.tordafen.xlp7.exceptions.LP7SignatureException;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.ResourceBundle;

public class OriginalDiagnosticUtil {

    /**
     * Uses the same bundle base name as OriginalTreeView, so both read their diagnostic keys from
     * one set of localized messages.
     */
    final private static ResourceBundle bundle =
            LPResourceBundle.getLPBundle(
                    "com.tordafen.lp7creator.application.ui.original.Internationalization");

    /** Verify signature validity. */
    public static OriginalDiagnosticResult verifySignatureValidy(LP7Signature signature, CRLManager crlManager) {
        final Date signingTime = signature.getSigningTime();

        Date timeStampTime = null;
        // With no token, timeStampTime stays null, and verifyValidity skips both its timestamp
        // date check and its timestamp revocation check.
        LP7TimeStampToken timeStampToken = signature.getTimeStampToken();
        if (timeStampToken!= null)
            timeStampTime = timeStampToken.getGenTime();

        return verifyValidity(
            crlManager, signature.getCertificatePath(), signingTime, timeStampTime);
    }

    /** Verify signature validity. */
    public static OriginalDiagnosticResult verifySignatureValidy(com.tordafen.xlp7.signature.LP7Signature signature, CRLManager crlManager) {

        Date signingTime = null;
        // If reading the signing time throws, signingTime stays null, and verifyValidity returns
        // RED with the signing-time message.
        try {
            signingTime = signature.getSigningTime();
        } catch (LP7SignatureException e) {
        }

        Date timeStampTime = null;
        Collection signatureTimeStamps = signature.getSignatureTimeStamps();
        // Only the first element in the collection's iteration order is used; any other timestamps
        // are ignored.
        if (signatureTimeStamps!= null && signatureTimeStamps.size() > 0) {
            com.tordafen.xlp7.timestamp.LP7TimeStampToken timeStampToken =
                (com.tordafen.xlp7.timestamp.LP7TimeStampToken) signatureTimeStamps.iterator().next();
            timeStampTime = timeStampToken.getGenTime();
        }

        return verifyValidity(
            crlManager, signature.getSignerCertificatePath(), signingTime, timeStampTime);
    }

    /**
     * Expects a non-empty path whose element 0 is the signer's X509Certificate; the cast and index
     * depend on this.
     */
    private static OriginalDiagnosticResult verifyValidity(
        CRLManager crlManager, Certificate certificatePath[],
        Date signingTime, Date timeStampTime) {
        
        final String DIAGNOSTIC_COLOR_GREEN = "00ff00";
        final String DIAGNOSTIC_COLOR_ORANGE = "ffc800";
        final String DIAGNOSTIC_COLOR_RED = "ff0000";
        long signingTimePrecision = 60L;
        long timeStampPrecision = 10L;

        X509Certificate signerCertificate = (X509Certificate) certificatePath[0];

        // 1. Check certificate validity
        Date certNotBefore = signerCertificate.getNotBefore();
        Date certNotAfter = signerCertificate.getNotAfter();
        // before/after are strict, so the bounds are inclusive: a signing time equal to notAfter
        // passes, and one millisecond later fails.
        if (signingTime == null || signingTime.before(certNotBefore) || signingTime.after(certNotAfter)) {
            return new OriginalDiagnosticResult(
                    DIAGNOSTIC_COLOR_RED, bundle.getString("diagnostic.invalid.cert.date.signing.time"));
        }

        // verify timestamp validity
        if (timeStampTime!=null &&
            (timeStampTime.before(certNotBefore) || timeStampTime.after(certNotAfter))) {
            return new OriginalDiagnosticResult(
                    DIAGNOSTIC_COLOR_RED, bundle.getString("diagnostic.invalid.cert.date.timestamp"));
        }

        // 2. Check certificate revocation status (CRL)

        // 2.1 download CRL if possible (using DP or default CRL repository mechanism)

        try {
            // The CRLs are loaded for the current time, not the signing time; the date checks
            // above use the signature's own times.
            CRLVerificationResult[] result = crlManager.loadCRLs(
                signerCertificate, certificatePath, new Date(System.currentTimeMillis()), false, true);

            if (result!=null) {
                for (int i = 0; i < result.length; i++) {
                    CRLVerificationResult verification = result[i];
                    X509CRL crl = verification.getCRL();
                    Throwable crlException = verification.getProcessCRLException();
                    // The first CRL that failed to process ends the loop with ORANGE, and any
                    // later CRLs are not examined; the exception's string form is appended to the
                    // message.
                    if (crlException!=null) {
                        return new OriginalDiagnosticResult(
                            DIAGNOSTIC_COLOR_ORANGE, bundle.getString("diagnostic.cannot.control.crl")+crlException);
                    } else {
                        // The CRL entry is looked up by the signer's serial number only.
                        X509CRLEntry entry = crl.getRevokedCertificate(signerCertificate.getSerialNumber());
                        if (entry!=null) {
                            Date revocationDate = entry.getRevocationDate();
                            // verify revocationDate vs. signingTime
                            if (revocationDate.before(signingTime)) {
                                return new OriginalDiagnosticResult(
                                    DIAGNOSTIC_COLOR_RED, bundle.getString("diagnostic.cert.revocked.signing.time"));
                            }
                            // verify revocationDate vs. timeStampTime
                            if (timeStampTime!=null && revocationDate.before(timeStampTime)) {
                                // certificate is revoked, reject signature
                                return new OriginalDiagnosticResult(
                                    DIAGNOSTIC_COLOR_RED, bundle.getString("diagnostic.cert.revocked.timestamp"));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Failing to load CRLs gives ORANGE, not RED, because revocation could not be decided.
            return new OriginalDiagnosticResult(DIAGNOSTIC_COLOR_ORANGE, bundle.getString("diagnostic.cannot.load.crl")+e);
        }
        
        // Also reached when loadCRLs returns null, because the CRL loop is then skipped.
        return new OriginalDiagnosticResult(DIAGNOSTIC_COLOR_GREEN, bundle.getString("diagnostic.ok"));
    }
}
