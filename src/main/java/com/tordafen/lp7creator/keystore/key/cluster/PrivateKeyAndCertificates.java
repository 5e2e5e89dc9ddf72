/*
 * Pulls one private key entry out of an already loaded keystore and holds its certificate path,
 * the key when a password is given, and an optional provider. The entry is the first alias that is
 * a key entry with a certificate. A missing chain falls back to a one-element path holding that
 * certificate.
 */
package com.tordafen.lp7creator.keystore.key.cluster;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Vector;

public class PrivateKeyAndCertificates {
    
    //--------------------------------------------------------------------------
    // MEMBER VARIABLES
    //--------------------------------------------------------------------------
    
    private Certificate []certificatePath;
    /**
     * Null when built without a password.
     */
    private PrivateKey privateKey;
    /**
     * Null unless the three-argument constructor is given one, as for PKCS#11 tokens.
     */
    private Provider provider;

    //--------------------------------------------------------------------------
    // PRIVATE METHODS
    //--------------------------------------------------------------------------
    
    private String getKeyStoreAlias(KeyStore ks) throws KeyStoreException {
        
        String alias = null;
        
        Enumeration enumeration = ks.aliases();
        Vector aliasVector = new Vector();
        while (enumeration.hasMoreElements()) {
            aliasVector.add(enumeration.nextElement());
        }
        String []aliases = (String []) aliasVector.toArray(new String[0]);

        // Aliases are copied into an array first and checked in enumeration order. An entry
        // qualifies only if it is a key entry and has a certificate, and the method returns null
        // if none does.
        for(int i = 0; i < aliases.length; i++) {
            if (ks.isKeyEntry(aliases[i])) {
                if (ks.getCertificate(aliases[i]) != null) {
                    alias = aliases[i];
                    break;
                }
            }
        }        
        
        return alias;
    }
    
    //--------------------------------------------------------------------------
    // PUBLIC METHODS
    //--------------------------------------------------------------------------
    
    public PrivateKeyAndCertificates(KeyStore keyStore, char []password) 
        throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        this(keyStore, password, null);
    }
    
    public PrivateKeyAndCertificates(KeyStore keyStore, char []password, Provider provider) 
        throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        
        // Retrieve the alias of the private key and it's certificate.
        String alias = getKeyStoreAlias(keyStore);

        // Retrieve the certificate from the keystore.
        certificatePath = keyStore.getCertificateChain(alias);
        if (certificatePath == null) {
            // A key entry without a chain yields a path of one element, so the entry certificate
            // sits at index 0 either way.
            certificatePath = new Certificate[]{keyStore.getCertificate(alias)};
        }

        // Retrieve the private key from the keystore.
        privateKey = (PrivateKey) keyStore.getKey(alias, password);
        
        this.provider = provider;
    }
    
    /**
     * Reads the certificate path only; both the private key and the provider stay null.
     */
    public PrivateKeyAndCertificates(KeyStore keyStore) 
        throws KeyStoreException {
        
        // Retrieve the alias of the private key and it's certificate.
        String alias = getKeyStoreAlias(keyStore);

        // Retrieve the certificate from the keystore.
        certificatePath = keyStore.getCertificateChain(alias);
        if (certificatePath == null) {
            certificatePath = new Certificate[]{keyStore.getCertificate(alias)};
        }

        // Without a password the private key is not loaded.
        privateKey = null;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
    
    public Certificate getCertificate() {
        // Guards against an empty path; when a path is present, the first element is the entry's
        // own certificate.
        if (certificatePath == null || certificatePath.length == 0) {
            return null;
        }
        return certificatePath[0];
    }
    
    public Certificate []getCertificatePath() {
        return certificatePath;
    }
    
    public Provider getProvider() {
        return provider;
    }
    
}
