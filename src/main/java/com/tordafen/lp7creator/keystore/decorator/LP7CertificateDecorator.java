package com.tordafen.lp7creator.keystore.decorator;

import com.tordafen.lp7creator.application.ui.original.model.LP7PropertyDecorator;

import java.awt.Color;
import java.io.IOException;
import java.security.cert.Certificate;

import javax.swing.Icon;

public interface LP7CertificateDecorator extends LP7PropertyDecorator {

	// Decorator Access OID
	public static final String PKCS11_ACCESS = "1.3.6.1.4.1.22542.3.1.1";	
	/**
	 * Each value equals the matching key access OID in DecoratorObjectIdentifiers. For example,
	 * tordafen + ".3" + ".1" + ".2" gives PKCS12_STATIC_ACCESS. Keep both in step.
	 */
	public static final String PKCS12_STATIC_ACCESS = "1.3.6.1.4.1.22542.3.1.2";	
	public static final String PKCS12_DYNAMIC_ACCESS = "1.3.6.1.4.1.22542.3.1.3";			
	
	public String getName();
	public String getDescription();
	public Icon getImage();
	public Color getBorderColor();
	public Certificate[] getCertificatePath();
	public boolean getContainPrivateKey();
	public LP7KeyDecoratorAccess getKeyAccess();
	/**
	 * Returns the encoded value for this object.
	 * 
	 * @return A byte array containing the encoded value
	 * @throws IOException
	 */
	public byte[] getEncoded() throws IOException;
}
