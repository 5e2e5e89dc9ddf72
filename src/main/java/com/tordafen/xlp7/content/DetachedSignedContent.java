package com.tordafen.xlp7.content;

import com.tordafen.xlp7.exceptions.LP7Exception;

import org.w3c.dom.Element;

/**
 * A content element naming where the signed file is.
 */
public class DetachedSignedContent extends SignedContent
{
    private final String uri;

    public DetachedSignedContent(Element element) throws LP7Exception
    {
        super(element);
        uri = attribute(element, "URI");
    }

    public String getURI()
    {
        return uri;
    }
}
