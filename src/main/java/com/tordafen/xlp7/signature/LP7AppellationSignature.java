package com.tordafen.xlp7.signature;

import com.tordafen.xlp7.content.SignedContent;
import com.tordafen.xlp7.exceptions.LP7Exception;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.util.encoders.Hex;
import org.w3c.dom.Element;

/**
 * The appellation signature, root of the signature tree, index 0.
 */
public class LP7AppellationSignature extends LP7Signature
{
    private final Hashtable contents;

    /** Reads the tree from element; contents maps the content elements' Ids to their SignedContent. */
    public LP7AppellationSignature(Element element, Hashtable contents) throws LP7Exception
    {
        super(element, null, new int[1]);
        this.contents = contents;
    }

    public void visit(LP7Visitor visitor)
    {
        visitor.caseLP7AppellationSignature(this);
    }

    /** The OriginalNumber of the signed properties, or null. */
    public byte[] getOriginalNumber()
    {
        String hex = text(properties, "OriginalNumber");
        return hex == null ? null : Hex.decode(hex);
    }

    /** The content elements referenced by the signature, in reference order. */
    public SignedContent[] getSignedContents()
    {
        Vector signed = new Vector();
        List uris = referenceURIs();
        for (int i = 0; i < uris.size(); i++)
        {
            String uri = (String) uris.get(i);
            Object content = uri.startsWith("#") ? contents.get(uri.substring(1)) : null;
            if (content != null)
                signed.add(content);
        }
        return (SignedContent[]) signed.toArray(new SignedContent[signed.size()]);
    }
}
