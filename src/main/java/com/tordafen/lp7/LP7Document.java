package com.tordafen.lp7;

import com.tordafen.lp7.exceptions.LP7Exception;

import java.security.cert.X509Certificate;
import java.util.Iterator;

import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

/**
 * An LP7 document: a DER CMS ContentInfo of SignedData. The first SignerInfo
 * is the appellation signature (the root), every other one an original
 * signature under it; countersignature attributes are counter signatures
 * under their signature.
 */
public class LP7Document
{
    private CMSSignedData signedData;

    private X509Certificate[] certificates;

    private LP7SignatureTreeNode root;

    private int count;

    /**
     * Reads a document and its whole signature tree.
     * 
     * @param encoded the DER encoding of the document
     * @throws LP7Exception if the bytes are not a readable LP7 document
     */
    public LP7Document(byte[] encoded) throws LP7Exception
    {
        try
        {
            signedData = new CMSSignedData(encoded);
            certificates = LP7Signature.certificates(signedData);

            Iterator signers = signedData.getSignerInfos().getSigners()
                    .iterator();
            if (!signers.hasNext())
            {
                throw new LP7Exception("The document holds no signature");
            }
            SignerInformation appellation = (SignerInformation) signers.next();
            root = new LP7SignatureTreeNode(new LP7AppellationSignature(
                    appellation, certificates, count++));
            while (signers.hasNext())
            {
                SignerInformation signer = (SignerInformation) signers.next();
                LP7SignatureTreeNode node = new LP7SignatureTreeNode(
                        new LP7OriginalSignature(signer, certificates, count++));
                root.add(node);
                addCounterSignatures(node, signer);
            }
            addCounterSignatures(root, appellation);
        }
        catch (LP7Exception exception)
        {
            throw exception;
        }
        catch (Exception exception)
        {
            throw new LP7Exception("Cannot read the LP7 document: "
                    + exception.getMessage(), exception);
        }
    }

    private void addCounterSignatures(LP7SignatureTreeNode parent,
            SignerInformation signer) throws Exception
    {
        Iterator counters = signer.getCounterSignatures().getSigners()
                .iterator();
        while (counters.hasNext())
        {
            SignerInformation counter = (SignerInformation) counters.next();
            LP7SignatureTreeNode node = new LP7SignatureTreeNode(
                    new LP7CounterSignature(counter, certificates, count++));
            parent.add(node);
            addCounterSignatures(node, counter);
        }
    }

    /**
     * @return the node of the appellation signature
     */
    public LP7SignatureTreeNode getRootSignature()
    {
        return root;
    }

    /**
     * @return the signed file
     * @throws LP7Exception if the document carries no content
     */
    public byte[] getSignedContent() throws LP7Exception
    {
        CMSProcessable content = signedData.getSignedContent();
        if (null == content)
        {
            throw new LP7Exception("The document carries no signed content");
        }
        return (byte[]) content.getContent();
    }
}
