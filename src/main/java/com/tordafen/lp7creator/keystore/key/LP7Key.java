/*
 * Contract for a stored key entry: callers check whether its decorator exists, read it back as a
 * decorator bound to an application, write a decorator, and remove the entry.
 */
package com.tordafen.lp7creator.keystore.key;

import com.tordafen.lp7creator.application.ui.original.model.LP7Application;
import com.tordafen.lp7creator.keystore.decorator.LP7CertificateDecorator;

import java.io.FileNotFoundException;
import java.io.IOException;

public interface LP7Key {
    
    public boolean doesExist();
    public LP7CertificateDecorator loadDecorator(LP7Application application) 
        throws IOException, FileNotFoundException, 
        java.security.cert.CertificateException, ClassNotFoundException;
    public void storeDecorator(LP7CertificateDecorator certificateDecorator) 
        throws IOException;
    
    public void delete();
    
}
