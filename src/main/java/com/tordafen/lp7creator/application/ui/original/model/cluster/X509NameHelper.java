/*
 * Turns an X.500 principal into a readable string of its attribute values only, leaving out the
 * attribute types. It parses the principal's DER encoding with Bouncy Castle and joins the values
 * in their encoded order.
 */
package com.tordafen.lp7creator.application.ui.original.model.cluster;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.X509Name;

public class X509NameHelper {
    public static String getX500AttributeValues(final X500Principal distinguishName,
            final String separator) {
        try {
            // construct the decoder and retrieve the underlying structure
            final ASN1InputStream decoder = new ASN1InputStream(distinguishName.getEncoded());
            final X509Name x509Name = new X509Name(ASN1Sequence.getInstance(decoder.readObject()));

            // decompose the sequence into it's individual elements
            final Vector values = x509Name.getValues();
            final Iterator valueIterator = values.iterator();
            final StringBuffer subject = new StringBuffer();
            // The separator goes only between values. For example, encoded values Test, Example
            // and US joined with ", " give "Test, Example, US", with nothing added after the last
            // value.
            while (valueIterator.hasNext()) {
                final String value = (String) valueIterator.next();
                subject.append(value);
                if (valueIterator.hasNext())
                    subject.append(separator);
            }

            return subject.toString();
        } catch (IOException exception) {
            // an undecodable name yields an empty string
        }
        // Reached only when decoding throws IOException, so an unreadable name yields an empty
        // string instead of an exception.
        return "";
    }

    public static String getX500AttributeValues(final X500Principal distinguishName) {
        // The default separator is a comma followed by a space.
        return getX500AttributeValues(distinguishName, ", ");
    }

}
