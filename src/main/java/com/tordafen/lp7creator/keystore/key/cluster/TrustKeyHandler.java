/*
 * Key entry for certificates only, stored as a decorator plus a properties file in its directory.
 * The factories strip ".decorator" from a file name the same way the personal key handler does.
 */
package com.tordafen.lp7creator.keystore.key.cluster;

import com.tordafen.lp7creator.keystore.key.LP7TrustKey;

import java.io.File;

public class TrustKeyHandler extends KeyHandler implements LP7TrustKey {
    
    public static TrustKeyHandler createHandler(String fileName) {
        File file = new File(fileName);
        String name = file.getName();
        int index = name.lastIndexOf(".decorator");
        String keyName = -1 == index ? name : name.substring(0, index);
        return new TrustKeyHandler(file.getParentFile(), keyName);
    }
    
    public static TrustKeyHandler createHandler(File directory, String name) {
        return new TrustKeyHandler(directory, name);
    }
    
    private TrustKeyHandler(File directory, String name) {
        super(directory, name);
    }
    
    @Override
    public void delete() {
        
        // Only the two files of a trust entry are removed, since no PKCS#12 file belongs to it,
        // and failed deletes are ignored.
        File file = new File(getDirectory(), getAlias() + ".decorator");
        file.delete();
        
        file = new File(getDirectory(), getAlias() + ".properties");
        file.delete();
    }
    
}
