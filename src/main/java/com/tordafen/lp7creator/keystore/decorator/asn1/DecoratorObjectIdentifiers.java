/*
 * Builds dotted object-identifier strings by appending arcs to a root constant. For example, the
 * PKCS#11 key-access value concatenates to "1.3.6.1.4.1.22542.3.1.1", the same string as
 * LP7CertificateDecorator.PKCS11_ACCESS.
 */
package com.tordafen.lp7creator.keystore.decorator.asn1;

public interface DecoratorObjectIdentifiers {
	public static final String tordafen = "1.3.6.1.4.1.22542";
	
	// Decorator
	public static final String tordafen_decorator = tordafen + ".3";
	public static final String tordafen_key_access = tordafen_decorator + ".1";
	public static final String tordafen_key_access_pkcs11 = tordafen_key_access + ".1";	
	public static final String tordafen_key_access_pkcs12_static = tordafen_key_access + ".2";	
	public static final String tordafen_key_access_pkcs12_dynamic = tordafen_key_access + ".3";	
	
}
