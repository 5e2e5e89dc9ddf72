package com.tordafen.lp7creator.keystore.store;

import com.tordafen.lp7creator.keystore.decorator.LP7CertificateDecorator;
import com.tordafen.lp7creator.keystore.key.LP7Key;

import java.io.IOException;

/**
 * A store of trusted certificate decorators. It offers no way to store a private key, only a
 * decorator under an alias.
 */
public interface LP7TrustStore extends LP7Store {
	
	/**
	 * Stores the trusted decorator in the truststore referenced by the alias given
	 * 
	 * @param alias the alias to reference the decorator by
	 * @param decorator the decorator to store
	 * @return a trustkey for the decorator stored
	 * 
	 * @throws IOException if an error occurs while storing the certificate
	 */
	public LP7Key storeDecorator(String alias, LP7CertificateDecorator decorator)
																throws IOException;
}
