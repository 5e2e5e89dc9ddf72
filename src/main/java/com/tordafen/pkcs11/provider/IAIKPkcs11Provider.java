package com.tordafen.pkcs11.provider;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;

/**
 * A PKCS#11 provider over the JDK's SunPKCS11, configured for the given
 * PKCS#11 library and the first slot of that library holding a token.
 */
public class IAIKPkcs11Provider {

	private Provider provider;

	/**
	 * Configures SunPKCS11 for the library given.
	 * 
	 * @param library
	 *            The path of the PKCS#11 library (smart card driver).
	 * @throws ProviderException
	 *             If no slot of the library holds a token.
	 */
	public IAIKPkcs11Provider(String library) {
		Provider sun = Security.getProvider("SunPKCS11");
		// Walk the slot list up to the first slot whose token is present;
		// past the last slot SunPKCS11 throws a ProviderException.
		for (int index = 0; provider == null; index++) {
			Provider candidate = sun.configure("--name=IAIKPkcs11\nlibrary="
					+ library + "\nslotListIndex=" + index + "\n");
			if (candidate.getService("KeyStore", "PKCS11") != null)
				provider = candidate;
		}
	}

	/**
	 * Returns the (not yet loaded) PKCS11 key store of the token.
	 */
	public KeyStore getKeyStoreInstance() throws KeyStoreException {
		return KeyStore.getInstance("PKCS11", provider);
	}

	/**
	 * Returns the provider configured for the token.
	 */
	public Provider getProvider() {
		return provider;
	}
}
