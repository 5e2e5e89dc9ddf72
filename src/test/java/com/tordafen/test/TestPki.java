/*
 * Builds throwaway certificate chains and signed objects for tests. issue makes a key pair and a
 * certificate signed by the issuer's key, or by its own key when there is no issuer, and returns
 * it with the full path up to the root. The CRL, time-stamp and CMS makers each take a Party made
 * here, sign with its key, and embed its path. A single counter seeded from the clock gives serial
 * numbers to certificates and time-stamp tokens alike. The provider is registered on class load
 * because every generator here names it.
 */
package com.tordafen.test;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * The tests' own small PKI: keys, certificates, CRLs, RFC 3161 time-stamp tokens and
 * CMS transaction tokens, all made here with Bouncy Castle.
 */
public class TestPki
{
    /**
     * A fixed validity window shared by the root, party and tsa certificates. It does not move
     * with the clock, so the same certificates pass whenever the tests run inside it.
     */
    public static final Date FROM = date(2020, 1, 1);
    public static final Date UNTIL = date(2050, 12, 31);

    /**
     * Incremented for each certificate and each time-stamp token; seeding it from the clock keeps
     * serials from earlier runs unlikely to be reused.
     */
    private static long serial = System.currentTimeMillis();

    static
    {
        // Registers the provider only when it is absent, so a second registration by another test
        // class does no harm.
        if (Security.getProvider("BC") == null)
            Security.addProvider(new BouncyCastleProvider());
    }

    /** A private key with its certificate path: the certificate first, then its issuers. */
    public static class Party
    {
        public final PrivateKey key;
        public final X509Certificate[] path;

        public Party(PrivateKey key, X509Certificate[] path)
        {
            this.key = key;
            this.path = path;
        }

        /**
         * The party's own certificate; for a root it is also the whole path.
         */
        public X509Certificate getCertificate()
        {
            return path[0];
        }
    }

    public static Date date(int year, int month, int day)
    {
        // clear() zeroes every field not set below, milliseconds included, so equal arguments give
        // equal Dates. month is 1-based here and converted to Calendar's 0-based month.
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(year, month - 1, day, 12, 0, 0);
        return calendar.getTime();
    }

    public static KeyPair keyPair() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 2048-bit RSA keys; every certificate and CRL here is signed with SHA-256 and RSA.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** A self-signed certification authority, valid from FROM until UNTIL. */
    public static Party root(String commonName) throws Exception
    {
        return issue(null, commonName, FROM, UNTIL, null, true, false);
    }

    /** An end entity issued by issuer, valid from FROM until UNTIL, without CRL distribution point. */
    public static Party party(Party issuer, String commonName) throws Exception
    {
        return issue(issuer, commonName, FROM, UNTIL, null, false, false);
    }

    /** A time-stamping authority issued by issuer. */
    public static Party tsa(Party issuer, String commonName) throws Exception
    {
        return issue(issuer, commonName, FROM, UNTIL, null, false, true);
    }

    /**
     * A certificate for commonName; issuer null makes it self-signed. crlUrl, when not null,
     * is its CRL distribution point.
     */
    public static Party issue(Party issuer, String commonName, Date notBefore, Date notAfter,
                              String crlUrl, boolean ca, boolean timeStamping) throws Exception
    {
        KeyPair keyPair = keyPair();
        // All subjects share the same organisation and country, so they differ only by common
        // name.
        X500Principal subject = new X500Principal("CN=" + commonName + ",O=Tordafen Test,C=FR");
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        generator.setSerialNumber(BigInteger.valueOf(serial++));
        // A root names itself as issuer. Otherwise the issuer name is copied from the issuer
        // certificate's subject, so that the names match when a chain is built.
        generator.setIssuerDN(issuer == null ? subject : issuer.getCertificate().getSubjectX500Principal());
        generator.setSubjectDN(subject);
        generator.setNotBefore(notBefore);
        generator.setNotAfter(notAfter);
        generator.setPublicKey(keyPair.getPublic());
        generator.setSignatureAlgorithm("SHA256WithRSAEncryption");
        // A critical basic-constraints extension marking a CA, with no path length limit.
        if (ca)
            generator.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
        // A critical extended key usage of time-stamping only, as RFC 3161 requires of a TSA
        // certificate.
        if (timeStamping)
            generator.addExtension(X509Extensions.ExtendedKeyUsage, true,
                                   new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        // A non-critical distribution point whose single full name is the URL.
        if (crlUrl != null)
        {
            GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl));
            DistributionPoint point = new DistributionPoint(
                new DistributionPointName(DistributionPointName.FULL_NAME, names), null, null);
            generator.addExtension(X509Extensions.CRLDistributionPoints, false,
                                   new CRLDistPoint(new DistributionPoint[] {point}));
        }
        // Signed by the issuer's key, or by its own key for a root; the returned Party always
        // holds the new pair's private key.
        PrivateKey signingKey = issuer == null ? keyPair.getPrivate() : issuer.key;
        X509Certificate certificate = generator.generate(signingKey, "BC");

        X509Certificate[] path;
        // The path is the new certificate followed by the issuer's whole path, so a party two
        // levels below a root has three entries.
        if (issuer == null)
            path = new X509Certificate[] {certificate};
        else
        {
            path = new X509Certificate[issuer.path.length + 1];
            path[0] = certificate;
            System.arraycopy(issuer.path, 0, path, 1, issuer.path.length);
        }
        return new Party(keyPair.getPrivate(), path);
    }

    /** A CRL of issuer; each certificate of revoked is revoked on revocationDate. */
    public static X509CRL crl(Party issuer, Date thisUpdate, Date nextUpdate,
                              X509Certificate[] revoked, Date revocationDate) throws Exception
    {
        X509V2CRLGenerator generator = new X509V2CRLGenerator();
        generator.setIssuerDN(issuer.getCertificate().getSubjectX500Principal());
        generator.setThisUpdate(thisUpdate);
        generator.setNextUpdate(nextUpdate);
        generator.setSignatureAlgorithm("SHA256WithRSAEncryption");
        // revoked may be null, which gives an empty CRL. Every entry gets the same date and the
        // reason key compromise.
        for (int i = 0; revoked != null && i < revoked.length; i++)
            generator.addCRLEntry(revoked[i].getSerialNumber(), revocationDate, CRLReason.keyCompromise);
        return generator.generate(issuer.key, "BC");
    }

    /** An RFC 3161 token of tsa over the SHA-256 of data, made at genTime. */
    public static TimeStampToken timeStamp(Party tsa, byte[] data, Date genTime) throws Exception
    {
        return timeStamp(tsa, data, genTime, "2.16.840.1.101.3.4.2.1");
    }

    /** An RFC 3161 token of tsa over the digest of data by the algorithm digestOid, made at genTime. */
    public static TimeStampToken timeStamp(Party tsa, byte[] data, Date genTime, String digestOid) throws Exception
    {
        // Only the imprint uses digestOid. The token itself is always signed with SHA-256, and the
        // fourth constructor argument is the token's policy.
        byte[] digest = MessageDigest.getInstance(digestOid, "BC").digest(data);
        TimeStampRequestGenerator requestGenerator = new TimeStampRequestGenerator();
        // Requesting certificates makes the token carry the TSA path set below.
        requestGenerator.setCertReq(true);
        TimeStampTokenGenerator generator = new TimeStampTokenGenerator(
            tsa.key, tsa.getCertificate(), "2.16.840.1.101.3.4.2.1", "1.3.6.1.4.1.22542.9.1");
        generator.setCertificatesAndCRLs(certStore(tsa.path));
        // Each token takes the next serial, and genTime comes from the caller rather than from the
        // clock.
        return generator.generate(requestGenerator.generate(digestOid, digest),
                                  BigInteger.valueOf(serial++), genTime, "BC");
    }

    /** A CMS SignedData of party encapsulating data, with signingTime as its signing time attribute. */
    public static CMSSignedData transactionToken(Party party, byte[] data, Date signingTime) throws Exception
    {
        // The signing time travels as a signed attribute, so the token carries the caller's time.
        Hashtable attributes = new Hashtable();
        attributes.put(CMSAttributes.signingTime,
                       new Attribute(CMSAttributes.signingTime, new DERSet(new DERUTCTime(signingTime))));
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSigner(party.key, party.getCertificate(), CMSSignedDataGenerator.DIGEST_SHA256,
                            new AttributeTable(attributes), null);
        generator.addCertificatesAndCRLs(certStore(party.path));
        // true encapsulates data inside the SignedData instead of producing a detached signature.
        return generator.generate(new CMSProcessableByteArray(data), true, "BC");
    }

    /**
     * Wraps the array in a collection store, the form the generators take for the certificates
     * they embed.
     */
    public static CertStore certStore(X509Certificate[] certificates) throws Exception
    {
        return CertStore.getInstance("Collection",
                                     new CollectionCertStoreParameters(new ArrayList(Arrays.asList(certificates))), "BC");
    }
}
