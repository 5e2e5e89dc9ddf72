package com.tordafen.xlp7.content;

import com.tordafen.xlp7.exceptions.LP7Exception;

import org.w3c.dom.Element;

/**
 * A content element holding the signed file in base64.
 */
public class EnvelopedSignedContent extends SignedContent
{
    private final String content;

    public EnvelopedSignedContent(Element element) throws LP7Exception
    {
        super(element);
        content = element.getTextContent().trim();
    }

    /** The file, base64 encoded. */
    public String getContent()
    {
        return content;
    }
}
