/*
 * Marks PKCS#12 static access, which carries no data: getType returns the static OID, and both
 * getEncoded and getASN1EncodableObject return null.
 */
package com.tordafen.lp7creator.keystore.decorator;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;

public class PKCS12KeyDecoratorStaticAccess implements LP7KeyDecoratorAccess {

	public PKCS12KeyDecoratorStaticAccess() {
	}
	
	public String getType() {
		return LP7CertificateDecorator.PKCS12_STATIC_ACCESS;
	}

	public byte[] getEncoded() throws IOException {
		return null;
	}

	public ASN1Encodable getASN1EncodableObject() {
		return null;
	}
}
