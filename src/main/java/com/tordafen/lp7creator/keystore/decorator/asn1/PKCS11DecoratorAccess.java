/*
 * Holds the ASN.1 record for PKCS#11 key access: SEQUENCE { version INTEGER, pkcs11Library
 * UTF8String }. Instances built from a library name always carry VERSION 1, while parsed ones keep
 * the version read without checking it.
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

public class PKCS11DecoratorAccess extends ASN1Encodable {
	public static final int VERSION = 1;
	
	private DERInteger version;
	private DERUTF8String pkcs11Library;

	/**
	 * A null argument is passed through as null, an existing instance is returned unchanged, and a
	 * sequence is parsed; any other type throws IllegalArgumentException.
	 */
	public static PKCS11DecoratorAccess getInstance(Object obj) {
		if (obj == null || obj instanceof PKCS11DecoratorAccess) {
			return (PKCS11DecoratorAccess) obj;
		}
		else if (obj instanceof ASN1Sequence) {
			return new PKCS11DecoratorAccess((ASN1Sequence) obj);
		}
		
		throw new IllegalArgumentException("Unknown object in factory");
	}
	
	public PKCS11DecoratorAccess(DERUTF8String pkcs11Library) {
		this.version = new DERInteger(VERSION);
		this.pkcs11Library = pkcs11Library;
	}
	
	/**
	 * Reads exactly two elements in order: a missing one throws NoSuchElementException, a wrongly
	 * typed one makes the matching getInstance throw, and any extra elements are ignored.
	 */
	public PKCS11DecoratorAccess(ASN1Sequence seq) {
		Enumeration e = seq.getObjects();
		this.version = DERInteger.getInstance(e.nextElement());
		this.pkcs11Library = DERUTF8String.getInstance(e.nextElement());
	}
	
	public DERInteger getVersion() {
		return this.version;
	}
	
	public DERUTF8String getPkcs11Library() {
		return this.pkcs11Library;
	}
	
	/**
	 * The element order must match the sequence constructor so that an encoded value parses back
	 * to the same fields.
	 */
	public DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();

		v.add(this.version);
		v.add(this.pkcs11Library);
		return new DERSequence(v);
	}
}
