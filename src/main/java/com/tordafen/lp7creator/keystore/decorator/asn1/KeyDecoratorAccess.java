/*
 * Pairs an object identifier naming the kind of key access with an optional value whose form
 * depends on that identifier. The pair is encoded as a SEQUENCE of the OID followed by an
 * explicitly tagged [0] value, and CertificateDecorator embeds it as its optional last field.
 */
package com.tordafen.lp7creator.keystore.decorator.asn1;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

public class KeyDecoratorAccess extends ASN1Encodable{
	private DERObjectIdentifier accessType;
	private DEREncodable accessValue;
	
	public KeyDecoratorAccess(DERObjectIdentifier accessType, DEREncodable accessValue) {
		this.accessType = accessType;
		this.accessValue = accessValue;
	}
	
	/**
	 * Shares the source's identifier and value objects rather than copying them.
	 */
	public KeyDecoratorAccess(KeyDecoratorAccess keyDecoratorAccess) {
		this.accessType = keyDecoratorAccess.getType();
		this.accessValue = keyDecoratorAccess.getValue();
	}
	
	/**
	 * The first element must already be a DERObjectIdentifier, or the cast throws
	 * ClassCastException. A second element is assumed to be a tagged object; its tag number is not
	 * checked, and only its inner object is kept.
	 */
	public KeyDecoratorAccess(ASN1Sequence seq) {
		Enumeration e = seq.getObjects();
		this.accessType = (DERObjectIdentifier)e.nextElement();
		if (e.hasMoreElements()) {
			this.accessValue = ((DERTaggedObject)e.nextElement()).getObject();
		}
		else {
			this.accessValue = null;
		}
	}
	
	/**
	 * The explicit flag tells ASN1Sequence.getInstance how to unwrap the tag. CertificateDecorator
	 * passes false because it writes this structure implicitly tagged.
	 */
	public static KeyDecoratorAccess getInstance(ASN1TaggedObject obj, boolean explicit) {
		return getInstance(ASN1Sequence.getInstance(obj, explicit));
	}
	
	/**
	 * A null argument is passed through as null, an existing instance is returned unchanged, and a
	 * sequence is parsed; any other type throws IllegalArgumentException.
	 */
	public static KeyDecoratorAccess getInstance(Object obj) {
		if (obj == null || obj instanceof KeyDecoratorAccess) {
			return (KeyDecoratorAccess) obj;
		}
		else if (obj instanceof ASN1Sequence) {
			return new KeyDecoratorAccess((ASN1Sequence) obj);
		}
		
		throw new IllegalArgumentException("Invalid OtherRecipientInfo: " + obj.getClass().getName());
	}
	
	public DERObjectIdentifier getType() {
		return this.accessType;
	}
	
	public DEREncodable getValue() {
		return this.accessValue;
	}
	
	/**
	 * Produce an object suitable for an ASN1OutputStream.
	 * <pre>
	 *      KeyDecoratorAccess ::= SEQUENCE {
	 *          accessType ::= OBJECT IDENTIFIER,
	 *          accessValue ::= [0] EXPLICIT ANY DEFINED BY accessType OPTIONAL
	 *      }
	 * </pre>
	 */
	public DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		
		v.add(this.accessType);
		if (this.accessValue != null) {			
			// Explicit tagging keeps the value's own tag inside [0], so the parser's getObject
			// call returns the original value. A null value is omitted, giving a one-element
			// sequence.
			v.add(new DERTaggedObject(true, 0, this.accessValue));
		}
		
		return new DERSequence(v);
	}
}
