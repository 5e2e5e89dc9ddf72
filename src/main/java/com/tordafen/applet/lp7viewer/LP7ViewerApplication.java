/*
 * Supplies the environment object the viewer hands to the signature tree frame: home and working
 * directories, a file key store manager, a JCE provider, a SHA-256 default digest and a CRL
 * manager, while the properties, the system key store and the two signature keys are returned as
 * null. A static block installs UI colors and tree icons once per class load. The constructor
 * creates the directories, publishes their canonical paths as system properties and sets up the
 * CRL cache, so all of this happens when the viewer applet is instantiated.
 */
package com.tordafen.applet.lp7viewer;

import com.tordafen.crl.CRLManager;
import com.tordafen.lp7creator.application.ui.original.model.LP7Application;
import com.tordafen.lp7creator.keystore.LP7Handler;
import com.tordafen.lp7creator.keystore.LP7KeyStoreManager;
import com.tordafen.lp7creator.keystore.file.FileKeyStoreManager;
import com.tordafen.lp7creator.keystore.key.LP7Key;
import com.tordafen.xlp7.LP7Crypto;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.security.Provider;
import java.security.Security;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.UIManager;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

class LP7ViewerApplication implements LP7Application
{
    private static final String DEFAULT_MESSAGE_DIGEST_ALGORITHM = LP7Crypto.DIGEST_SHA256;
    private static final Color SELECTED_COLOR = new Color(0xF2F8FC);
    private static final Color SHADOW_COLOR = Color.GRAY;

    private static final String HOME_DIRECTORY_PROPERTY = "tordafen.home.directory";
    private static final String WORKING_DIRECTORY_PROPERTY = "tordafen.working.directory";

    private static final String TORDAFEN_DIRECTORY = "/.tordafen/";
    private static final String CRL_CACHE_DIRECTORY = "crls";

    /**
     * 52428800 bytes is 50 × 1024 × 1024.
     */
    private static final long CRL_CACHE_LIMIT = 52428800; // 50 MB

    static
    {
        UIManager.put("Background.selected.color", SELECTED_COLOR);
        UIManager.put("Background.shadow.color", SHADOW_COLOR);

        // These are set in the shared UI defaults, so they apply to trees created afterwards, not
        // only the signature tree.
        UIManager.put("Tree.expandedIcon", new ImageIcon(LP7ViewerApplication.class.getResource("/resources/images/opened.png")));
        UIManager.put("Tree.collapsedIcon", new ImageIcon(LP7ViewerApplication.class.getResource("/resources/images/closed.png")));
    }

    private File home;
    private File working;
    private FileKeyStoreManager keyStoreManager;
    private Provider provider;
    private CRLManager crlManager;

    public LP7ViewerApplication()
    {
        // Constructed with this object before the directory fields are set.
        keyStoreManager = new FileKeyStoreManager(this);
        provider = new BouncyCastleProvider();
        // Security.addProvider returns -1 and changes nothing when a provider with the same name
        // is already installed, so later instances leave the first registration in place while
        // this field holds a new object.
        Security.addProvider(provider);

        home = new File(System.getProperty("user.home"), TORDAFEN_DIRECTORY);
        // The result of mkdirs is not checked; a directory that could not be created is still
        // returned by the getters.
        home.mkdirs();
        try
        {
            // If canonicalization fails, the property is simply left unset.
            System.setProperty(HOME_DIRECTORY_PROPERTY, home.getCanonicalPath());
        }
        catch (IOException e)
        {
        }

        // The working directory, under the system temp directory, is where the viewer writes
        // extracted content.
        working = new File(System.getProperty("java.io.tmpdir"), TORDAFEN_DIRECTORY);
        working.mkdirs();
        try
        {
            System.setProperty(WORKING_DIRECTORY_PROPERTY, working.getCanonicalPath());
        }
        catch (IOException e)
        {
        }

        File crlCacheDirectory = new File(home, CRL_CACHE_DIRECTORY);
        crlCacheDirectory.mkdirs();
        // The cache lives under the home directory rather than the temp-based working directory.
        crlManager = new CRLManager(crlCacheDirectory, CRL_CACHE_LIMIT);
    }

    public File getHomeDirectory()
    {
        return home;
    }

    public File getWorkingDirectory()
    {
        return working;
    }

    public Properties getApplicationProperties()
    {
        return null;
    }

    public LP7KeyStoreManager getKeyStoreManager()
    {
        return keyStoreManager;
    }

    public LP7Handler getSystemKeyStore()
    {
        return null;
    }

    public LP7Key getAppellationSignature()
    {
        return null;
    }

    public LP7Key getTransactionSignature()
    {
        return null;
    }

    public Provider getJCEProvider()
    {
        return provider;
    }

    public String getPreferedMessageDigestAlgorithm()
    {
        return DEFAULT_MESSAGE_DIGEST_ALGORITHM;
    }

    public CRLManager getCRLManager()
    {
        return crlManager;
    }
}
