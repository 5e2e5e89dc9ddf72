/*
 * Base for key entries kept as files in one directory, each file named after the entry alias plus
 * its own suffix: the decorator bytes and a properties file. Construction loads the properties,
 * and every property change writes the whole set back at once. The decorator is read and written
 * as a single block of bytes. Subclasses add their own files and decide what delete removes.
 */
package com.tordafen.lp7creator.keystore.key.cluster;

import com.tordafen.lp7creator.application.ui.original.model.LP7Application;
import com.tordafen.lp7creator.application.ui.original.model.cluster.CertificatePropertyDecorator;
import com.tordafen.lp7creator.keystore.decorator.LP7CertificateDecorator;
import com.tordafen.lp7creator.keystore.file.Handler;
import com.tordafen.lp7creator.keystore.key.LP7Key;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

abstract class KeyHandler extends Handler implements LP7Key {
    
    KeyHandler(File directory, String name) {
        super(directory, name, 0L);
        
        // Load this handler's properties from 
        // disk into memory.
        loadProperties(new File(getDirectory(), getAlias() + ".properties"));
        
    }
    
    @Override
    public boolean doesExist() {
        File file = new File(getDirectory(), getAlias() + ".decorator");
        return file.exists();
    }
    
    public boolean hasBeenModified() {
        File file = new File(getDirectory(), getAlias() + ".decorator");
        // True when the decorator file is missing or is newer than getLastModified(); for example,
        // a file stamped 2000 against a recorded 1000 counts as modified.
        return !file.exists() || file.lastModified() > getLastModified();
    }

    public Object getProperty(Object key) {
        return properties.get(key);
    }

    public void setProperty(Object key, Object value) {
        properties.put(key, value);
        // Written through at once, so the properties file on disk matches memory after each
        // change.
        storeProperties(new File(getDirectory(), getAlias() + ".properties"));
    }

    public void removeProperty(Object key) {
        properties.remove(key);
        storeProperties(new File(getDirectory(), getAlias() + ".properties"));
    }
    
    @Override    
    public LP7CertificateDecorator loadDecorator(LP7Application application) 
        throws IOException, FileNotFoundException, 
            java.security.cert.CertificateException, ClassNotFoundException {
    
        FileInputStream fis = null;
        try {
            
            // Open the decorator file for reading.
            File file = new File(getDirectory(), getAlias() + ".decorator");
            fis = new FileInputStream(file);

            // Read the bytes from the disk.
            int length = (int)file.length();
            // The array is sized from the file length taken just before reading; readFully either
            // fills it completely or fails with an EOFException if fewer bytes arrive.
            byte []bytes = new byte[length];
            new DataInputStream(fis).readFully(bytes);
            
            // Create the new decorator object.
            return new CertificatePropertyDecorator(
                application, getAlias(), bytes);
        }
        finally {
            // Close errors are swallowed so they cannot hide an exception thrown by the read or by
            // the decorator constructor.
            try { if (fis != null) { fis.close(); } } catch (IOException ex) {}
        }
    }

    @Override    
    public void storeDecorator(LP7CertificateDecorator certificateDecorator) 
        throws IOException {
    
        FileOutputStream fos = null;
        try {
            
            // Open the decorator file for writing.
            File file = new File(getDirectory(), getAlias() + ".decorator");
            // Opening the stream replaces any previous decorator contents.
            fos = new FileOutputStream(file);

            // Write the bytes to the disk.
            fos.write(certificateDecorator.getEncoded());
            fos.flush();
        }
        finally {
            try { if (fos != null) { fos.close(); } } catch (IOException ex) {}
        }
    }

}
