/*
 * Builds LP7 sample documents as DER-encoded CMS SignedData using BouncyCastle. The helper methods
 * are combined in a fixed order. attributes and put fill signed attribute tables, sign makes one
 * detached SignerInformation over the content, counterSign nests a counter signature, tokens
 * replaces a signer's unsigned attributes with a time-stamp and a transaction token, and document
 * assembles the SignedData. sample puts these together into the tree that the tests check.
 */
package com.tordafen.lp7;

import com.tordafen.test.TestPki;
import com.tordafen.test.TestPki.Party;

import java.io.FileOutputStream;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.esf.SignerLocation;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;

/**
 * The tests' small LP7 writer. main(path) regenerates the sample
 * (default src/test/resources/sample.lp7).
 */
public class LP7Writer
{
    /**
     * Every signer in the sample signs these bytes, and the readers' tests compare the document
     * content against them.
     */
    public static final byte[] CONTENT = "Tordafen LP7 sample content\n".getBytes();

    /**
     * Keys each attribute by its OID object and wraps the value in a one-element set as a CMS
     * attribute. A second put with the same OID replaces the first.
     */
    static void put(Hashtable table, String oid, DEREncodable value)
    {
        DERObjectIdentifier id = new DERObjectIdentifier(oid);
        table.put(id, new Attribute(id, new DERSet(value)));
    }

    /** signingTime, special mention (may be null) and signer location. */
    static Hashtable attributes(Date signingTime, String mention)
    {
        Hashtable table = new Hashtable();
        put(table, CMSAttributes.signingTime.getId(), new Time(signingTime));
        if (null != mention)
            put(table, LP7Signature.SPECIAL_MENTION, new DERUTF8String(mention));
        // Country "FR", locality "Paris" and one postal line, which the document test reads back
        // as "Paris FR".
        put(table, LP7Signature.SIGNER_LOCATION, new SignerLocation(new DERUTF8String("FR"),
            new DERUTF8String("Paris"), new DERSequence(new DERUTF8String("1 rue de la Paix"))));
        return table;
    }

    /**
     * One SHA-256 signer with the given signed attributes and no unsigned ones.
     */
    static CMSSignedDataGenerator generator(Party party, Hashtable signed)
    {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSigner(party.key, party.getCertificate(), CMSSignedDataGenerator.DIGEST_SHA256,
                            new AttributeTable(signed), null);
        return generator;
    }

    static SignerInformation sign(Party party, byte[] data, Hashtable signed) throws Exception
    {
        // The content is not encapsulated; the generated SignedData serves only to extract its
        // single SignerInformation.
        return (SignerInformation) generator(party, signed).generate(new CMSProcessableByteArray(data), false, "BC")
            .getSignerInfos().getSigners().iterator().next();
    }

    /** Adds a counter signature of party under parent. */
    static SignerInformation counterSign(SignerInformation parent, Party party, Hashtable signed) throws Exception
    {
        // The counter signature covers the parent's signature value. The returned
        // SignerInformation carries it, so the caller must use the return value instead of parent.
        return SignerInformation.addCounterSigners(parent, generator(party, signed).generateCounterSigners(parent, "BC"));
    }

    /** Adds a time-stamp of tsa and a transaction token of witness, over the signature value. */
    static SignerInformation tokens(SignerInformation signer, Party tsa, Party witness, Date time) throws Exception
    {
        // replaceUnsignedAttributes swaps the whole unsigned table, so tokens must be applied to a
        // signer without counter signatures, as sample does for the appellation.
        Hashtable table = new Hashtable();
        put(table, LP7Signature.TIME_STAMP_TOKEN,
            TestPki.timeStamp(tsa, signer.getSignature(), time).toCMSSignedData().getContentInfo());
        put(table, LP7Signature.TRANSACTION_TOKEN,
            TestPki.transactionToken(witness, signer.getSignature(), time).getContentInfo());
        return SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(table));
    }

    /** The document: signers in order (the first is the appellation); content null leaves it out. */
    static byte[] document(byte[] content, SignerInformation[] signers, X509Certificate[] certificates)
        throws Exception
    {
        // Every signer made here uses SHA-256, so the first signer's digest algorithm stands for
        // all of them.
        ASN1EncodableVector digests = new ASN1EncodableVector();
        ASN1EncodableVector infos = new ASN1EncodableVector();
        ASN1EncodableVector certs = new ASN1EncodableVector();
        for (int i = 0; i < signers.length; i++)
        {
            if (i == 0)
                digests.add(signers[i].getDigestAlgorithmID());
            infos.add(signers[i].toASN1Structure());
        }
        for (int i = 0; i < certificates.length; i++)
            certs.add(ASN1Object.fromByteArray(certificates[i].getEncoded()));
        // a BERSet keeps the signers' order (a DERSet sorts them)
        SignedData signedData = new SignedData(new DERSet(digests), new ContentInfo(CMSObjectIdentifiers.data,
            null == content ? null : new DEROctetString(content)), new DERSet(certs), null, new BERSet(infos));
        return new ContentInfo(CMSObjectIdentifiers.signedData, signedData).getEncoded("DER");
    }

    /** Appellation (with time-stamp and transaction token), one original, one counter signature under it. */
    public static byte[] sample(boolean withContent) throws Exception
    {
        return sample(withContent, 1);
    }

    /** The sample with originals original signatures, the counter signature under the first. */
    public static byte[] sample(boolean withContent, int originals) throws Exception
    {
        Party root = TestPki.root("LP7 Test Root");
        Party appellation = TestPki.party(root, "Appellation Signer");
        Party original = TestPki.party(root, "Original Signer");
        Party counter = TestPki.party(root, "Counter Signer");
        Party tsa = TestPki.tsa(root, "Time Stamping Authority");
        Party witness = TestPki.party(root, "Transaction Service");

        // The appellation's signed attributes: signing time 2024-03-01, no mention, then the
        // original number and file information added below.
        Hashtable signed = attributes(TestPki.date(2024, 3, 1), null);
        put(signed, LP7Signature.ORIGINAL_NUMBER, new DEROctetString(new byte[] {0x0a, 0x1b, 0x2c}));
        ASN1EncodableVector file = new ASN1EncodableVector();
        file.add(new DERUTF8String("contract"));
        file.add(new DERUTF8String("txt"));
        // The file information is a sequence of name, extension and last-modified time, which the
        // reader returns as "contract", "txt" and 2024-02-28.
        file.add(new DERGeneralizedTime(TestPki.date(2024, 2, 28)));
        put(signed, LP7Signature.CONTENT_FILE_INFORMATION, new DERSequence(file));
        // The time-stamp and transaction token are dated 2024-03-02 and cover the appellation's
        // signature value.
        SignerInformation first = tokens(sign(appellation, CONTENT, signed), tsa, witness, TestPki.date(2024, 3, 2));
        SignerInformation second = sign(original, CONTENT, attributes(TestPki.date(2024, 3, 3), "Read and approved"));
        // One appellation plus originals originals; for example, originals = 4 gives 5 signer
        // infos. originals must be at least 1 because signers[1] is always filled.
        SignerInformation[] signers = new SignerInformation[originals + 1];
        signers[0] = first;
        // The first original carries the counter signature, dated 2024-03-04 with the mention
        // "Seen".
        signers[1] = counterSign(second, counter, attributes(TestPki.date(2024, 3, 4), "Seen"));
        // Extra originals from index 2 onward repeat the original signer without a mention.
        for (int i = 2; i <= originals; i++)
            signers[i] = sign(original, CONTENT, attributes(TestPki.date(2024, 3, 3), null));
        // Only the root and the three signing parties' certificates go into the certificate set.
        return document(withContent ? CONTENT : null, signers, new X509Certificate[] {
            root.getCertificate(), appellation.getCertificate(), original.getCertificate(), counter.getCertificate()});
    }

    public static void main(String[] args) throws Exception
    {
        // Writes the sample with content to the first argument, or to the default path when none
        // is given.
        FileOutputStream out = new FileOutputStream(args.length > 0 ? args[0] : "src/test/resources/sample.lp7");
        out.write(sample(true));
        out.close();
    }
}
