package com.tordafen.lp7creator.keystore.store;

import com.tordafen.lp7creator.keystore.decorator.LP7CertificateDecorator;
import com.tordafen.lp7creator.keystore.key.LP7Key;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * A personal store referes to a container that holds personal keys. This does not
 * imply that the container is stored locally (which would be determined by its
 * implementation). For example, a "remote" personal store would be stored in a remote
 * location, as opposed to storing it in the local filesystem.
 * 
 */
public interface LP7PersonalStore extends LP7Store {
	
	/**
	 * Stores the decorator in the personal store and indexes it by the alias
	 * given. The decorator may include a private key and certificate.
	 * 
	 * @param alias the alias to index the decorator and key by or null to store with
	 * no alias
	 * @param decorator
	 * @return the key stored in the store
	 * @throws IOException if an error occurs while storing the certificate decorator
	 */
	public LP7Key storeDecorator(String alias, LP7CertificateDecorator decorator) 
																throws IOException;

	/** 
	 * Store the keypair and decorator and index it by the alias given. If the 
	 * decorator contains a public key, then that should match the alias. If
	 * the decorator does not contain a public key, than one is extracted from the 
	 * certificate chain specified and stored with the decorator.
	 * 
	 * @param alias the alias to index the decorator and key by or null to store with
	 * no alias
	 * @param password password to protect the private key
	 * @param privateKey privatekey corresponding to the last certificate in the certificate
	 * @param certificatePath a certificate path whose last certificate corresponds to the
	 * private key given
	 * @param decorator
	 * @param jceProvider the jce provider used for both the keystore and key
	 * resultant key
	 * @return
	 * @throws KeyStoreException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 */
	public LP7Key storeDecoratorAndKey(String alias, char[] password, 
				PrivateKey privateKey, Certificate[] certificatePath, 
				LP7CertificateDecorator decorator, Provider jceProvider) 
			throws KeyStoreException, IOException, 
					NoSuchAlgorithmException, CertificateException;
	
}
