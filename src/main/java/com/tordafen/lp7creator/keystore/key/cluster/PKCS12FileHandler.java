/*
 * Reads one key entry out of a PKCS#12 file into fields, or writes a private key and its
 * certificate path into a fresh PKCS#12 file. A load fills the alias, the certificate path or
 * single certificate, and the private key, which the getters then expose. The static store methods
 * keep no state. Both directions use the default provider when none is named.
 */
package com.tordafen.lp7creator.keystore.key.cluster;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

class PKCS12FileHandler {
    
    //--------------------------------------------------------------------------
    // MEMBER VARIABLES
    //--------------------------------------------------------------------------
    
    private static final String KEYSTORE_TYPE = "PKCS12";

    /**
     * Holds the entry's certificate only when the loaded entry has no chain; otherwise each load
     * sets it to null.
     */
    private X509Certificate certificate = null;
    private Certificate []certificatePath = null;
    private PrivateKey privateKey = null;
    private String alias = null;

    //--------------------------------------------------------------------------
    // CONSTRUCTION/DESTRUCTION
    //--------------------------------------------------------------------------

    public PKCS12FileHandler() {
    }
    
    //--------------------------------------------------------------------------
    // PUBLIC METHODS
    //--------------------------------------------------------------------------

    public X509Certificate getCertificate() {
        // A non-empty chain wins: its first element, the entry's own certificate, is cast to
        // X509Certificate. Otherwise the single certificate is returned.
        if (certificatePath != null && certificatePath.length > 0) {
            return (X509Certificate)certificatePath[0];
        } else {
            return certificate;
        }
    }
    
    public PrivateKey getPrivateKey() {
        return privateKey;
    }
    
    public Certificate []getCertificatePath() {
        if (certificatePath != null) {
            return certificatePath;
        } else {
            // Without a chain, the single certificate is wrapped in a one-element array; before
            // any load that element is null.
            return new Certificate[]{certificate};
        }
    }
    
    /**
     * Null before a load.
     */
    public String getAlias() {
        return alias;
    }
    
    public void loadFromPkcs12File(File file, char []password) 
        throws NoSuchAlgorithmException, 
            NoSuchProviderException, IOException, KeyStoreException, 
            java.security.cert.CertificateException, UnrecoverableKeyException {
        // Delegates with a null provider name, which selects the default PKCS12 implementation.
        loadFromPkcs12File(file, password, null);
    }
    
    public void loadFromPkcs12File(File file, char []password, String jceProviderName) 
        throws NoSuchAlgorithmException, NoSuchProviderException, 
            IOException, KeyStoreException, java.security.cert.CertificateException, 
            UnrecoverableKeyException {

        KeyStore ks = null;
        FileInputStream fis = null;
        try {
            // Open the PKCS12 file for reading
            if (jceProviderName == null) {
                ks = KeyStore.getInstance(KEYSTORE_TYPE);
            } else {
                // A named provider that is not installed makes getInstance throw
                // NoSuchProviderException.
                ks = KeyStore.getInstance(KEYSTORE_TYPE, jceProviderName);
            }

            fis = new FileInputStream(file);
            // The same password opens the file here and recovers the key below.
            ks.load(fis, password);

            // Find the alias of the first key entry in the file.
            Enumeration enumeration = ks.aliases();
            Vector aliasVector = new Vector();
            while (enumeration.hasMoreElements()) {
                aliasVector.add(enumeration.nextElement());
            }
            String []aliases = (String []) aliasVector.toArray(new String[0]);

            // Takes the first alias, in the keystore's enumeration order, that is a key entry;
            // trusted-certificate entries are skipped.
            for(int i = 0; i < aliases.length; i++) {
                if(ks.isKeyEntry(aliases[i])) {
                    alias = aliases[i];
                    break;
                }
            }
            
            // Get the certificate path (null if there is no chain)
            certificatePath = ks.getCertificateChain(alias);
            // Without a chain, it's just a single certificate.
            if (certificatePath == null) {
                certificate = (X509Certificate)ks.getCertificate(alias);
            } else {
                certificate = null;
            }
            
            privateKey = (PrivateKey) ks.getKey(alias, password);
            

        } finally {
            try {
                if (fis != null)
                    fis.close();
            } catch (Exception ignore) {
            }
        }
    }
    
    public static void storeCertificate(
        File file, 
        String alias, 
        char []password,
        PrivateKey privateKey, 
        Certificate []certificatePath) 
        throws KeyStoreException, IOException, 
            NoSuchAlgorithmException, java.security.cert.CertificateException {
        // Delegates with a null provider, so the default PKCS12 implementation is used.
        storeCertificate(file, alias, password, privateKey, certificatePath, null);
    }
    
    public static void storeCertificate(
        File file, 
        String alias, 
        char []password,
        PrivateKey privateKey, 
        Certificate []certificatePath,
        Provider jceProvider) 
        throws KeyStoreException, IOException, 
            NoSuchAlgorithmException, java.security.cert.CertificateException {

        KeyStore ks = null;
        if (jceProvider == null) {
            ks = KeyStore.getInstance(KEYSTORE_TYPE);
        } else {                
            ks = KeyStore.getInstance(KEYSTORE_TYPE, jceProvider);
        }
        // Loading with a null stream creates an empty keystore, so the written file holds only
        // this one entry and any earlier contents are replaced.
        ks.load(null, null);

        // Add the certificate under the user-provided alias.
        ks.setKeyEntry(alias, privateKey, password, certificatePath);

        // Write the keystore to the file; remove the file on failure.
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // The store password is the same one that protects the key entry.
            ks.store(fos, password);
	    fos.flush();
        } catch(KeyStoreException e) {
            // Rethrowing the same exception after the delete keeps the caller's error. A failure
            // in setKeyEntry comes before the file is opened and leaves any existing file
            // untouched.
            file.delete();
            throw e;
        } catch(java.security.cert.CertificateException e) {
            file.delete();
            throw e;
        } catch(NoSuchAlgorithmException e) {
            file.delete();
            throw e;
        } catch(IOException e) {
            file.delete();
            throw e;
        } finally {
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException ignore) {
            }
        }
    }
    
}
