package com.tordafen.lp7creator.keystore;

import static org.junit.Assert.*;

import com.tordafen.lp7.LP7Writer;
import com.tordafen.lp7.LP7SignatureTreeNode;
import com.tordafen.lp7creator.application.ui.original.model.LP7Application;
import com.tordafen.lp7creator.application.ui.original.model.LP7PropertyDecorator;
import com.tordafen.lp7creator.application.ui.original.model.LP7TreeTransformation;
import com.tordafen.lp7creator.application.ui.original.model.XLP7TreeTransformation;
import com.tordafen.lp7creator.utility.encode.Hex;
import com.tordafen.xlp7.LP7DocumentFactory;
import com.tordafen.xlp7.XLP7Writer;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;

import javax.swing.ImageIcon;
import javax.swing.tree.TreeNode;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A signer whose decorator is in a personal or trust store of the default directory shows
 * that decorator's image and key name in the XLP7 and LP7 trees.
 */
public class KnownSignerTreeTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private LP7Application application;
	private LP7KeyStoreManager manager;
	private LP7Handler personal, trust;

	@Before
	public void stores() throws Exception {
		application = KeyStoreFixture.application(folder.getRoot());
		manager = application.getKeyStoreManager();
		personal = manager.createPersonalStore(manager.getStoreDefaultDirectory(), "mine");
		trust = manager.createTrustStore(manager.getStoreDefaultDirectory(), "trusted");
	}

	@Test
	public void xlp7Tree() throws Exception {
		XLP7Writer writer = XLP7Writer.sample();
		known(personal, "Alice", XLP7Writer.parties[1].path);
		known(trust, "Carol", XLP7Writer.parties[3].path);
		TreeNode appellation = new XLP7TreeTransformation(application).visit(
				LP7DocumentFactory.getInstance(new ByteArrayInputStream(writer.bytes()), "sample.xlp7"));
		assertShown("Alice", appellation);
		assertShown(null, appellation.getChildAt(0));
		assertShown("Carol", appellation.getChildAt(0).getChildAt(0));
	}

	@Test
	public void lp7Tree() throws Exception {
		com.tordafen.lp7.LP7Document document = new com.tordafen.lp7.LP7Document(LP7Writer.sample(true));
		LP7SignatureTreeNode root = document.getRootSignature();
		known(trust, "Appellation", root.getSignature().getCertificatePath());
		known(personal, "Counter", root.getChildAt(0).getChildAt(0).getSignature().getCertificatePath());
		TreeNode appellation = new LP7TreeTransformation(application).visit(document);
		assertShown("Appellation", appellation);
		assertShown(null, appellation.getChildAt(0));
		assertShown("Counter", appellation.getChildAt(0).getChildAt(0));
	}

	/** Stores a decorator named name in store, under the alias the trees look for. */
	private void known(LP7Handler store, String name, Certificate[] path) throws Exception {
		String alias = Hex.toHex(MessageDigest.getInstance("SHA1").digest(path[0].getEncoded()));
		manager.storeDecorator(store, alias, KeyStoreFixture.decorator(application, name, path, null));
	}

	private static void assertShown(String name, TreeNode node) {
		LP7PropertyDecorator decorator = (LP7PropertyDecorator) ((javax.swing.tree.DefaultMutableTreeNode) node)
				.getUserObject();
		assertEquals(name, decorator.getProperty("key.name"));
		if (name != null)
			assertEquals(name, ((ImageIcon) decorator.getIcon()).getDescription());
	}
}
