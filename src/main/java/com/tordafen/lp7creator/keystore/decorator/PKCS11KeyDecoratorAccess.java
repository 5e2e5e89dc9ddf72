/*
 * Adapts the ASN.1 PKCS11DecoratorAccess structure to LP7KeyDecoratorAccess. The string
 * constructor wraps the library name in a new version-1 structure, getType always reports
 * PKCS11_ACCESS, and encoding and getPkcs11Library read from the wrapped structure.
 */
package com.tordafen.lp7creator.keystore.decorator;

import com.tordafen.lp7creator.keystore.decorator.asn1.PKCS11DecoratorAccess;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERUTF8String;

public class PKCS11KeyDecoratorAccess implements LP7KeyDecoratorAccess {

	private PKCS11DecoratorAccess pkcs11KeyAccess;
	
	public PKCS11KeyDecoratorAccess(String pkcs11Library) {
		this.pkcs11KeyAccess = new PKCS11DecoratorAccess(new DERUTF8String(pkcs11Library));
	}
	
	/**
	 * Keeps the given structure itself, so getASN1EncodableObject returns that same instance.
	 */
	public PKCS11KeyDecoratorAccess(PKCS11DecoratorAccess pkcs11DecoratorAccess) {
		this.pkcs11KeyAccess = pkcs11DecoratorAccess;
	}
	
	public String getType() {
		return LP7CertificateDecorator.PKCS11_ACCESS;
	}

	public byte[] getEncoded() throws IOException {
		return pkcs11KeyAccess.getEncoded();
	}

	public ASN1Encodable getASN1EncodableObject() {
		return pkcs11KeyAccess;
	}

	public String getPkcs11Library() {
		return this.pkcs11KeyAccess.getPkcs11Library().getString();
	}
}
