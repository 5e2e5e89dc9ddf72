/*
 * Key entry that also owns a private key. Beside the decorator and properties files it keeps a
 * PKCS#12 file named after the alias, and it can instead pull a key from a PKCS#11 token or from
 * any PKCS#12 file given by path. Instances come only from the static factories, because the
 * constructor is private.
 */
package com.tordafen.lp7creator.keystore.key.cluster;

import com.tordafen.lp7creator.keystore.key.LP7PersonalKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;

public class PersonalKeyHandler extends KeyHandler implements LP7PersonalKey {
    
    public static PersonalKeyHandler createHandler(String fileName) {
        File file = new File(fileName);
        String name = file.getName();
        // The last ".decorator" is cut wherever it sits. So "/keys/signer.decorator" gives
        // directory "/keys" and name "signer", while "a.decorator.bak" gives "a"; a name without
        // it is kept whole.
        int index = name.lastIndexOf(".decorator");
        String keyName = -1 == index ? name : name.substring(0, index);
        // A bare file name has no parent, so the directory passed on is null.
        return new PersonalKeyHandler(file.getParentFile(), keyName);
    }
    
    public static PersonalKeyHandler createHandler(File directory, String name) {
        return new PersonalKeyHandler(directory, name);
    }
    
    private PersonalKeyHandler(File directory, String name) {
        super(directory, name);
    }
    
    @Override
    public PrivateKeyAndCertificates loadPkcs11Key(String pkcs11LibraryName, char[] pin) 
        throws KeyStoreException, FileNotFoundException, 
            IOException, NoSuchProviderException, 
            NoSuchAlgorithmException, 
            UnrecoverableKeyException, 
            java.security.cert.CertificateException {
        // Each call builds a new token provider wrapper through PKCS11Utils.
        return PKCS11Utils.load(pkcs11LibraryName, pin);
    }

    @Override
    public PrivateKeyAndCertificates loadPkcs12StaticKey( 
        char[] password, String jceProvider)
        throws KeyStoreException, IOException, NoSuchProviderException, 
            NoSuchAlgorithmException, java.security.cert.CertificateException, 
            UnrecoverableKeyException {

        // Open the PKCS12 file for reading.
        File file = new File(getDirectory(), getAlias() + ".p12");
        // The provider name is passed straight to getInstance, which selects the PKCS12
        // implementation by that name.
        KeyStore ks = KeyStore.getInstance("PKCS12", jceProvider);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            ks.load(fis, password);
            // No provider is handed on, so the returned holder's getProvider() gives null for
            // PKCS#12 keys.
            return new PrivateKeyAndCertificates(ks, password);

        } finally {
            try { if (fis != null) { fis.close(); } } catch (IOException ex) {}
        }
    }
    
    @Override
    public PrivateKeyAndCertificates loadPkcs12DynamicKey(
        String pkcs12FileName, char[] password, String jceProvider)
        throws KeyStoreException, IOException, NoSuchProviderException, 
            NoSuchAlgorithmException, java.security.cert.CertificateException, 
            UnrecoverableKeyException {

        // Open the PKCS12 file for reading.
        File file = new File(pkcs12FileName);
        // Same steps as the static load, but the path comes from the caller rather than from the
        // alias.
        KeyStore ks = KeyStore.getInstance("PKCS12", jceProvider);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            ks.load(fis, password);
            return new PrivateKeyAndCertificates(ks, password);

        } finally {
            try { if (fis != null) { fis.close(); } } catch (IOException ex) {}
        }
    }                
    
    @Override
    public void storeKey(
        String alias, char[] keyStorePassword, PrivateKey privateKey, 
        Certificate[] certificatePath, Provider jceProvider) 
            throws KeyStoreException, IOException, 
                NoSuchAlgorithmException, java.security.cert.CertificateException {

        // The file is always this entry's own .p12, while the alias parameter only names the entry
        // stored inside it, so the two may differ.
        File file = new File(getDirectory(), getAlias() + ".p12");
        PKCS12FileHandler.storeCertificate(file, alias, keyStorePassword, 
            privateKey, certificatePath, jceProvider);
    }
    
    @Override
    public void delete() {
        
        File file = new File(getDirectory(), getAlias() + ".decorator");
        // Each delete result is ignored, so a missing file is skipped silently and the other files
        // are still tried.
        file.delete();
        
        file = new File(getDirectory(), getAlias() + ".properties");
        file.delete();
        
        file = new File(getDirectory(), getAlias() + ".p12");
        file.delete();
    }
}
