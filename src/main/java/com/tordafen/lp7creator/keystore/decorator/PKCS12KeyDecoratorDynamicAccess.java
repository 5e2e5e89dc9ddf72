/*
 * Adapts the ASN.1 PKCS12DecoratorDynamicAccess structure to LP7KeyDecoratorAccess. The string
 * constructor wraps a default file name in a new version-1 structure, getType always reports
 * PKCS12_DYNAMIC_ACCESS, and encoding and getPkcs12DefaultFile both read the wrapped structure.
 */
package com.tordafen.lp7creator.keystore.decorator;

import com.tordafen.lp7creator.keystore.decorator.asn1.PKCS12DecoratorDynamicAccess;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERUTF8String;

public class PKCS12KeyDecoratorDynamicAccess implements LP7KeyDecoratorAccess {

	private PKCS12DecoratorDynamicAccess pkcs12KeyAccess;
	
	public PKCS12KeyDecoratorDynamicAccess(String pkcs12DefaultFile) {
		this.pkcs12KeyAccess = new PKCS12DecoratorDynamicAccess(new DERUTF8String(pkcs12DefaultFile));
	}
	
	/**
	 * Keeps the given parsed structure itself rather than copying it, so getASN1EncodableObject
	 * returns that same instance.
	 */
	public PKCS12KeyDecoratorDynamicAccess(PKCS12DecoratorDynamicAccess pkcs12DecoratorDynamicAccess) {
		this.pkcs12KeyAccess = pkcs12DecoratorDynamicAccess;
	}
	
	public String getType() {
		return LP7CertificateDecorator.PKCS12_DYNAMIC_ACCESS;
	}

	public byte[] getEncoded() throws IOException {
		return pkcs12KeyAccess.getEncoded();
	}

	public ASN1Encodable getASN1EncodableObject() {
		return pkcs12KeyAccess;
	}

	public String getPkcs12DefaultFile() {
		return this.pkcs12KeyAccess.getDefaultFile().getString();
	}
}
