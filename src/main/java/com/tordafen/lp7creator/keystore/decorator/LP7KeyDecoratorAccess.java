package com.tordafen.lp7creator.keystore.decorator;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;

/**
 * getType names the access kind by OID, and the payload returned by the encoding methods depends
 * on that kind.
 */
public interface LP7KeyDecoratorAccess {
	// Type
	public String getType();
	
	/**
	 * Returns the encoded value for this object.
	 * 
	 * @return A byte array containing the encoded value
	 * @throws IOException
	 */
	public byte[] getEncoded() throws IOException;
	
	/**
	 * Returns the ASN1Encodable value for this object.
	 * 
	 * @return The ASN1Encodable object backing this access
	 */
	public ASN1Encodable getASN1EncodableObject();
}
