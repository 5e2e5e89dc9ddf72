/*
 * Runs a PKCS#11 round trip against a software token. It empties the token directory, rewrites the
 * configuration and initialises a token with the command-line tool, stores a decorator naming the
 * token library, then writes a key and its certificate path onto the token. The key is then loaded
 * through the manager with the PIN, and a signature made with it must verify against the
 * certificate. The wrong-PIN case runs first, before anything has logged in.
 */
package com.tordafen.lp7creator.keystore.key.cluster;

import static org.junit.Assert.*;

import com.tordafen.lp7creator.application.ui.original.model.LP7Application;
import com.tordafen.lp7creator.keystore.KeyStoreFixture;
import com.tordafen.lp7creator.keystore.LP7Handler;
import com.tordafen.lp7creator.keystore.LP7KeyStoreManager;
import com.tordafen.lp7creator.keystore.decorator.PKCS11KeyDecoratorAccess;
import com.tordafen.lp7creator.keystore.key.LP7Key;
import com.tordafen.pkcs11.provider.IAIKPkcs11Provider;
import com.tordafen.test.TestPki;
import com.tordafen.test.TestPki.Party;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.KeyStore;
import java.security.Signature;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A key on a smart card, here SoftHSM2: the JVM runs with SOFTHSM2_CONF naming a file this
 * test writes, its token directory next to it, before the library is loaded.
 */
public class Pkcs11KeyTest {

	private static final String LIBRARY = "/usr/lib/softhsm/libsofthsm2.so";
	private static final char[] PIN = "1234".toCharArray();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void keyOnTheTokenLoadsWithItsPin() throws Exception {
		String conf = System.getenv("SOFTHSM2_CONF");
		assertNotNull("the JVM must run with SOFTHSM2_CONF set", conf);
		// Tokens live in a directory next to the configuration file, emptied first so each run
		// starts with no token.
		File tokens = new File(new File(conf).getAbsoluteFile().getParentFile(), "softhsm2-tokens");
		delete(tokens);
		tokens.mkdirs();
		FileWriter writer = new FileWriter(conf);
		// Overwrites the file named by the environment variable, pointing the library at that
		// directory with file-based storage.
		writer.write("directories.tokendir = " + tokens.getAbsolutePath() + "\nobjectstore.backend = file\n");
		writer.close();
		// The user PIN matches PIN, and a non-zero exit of the tool fails the test before any key
		// store work.
		Process init = new ProcessBuilder(new String[] {"softhsm2-util", "--init-token", "--free",
				"--label", "test", "--pin", "1234", "--so-pin", "1234"}).inheritIO().start();
		assertEquals(0, init.waitFor());

		Party holder = TestPki.party(TestPki.root("Card Root"), "Card Holder");
		LP7Application application = KeyStoreFixture.application(folder.getRoot());
		LP7KeyStoreManager manager = application.getKeyStoreManager();
		LP7Handler store = manager.createPersonalStore(manager.getStoreDefaultDirectory(), "cards");
		manager.storeDecorator(store, "holder", KeyStoreFixture.decorator(application, "holder", holder.path,
				new PKCS11KeyDecoratorAccess(LIBRARY)));
		LP7Key key = manager.getKey(store, "holder");
		String library = ((PKCS11KeyDecoratorAccess) manager.loadKeyDecorator(key).getKeyAccess())
				.getPkcs11Library();
		// Before any login (a logged-in token takes any PIN).
		try {
			manager.loadPkcs11Key(key, library, "0000".toCharArray());
			fail("wrong PIN");
		} catch (IOException expected) {
		}

		// The key and path go straight onto the token through the provider under the alias holder,
		// so the manager's load below finds them by the decorator's name.
		KeyStore token = new IAIKPkcs11Provider(LIBRARY).getKeyStoreInstance();
		token.load(null, PIN);
		token.setKeyEntry("holder", holder.key, null, holder.path);

		PrivateKeyAndCertificates loaded = manager.loadPkcs11Key(key, library, PIN);
		assertArrayEquals(holder.path, loaded.getCertificatePath());
		// The private key stays on the token, so signing must go through the provider returned
		// with it. Verification uses the certificate's public key with the default providers.
		Signature signer = Signature.getInstance("SHA256withRSA", loaded.getProvider());
		signer.initSign(loaded.getPrivateKey());
		signer.update("to sign".getBytes());
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(holder.getCertificate());
		verifier.update("to sign".getBytes());
		assertTrue(verifier.verify(signer.sign()));
	}

	/**
	 * Deletes a tree depth first; listFiles returns null for a plain file or a missing path, which
	 * ends the recursion.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			delete(children[i]);
		file.delete();
	}
}
