/*
 * Opens a PKCS#11 token through a provider wrapper built from the native library name, and returns
 * its first usable private key with its certificate path and provider.
 */
package com.tordafen.lp7creator.keystore.key.cluster;

import com.tordafen.pkcs11.provider.IAIKPkcs11Provider;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;

class PKCS11Utils {

    //--------------------------------------------------------------------------
    // COMMON UTILITIES
    //--------------------------------------------------------------------------
    
    public static PrivateKeyAndCertificates load(
        String libraryName, char[] pin) 
        throws KeyStoreException, FileNotFoundException, 
            IOException, NoSuchProviderException, 
            NoSuchAlgorithmException, 
            UnrecoverableKeyException, 
            java.security.cert.CertificateException {

        IAIKPkcs11Provider p = new IAIKPkcs11Provider(libraryName);
        
        KeyStore keyStore = p.getKeyStoreInstance();
        // No input stream is passed; the token is the data source and the PIN serves as the
        // keystore password.
        keyStore.load(null, pin);

        // The PIN is reused to read the key, and the provider is kept for later use with that key.
        return new PrivateKeyAndCertificates(keyStore, pin, p.getProvider());
        
    }
    
}
