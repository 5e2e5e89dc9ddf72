package com.tordafen.lp7creator.keystore;

import com.tordafen.lp7creator.application.ui.original.model.LP7Application;
import com.tordafen.lp7creator.application.ui.original.model.cluster.CertificatePropertyDecorator;
import com.tordafen.lp7creator.keystore.decorator.LP7KeyDecoratorAccess;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.security.cert.Certificate;

import javax.swing.ImageIcon;

/**
 * The key store tests' application (the viewer's own) and decorators.
 */
public class KeyStoreFixture {

	/** The viewer's application, its home under userHome (user.home is restored after). */
	public static LP7Application application(File userHome) throws Exception {
		// The home is switched only while the constructor runs, so the application takes userHome
		// as its home; the finally puts user.home back even when construction throws.
		String saved = System.getProperty("user.home");
		System.setProperty("user.home", userHome.getAbsolutePath());
		try {
			Constructor constructor = Class.forName("com.tordafen.applet.lp7viewer.LP7ViewerApplication")
					.getDeclaredConstructor(new Class[0]);
			// setAccessible lets the constructor be called even when it is not public.
			constructor.setAccessible(true);
			return (LP7Application) constructor.newInstance(new Object[0]);
		} finally {
			System.setProperty("user.home", saved);
		}
	}

	/** A decorator named name for the certificate path, its image described as name. */
	public static CertificatePropertyDecorator decorator(LP7Application application, String name,
			Certificate[] path, LP7KeyDecoratorAccess access) throws Exception {
		// A 3 by 2 image: the round-trip tests check a width of 3, and its description is the
		// name, so a tree test can tell whose image is shown.
		ImageIcon image = new ImageIcon(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), name);
		return new CertificatePropertyDecorator(application, name, name, name + " description", image,
				Color.MAGENTA, path, true, access);
	}
}
