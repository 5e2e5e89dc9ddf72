/*
 * Exercises the file-backed key store manager against a fresh directory per test. It creates
 * personal, trust and virtual stores under the default store directory, stores certificate
 * decorators and PKCS#12 keys in them, and reads them back through new lookups to show that what
 * was written survives on disk. The PKI is built once for the class, because RSA key generation is
 * slow: a root, an end entity under it, and an unrelated root. Each test gets a new application
 * rooted in the temporary folder, so stores never carry over between tests.
 */
package com.tordafen.lp7creator.keystore.file;

import static org.junit.Assert.*;

import com.tordafen.lp7creator.application.ui.original.model.LP7Application;
import com.tordafen.lp7creator.keystore.KeyStoreFixture;
import com.tordafen.lp7creator.keystore.LP7Handler;
import com.tordafen.lp7creator.keystore.LP7KeyStoreManager;
import com.tordafen.lp7creator.keystore.decorator.LP7CertificateDecorator;
import com.tordafen.lp7creator.keystore.decorator.LP7KeyDecoratorAccess;
import com.tordafen.lp7creator.keystore.decorator.PKCS11KeyDecoratorAccess;
import com.tordafen.lp7creator.keystore.decorator.PKCS12KeyDecoratorDynamicAccess;
import com.tordafen.lp7creator.keystore.decorator.PKCS12KeyDecoratorStaticAccess;
import com.tordafen.lp7creator.keystore.key.LP7Key;
import com.tordafen.lp7creator.keystore.key.cluster.PrivateKeyAndCertificates;
import com.tordafen.lp7creator.keystore.store.LP7Store;
import com.tordafen.test.TestPki;
import com.tordafen.test.TestPki.Party;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileKeyStoreManagerTest {

	/**
	 * Used both to write each PKCS#12 file and to load it again; loading with any other password
	 * must fail.
	 */
	private static final char[] PASSWORD = "secret".toCharArray();
	/**
	 * Made once in pki() and shared by all tests. alice's path holds two certificates, her own and
	 * then root's, while other is a self-signed root outside that chain.
	 */
	private static Party root, alice, other;

	/**
	 * A new folder per test serves as the application's home, so every test starts with no stores.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private LP7Application application;
	private LP7KeyStoreManager manager;
	private LP7Handler home;

	@BeforeClass
	public static void pki() throws Exception {
		root = TestPki.root("Keystore Root");
		alice = TestPki.party(root, "Alice");
		other = TestPki.root("Other Root");
	}

	@Before
	public void viewer() throws Exception {
		application = KeyStoreFixture.application(folder.getRoot());
		manager = application.getKeyStoreManager();
		// Every store below is created and looked up relative to this handler of the default store
		// directory.
		home = manager.getStoreDefaultDirectory();
	}

	@Test
	public void storesAreCreatedListedAndKeepTheirProperties() throws Exception {
		LP7Handler personal = manager.createPersonalStore(home, "mine");
		LP7Handler trust = manager.createTrustStore(home, "trusted");
		LP7Handler virtual = manager.createVirtualStore(home, "refs");
		// A store is a directory under .tordafen/keystores of the home folder, named after the
		// store with a suffix for its kind.
		assertEquals(new File(folder.getRoot(), ".tordafen/keystores/mine.personal"), personal.getDirectory());
		assertEquals(personal, manager.getPersonalStore(home, "mine"));
		assertEquals(trust, manager.getTrustStore(home, "trusted"));
		assertEquals(virtual, manager.getVirtualStore(home, "refs"));
		// Lookups go by both name and kind, so the virtual store refs is not found as a personal
		// store.
		assertNull(manager.getPersonalStore(home, "refs"));
		assertEquals(Collections.singletonList(personal), manager.getPersonalStores(home));
		assertEquals(Collections.singletonList(trust), manager.getTrustStores(home));
		assertEquals(Collections.singletonList(virtual), manager.getVirtualStores(home));

		personal.setProperty("colour", "blue");
		virtual.setProperty("colour", "red");
		// Reading the property through a fresh lookup shows that it was persisted, not only kept
		// on the handler object.
		assertEquals("blue", manager.getPersonalStore(home, "mine").getProperty("colour"));
		assertEquals("red", manager.getVirtualStore(home, "refs").getProperty("colour"));
		virtual.removeProperty("colour");
		assertNull(manager.getVirtualStore(home, "refs").getProperty("colour"));

		// The directory is backdated and the store fetched again before the decorator is written.
		// The first hasBeenModified call then reports the change, and the second, with nothing new
		// written, reports false.
		trust.getDirectory().setLastModified(System.currentTimeMillis() - 60000);
		trust = manager.getTrustStore(home, "trusted");
		manager.storeDecorator(trust, "root", KeyStoreFixture.decorator(application, "root", root.path, null));
		assertTrue(manager.hasBeenModified(trust));
		assertFalse(manager.hasBeenModified(trust));
	}

	@Test
	public void storesSortedByAPropertyAndRenamed() throws Exception {
		LP7Handler mine = manager.createPersonalStore(home, "mine");
		LP7Handler taken = manager.createPersonalStore(home, "taken");
		LP7Handler refs = manager.createVirtualStore(home, "refs");
		mine.setProperty("colour", "blue");
		taken.setProperty("colour", "red");
		// The comparator orders stores by the named property. Here refs, which has no colour,
		// comes first, then blue before red.
		List sorted = Arrays.asList(new LP7Handler[] {taken, refs, mine});
		Collections.sort(sorted, new LP7Handler.PropertyComparator("colour"));
		assertEquals(Arrays.asList(new LP7Handler[] {refs, mine, taken}), sorted);

		// a rename onto another store fails: the store stays where it is
		File keystores = mine.getDirectory().getParentFile();
		((LP7Store) mine).rename("mine", "taken");
		assertEquals(new File(keystores, "mine.personal"), mine.getDirectory());
		((LP7Store) mine).rename("mine", "ours");
		// A rename to a free name moves the store, and its properties go with it.
		assertEquals("blue", manager.getPersonalStore(home, "ours").getProperty("colour"));

		// rename also rewrites property values that start with the old prefix, so /old/a.decorator
		// becomes /new/a.decorator; the loop below checks all four keys.
		String[] keys = {"a", "b", "c", "d"};
		for (int i = 0; i < keys.length; i++)
			refs.setProperty("KEY-" + keys[i], "/old/" + keys[i] + ".decorator");
		((LP7Store) refs).rename("/old", "/new");
		for (int i = 0; i < keys.length; i++)
			assertEquals("/new/" + keys[i] + ".decorator", refs.getProperty("KEY-" + keys[i]));
	}

	@Test
	public void decoratorsComeBackEqual() throws Exception {
		LP7Handler personal = manager.createPersonalStore(home, "mine");
		// One kind of key access per alias key0, key1 and key2: a PKCS#11 library path, a PKCS#12
		// file outside the store, and a PKCS#12 file kept in the store.
		LP7KeyDecoratorAccess[] accesses = {new PKCS11KeyDecoratorAccess("/usr/lib/card.so"),
				new PKCS12KeyDecoratorDynamicAccess("/media/alice.p12"), new PKCS12KeyDecoratorStaticAccess()};
		for (int i = 0; i < accesses.length; i++) {
			String alias = "key" + i;
			LP7CertificateDecorator stored = KeyStoreFixture.decorator(application, alias, alice.path, accesses[i]);
			manager.storeDecorator(personal, alias, stored);
			LP7CertificateDecorator loaded = manager.loadKeyDecorator(manager.getKey(personal, alias));
			assertEquals(alias, loaded.getName());
			assertEquals(alias + " description", loaded.getDescription());
			// The fixture's image is an ImageIcon described by the alias and 3 pixels wide, and
			// its border is magenta; all of these must survive the round trip.
			Icon image = loaded.getImage();
			assertEquals(alias, ((javax.swing.ImageIcon) image).getDescription());
			assertEquals(3, image.getIconWidth());
			assertEquals(Color.MAGENTA, loaded.getBorderColor());
			assertArrayEquals(alice.path, loaded.getCertificatePath());
			assertTrue(loaded.getContainPrivateKey());
			assertEquals(accesses[i].getType(), loaded.getKeyAccess().getType());
		}
		// Reading through a fresh lookup shows that the access-specific fields, the library path
		// and the PKCS#12 file path, were written out, not just the access type.
		LP7Handler again = manager.getPersonalStore(home, "mine");
		assertEquals("/usr/lib/card.so", ((PKCS11KeyDecoratorAccess) manager.loadKeyDecorator(
				manager.getKey(again, "key0")).getKeyAccess()).getPkcs11Library());
		assertEquals("/media/alice.p12", ((PKCS12KeyDecoratorDynamicAccess) manager.loadKeyDecorator(
				manager.getKey(again, "key1")).getKeyAccess()).getPkcs12DefaultFile());

		try {
			// An alias that was never stored fails with FileNotFoundException rather than yielding
			// null.
			manager.loadKeyDecorator(manager.getKey(personal, "nobody"));
			fail("a key that is not there");
		} catch (FileNotFoundException expected) {
		}
		try {
			// Virtual stores hold only references, so storing a decorator in one is rejected with
			// IllegalArgumentException.
			manager.storeDecorator(manager.createVirtualStore(home, "refs"), "x",
					KeyStoreFixture.decorator(application, "x", alice.path, null));
			fail("a virtual store keeps no decorator");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void pkcs12KeysLoadWithTheirPassword() throws Exception {
		LP7Handler personal = manager.createPersonalStore(home, "mine");
		// Writes the key and path as a PKCS#12 file protected by PASSWORD and named after the
		// alias (alice.p12, which is copied below), beside the decorator.
		manager.storeDecoratorAndKey(personal, "alice", PASSWORD, alice.key, alice.path,
				KeyStoreFixture.decorator(application, "alice", alice.path, new PKCS12KeyDecoratorStaticAccess()));
		LP7Key key = manager.getKey(manager.getPersonalStore(home, "mine"), "alice");
		assertLoaded(manager.loadPkcs12StaticKey(key, PASSWORD));
		try {
			// A wrong password surfaces as IOException, not as a null key.
			manager.loadPkcs12StaticKey(key, "wrong".toCharArray());
			fail("wrong password");
		} catch (IOException expected) {
		}
		try {
			manager.loadPkcs12StaticKey(manager.getKey(personal, "nobody"), PASSWORD);
			fail("a key that is not there");
		} catch (FileNotFoundException expected) {
		}

		// A PKCS#12 file elsewhere, named by the decorator's dynamic access.
		File file = new File(folder.getRoot(), "card.p12");
		// The store's own alice.p12 is copied out, so the dynamic access points at a real file
		// outside the store.
		copy(new File(personal.getDirectory(), "alice.p12"), file);
		manager.storeDecorator(personal, "card", KeyStoreFixture.decorator(application, "card", alice.path,
				new PKCS12KeyDecoratorDynamicAccess(file.getPath())));
		key = manager.getKey(personal, "card");
		// The path given to loadPkcs12DynamicKey is the one read back from the stored decorator,
		// as a caller would obtain it.
		String path = ((PKCS12KeyDecoratorDynamicAccess) manager.loadKeyDecorator(key).getKeyAccess())
				.getPkcs12DefaultFile();
		assertLoaded(manager.loadPkcs12DynamicKey(key, path, PASSWORD));
		try {
			// Trust stores hold certificates only, so storing a private key in one is rejected.
			manager.storeDecoratorAndKey(manager.createTrustStore(home, "t"), "alice", PASSWORD, alice.key,
					alice.path, KeyStoreFixture.decorator(application, "alice", alice.path, null));
			fail("a trust store keeps no private key");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void keysAreCopiedRemovedAndGatheredAsTrusted() throws Exception {
		LP7Handler personal = manager.createPersonalStore(home, "mine");
		LP7Handler trust = manager.createTrustStore(home, "trusted");
		LP7Key key = manager.storeDecoratorAndKey(personal, "alice", PASSWORD, alice.key, alice.path,
				KeyStoreFixture.decorator(application, "alice", alice.path, new PKCS12KeyDecoratorStaticAccess()));
		manager.storeDecorator(trust, "other", KeyStoreFixture.decorator(application, "other", other.path, null));

		LP7Handler backup = manager.createPersonalStore(home, "backup");
		// A copy into another personal store includes the PKCS#12 file, so it loads with the same
		// password.
		assertLoaded(manager.loadPkcs12StaticKey(manager.copyKey(backup, key, "copy"), PASSWORD));
		// A copy into a trust store keeps the decorator, whose name stays alice even though the
		// new alias is copy.
		assertEquals("alice", manager.loadKeyDecorator(manager.copyKey(trust, key, "copy")).getName());
		// In a virtual store the copy is a reference. It resolves to alice's decorator both
		// through a new lookup and through the returned key.
		LP7Key reference = manager.copyKey(manager.createVirtualStore(home, "refs"), key, "ref");
		assertTrue(manager.doesExist(backup, "copy"));
		assertTrue(manager.doesExist(trust, "copy"));
		LP7Handler refs = manager.getVirtualStore(home, "refs");
		assertTrue(manager.doesExist(refs, "ref"));
		assertEquals(1, manager.getKeys(refs).size());
		assertEquals("alice", manager.loadKeyDecorator(manager.getKey(refs, "ref")).getName());
		assertEquals("alice", manager.loadKeyDecorator(reference).getName());
		// Copying a key that does not exist returns null and creates nothing.
		assertNull(manager.copyKey(backup, manager.getKey(personal, "nobody"), "none"));
		assertFalse(manager.doesExist(backup, "none"));

		// Repeated certificates are not merged: alice's two-certificate path is counted three
		// times plus other's certificate, so 3 × 2 + 1 = 7 entries.
		List trusted = Arrays.asList(manager.getAllTrustCertificate(home));
		assertTrue(trusted.containsAll(Arrays.asList(alice.path)));
		assertTrue(trusted.contains(other.getCertificate()));
		assertEquals(3 * alice.path.length + 1, trusted.size());

		// Removing an entry deletes its PKCS#12 file too. Removing the reference leaves the key it
		// pointed at in place, and removing other drops it from the gathered trust certificates.
		manager.removeKey(backup, "copy");
		manager.removeKey(refs, "ref");
		manager.removeKey(trust, "other");
		assertFalse(manager.doesExist(backup, "copy"));
		assertFalse(new File(backup.getDirectory(), "copy.p12").exists());
		assertFalse(manager.doesExist(manager.getVirtualStore(home, "refs"), "ref"));
		assertTrue(manager.doesExist(personal, "alice"));
		assertFalse(Arrays.asList(manager.getAllTrustCertificate(home)).contains(other.getCertificate()));
	}

	/**
	 * Compares encoded key bytes rather than key objects, and the path certificate by certificate.
	 */
	private static void assertLoaded(PrivateKeyAndCertificates loaded) {
		assertArrayEquals(alice.key.getEncoded(), loaded.getPrivateKey().getEncoded());
		assertArrayEquals(alice.path, loaded.getCertificatePath());
	}

	/**
	 * Copies in 4 KB chunks; read returns -1 at end of file, which ends the loop.
	 */
	private static void copy(File from, File to) throws IOException {
		FileInputStream in = new FileInputStream(from);
		FileOutputStream out = new FileOutputStream(to);
		byte[] buffer = new byte[4096];
		for (int read; (read = in.read(buffer)) > 0;)
			out.write(buffer, 0, read);
		in.close();
		out.close();
	}
}
