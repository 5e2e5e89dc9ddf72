/*
 * Holds the ASN.1 record for dynamic PKCS#12 key access: SEQUENCE { version INTEGER, defaultFile
 * UTF8String }. For example, constructing it with "a.p12" encodes SEQUENCE { 1, "a.p12" }, and
 * parsing that sequence yields version 1 and "a.p12" again.
 */
package com.tordafen.lp7creator.keystore.decorator.asn1;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;

public class PKCS12DecoratorDynamicAccess extends ASN1Encodable {
	public static final int VERSION = 1;
	
	private DERInteger version;
	private DERUTF8String defaultFile;

	/**
	 * A null argument is passed through as null, an existing instance is returned unchanged, and a
	 * sequence is parsed; any other type throws IllegalArgumentException.
	 */
	public static PKCS12DecoratorDynamicAccess getInstance(Object obj) {
		if (obj == null || obj instanceof PKCS12DecoratorDynamicAccess) {
			return (PKCS12DecoratorDynamicAccess) obj;
		}
		else if (obj instanceof ASN1Sequence) {
			return new PKCS12DecoratorDynamicAccess((ASN1Sequence) obj);
		}
		
		throw new IllegalArgumentException("Unknown object in factory");
	}
	
	public PKCS12DecoratorDynamicAccess(DERUTF8String defaultFile) {
		this.version = new DERInteger(VERSION);
		this.defaultFile = defaultFile;
	}
	
	/**
	 * Reads the version and then the file name; a sequence with fewer than two elements throws
	 * NoSuchElementException, and any extra elements are ignored. The version is not compared with
	 * VERSION.
	 */
	public PKCS12DecoratorDynamicAccess(ASN1Sequence seq) {
		Enumeration e = seq.getObjects();
		this.version = DERInteger.getInstance(e.nextElement());
		this.defaultFile = DERUTF8String.getInstance(e.nextElement());
	}
	
	public DERInteger getVersion() {
		return this.version;
	}
	
	public DERUTF8String getDefaultFile() {
		return this.defaultFile;
	}
	
	/**
	 * The element order must match the sequence constructor so that an encoded value parses back
	 * to the same fields.
	 */
	public DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();

		v.add(this.version);
		v.add(this.defaultFile);
		return new DERSequence(v);
	}
}
