/*
 * Extends the key contract for entries that hold a private key. The key can come from a PKCS#11
 * token, from the entry's own PKCS#12 file, or from any PKCS#12 file given by path, and each load
 * returns the key together with its certificate path.
 */
package com.tordafen.lp7creator.keystore.key;

import com.tordafen.lp7creator.keystore.key.cluster.PrivateKeyAndCertificates;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;

public interface LP7PersonalKey extends LP7Key {

    public PrivateKeyAndCertificates loadPkcs11Key(String pkcs11LibraryName, char[] pin) 
        throws  KeyStoreException, FileNotFoundException, IOException, 
            NoSuchProviderException, NoSuchAlgorithmException, 
            UnrecoverableKeyException, java.security.cert.CertificateException;

    /**
     * Reads the PKCS#12 file that belongs to this entry, so no file name is passed.
     */
    public PrivateKeyAndCertificates loadPkcs12StaticKey(char[] password, String jceProvider)
        throws KeyStoreException, IOException, NoSuchProviderException, 
            NoSuchAlgorithmException, java.security.cert.CertificateException, 
            UnrecoverableKeyException;

    /**
     * Same as the static load, but the caller names the PKCS#12 file.
     */
    public PrivateKeyAndCertificates loadPkcs12DynamicKey(
        String pkcs12FileName, char[] password, String jceProvider)
            throws KeyStoreException, IOException, NoSuchProviderException, 
                NoSuchAlgorithmException, java.security.cert.CertificateException, 
                UnrecoverableKeyException;

    /**
     * Writes the key and its certificate path to this entry's PKCS#12 store under the given alias.
     */
    public void storeKey(String alias, char[] password, PrivateKey privateKey, 
        Certificate[] certificatePath, Provider jceProvider) throws KeyStoreException, 
            IOException, NoSuchAlgorithmException, java.security.cert.CertificateException;

}
