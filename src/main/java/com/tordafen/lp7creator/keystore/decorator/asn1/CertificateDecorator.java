/*
 * Holds the ASN.1 form of a certificate decorator: a SEQUENCE of version, name, description, image
 * bytes, border colour integer, certificate path and a private-key flag, optionally followed by an
 * implicitly tagged [0] KeyDecoratorAccess. toASN1Object writes the fields in that fixed order and
 * the sequence constructor reads them back in the same order, so the two must change together.
 * Instances built in code always carry VERSION, and parsed ones keep whatever version was read.
 */
package com.tordafen.lp7creator.keystore.decorator.asn1;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;

public class CertificateDecorator extends ASN1Encodable {
	/**
	 * Written by both field constructors; the parsing constructor does not compare the decoded
	 * version against it.
	 */
	public static final int VERSION = 1;
	
	private DERInteger version;
	private DERUTF8String name;
	private DERUTF8String description;
	private ASN1OctetString image;
	private DERInteger borderColor;
	private ASN1Sequence certificatePath;
	private DERBoolean containPrivateKey;
	private KeyDecoratorAccess keyAccess;

	/**
	 * A null argument is passed through as null, an existing instance is returned unchanged, and a
	 * sequence is parsed; any other type throws IllegalArgumentException.
	 */
	public static CertificateDecorator getInstance(Object obj) {
		if (obj == null || obj instanceof CertificateDecorator) {
			return (CertificateDecorator) obj;
		}
		else if (obj instanceof ASN1Sequence) {
			return new CertificateDecorator((ASN1Sequence) obj);
		}
		
		throw new IllegalArgumentException("Unknown object in factory");
	}
	
	/**
	 * Leaves keyAccess null, so toASN1Object writes exactly seven elements with no tagged
	 * key-access element.
	 */
	public CertificateDecorator(DERUTF8String name, DERUTF8String description, ASN1OctetString image, DERInteger borderColor, ASN1Sequence certificatePath, DERBoolean containPrivateKey) {
		this.version = new DERInteger(VERSION);
		this.name = name;
		this.description = description;
		this.image = image;
		this.borderColor = borderColor;
		this.certificatePath = certificatePath;
		this.containPrivateKey = containPrivateKey;
		this.keyAccess = null;
	}
	
	public CertificateDecorator(DERUTF8String name, DERUTF8String description, ASN1OctetString image, DERInteger borderColor, ASN1Sequence certificatePath, DERBoolean containPrivateKey, KeyDecoratorAccess keyAccess) {
		this.version = new DERInteger(VERSION);
		this.name = name;
		this.description = description;
		this.image = image;
		this.borderColor = borderColor;
		this.certificatePath = certificatePath;
		this.containPrivateKey = containPrivateKey;
		this.keyAccess = keyAccess;		
	}
	
	/**
	 * Needs at least seven elements; a shorter sequence makes nextElement throw
	 * NoSuchElementException, and a wrongly typed element makes the matching getInstance call
	 * throw.
	 */
	public CertificateDecorator(ASN1Sequence seq) {
		Enumeration e = seq.getObjects();
		this.version = DERInteger.getInstance(e.nextElement());
		this.name = DERUTF8String.getInstance(e.nextElement());
		this.description = DERUTF8String.getInstance(e.nextElement());
		this.image = ASN1OctetString.getInstance(e.nextElement());
		this.borderColor = DERInteger.getInstance(e.nextElement());
		this.certificatePath = ASN1Sequence.getInstance(e.nextElement());
		this.containPrivateKey = DERBoolean.getInstance(e.nextElement());
		this.keyAccess = null;
		// An eighth element is used only if it is tagged [0]; any other eighth element, and
		// anything after it, is silently ignored, leaving keyAccess null.
		if (e.hasMoreElements()) {
			Object obj = e.nextElement();
			if (obj instanceof ASN1TaggedObject && ((ASN1TaggedObject)obj).getTagNo() == 0) {
				// Passes explicit=false because toASN1Object writes this field implicitly tagged:
				// the [0] tag replaces the SEQUENCE tag, and the parser rebuilds the sequence from
				// the tagged contents.
				this.keyAccess = KeyDecoratorAccess.getInstance((ASN1TaggedObject)obj, false);
			}
		}
	}
	
	public DERInteger getVersion() {
		return this.version;
	}
	
	public DERUTF8String getName() {
		return this.name;
	}
	
	public DERUTF8String getDescription() {
		return this.description;
	}
	
	public ASN1OctetString getImage() {
		return this.image;
	}
	
	public DERInteger getBorderColor() {
		return this.borderColor;
	}
	
	public ASN1Sequence getCertificatePath() {
		return this.certificatePath;
	}
	
	public DERBoolean getContainPrivateKey() {
		return this.containPrivateKey;
	}
	
	public KeyDecoratorAccess getKeyAccess() {
		return this.keyAccess;
	}
	
	public DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		
		v.add(this.version);
		v.add(this.name);
		v.add(this.description);
		v.add(this.image);
		v.add(this.borderColor);
		v.add(this.certificatePath);
		v.add(this.containPrivateKey);
		if (this.keyAccess != null) {
			// Implicit tagging (false) must match the explicit=false used by the sequence
			// constructor, or a round trip would misread the key access.
			v.add(new DERTaggedObject(false, 0, this.keyAccess));
		}
		
		return new DERSequence(v);
	}
}
