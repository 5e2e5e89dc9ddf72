package com.tordafen.xlp7.content;

import com.tordafen.xlp7.exceptions.LP7Exception;

import java.util.Date;

import javax.xml.datatype.DatatypeFactory;

import org.w3c.dom.Element;

/**
 * A content element of an XLP7 document: the signed file's name, extension and last modification.
 */
public abstract class SignedContent
{
    private final String fileName;
    private final String fileExtension;
    private Date lastModified;

    protected SignedContent(Element element) throws LP7Exception
    {
        fileName = attribute(element, "FileName");
        fileExtension = attribute(element, "FileExtension");
        String time = attribute(element, "LastModified");
        try
        {
            if (time != null)
                lastModified = DatatypeFactory.newInstance().newXMLGregorianCalendar(time.trim()).toGregorianCalendar().getTime();
        }
        catch (Exception e)
        {
            throw new LP7Exception("Unreadable LastModified: " + time, e);
        }
    }

    /** The attribute's value, or null when the element has no such attribute. */
    protected static String attribute(Element element, String name)
    {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    public String getFileName()
    {
        return fileName;
    }

    public String getFileExtension()
    {
        return fileExtension;
    }

    public Date getFileLastDateModified()
    {
        return lastModified;
    }
}
