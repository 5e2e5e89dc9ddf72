/*
 * Checks that the XLP7 and LP7 signature trees show the decorator stored for a known signer.
 * Before each test the viewer application gets a temporary home and a personal and a trust store.
 * known stores a decorator under the SHA-1 hex alias of the signer's first certificate. Each tree
 * is then built through XLP7TreeTransformation or LP7TreeTransformation, and each node's decorator
 * is checked for the key name and image of its signer, or for no name when unknown. One more test
 * checks that a renderer shared by one kind of signature swaps images correctly from node to node.
 */
package com.tordafen.lp7creator.keystore;

import static org.junit.Assert.*;

import com.tordafen.lp7.LP7Writer;
import com.tordafen.lp7.LP7SignatureTreeNode;
import com.tordafen.lp7creator.application.ui.original.OriginalTreeView;
import com.tordafen.lp7creator.application.ui.original.model.LP7Application;
import com.tordafen.lp7creator.application.ui.original.model.LP7PropertyDecorator;
import com.tordafen.lp7creator.application.ui.original.model.LP7TreeTransformation;
import com.tordafen.lp7creator.application.ui.original.model.XLP7TreeTransformation;
import com.tordafen.lp7creator.application.ui.original.model.cluster.AppellationDecorator;
import com.tordafen.lp7creator.application.ui.original.model.cluster.CounterSignatureDecorator;
import com.tordafen.lp7creator.application.ui.original.model.cluster.OriginalSignatureDecorator;
import com.tordafen.lp7creator.application.ui.original.renderer.AppellationSignature;
import com.tordafen.lp7creator.application.ui.original.renderer.CounterSignature;
import com.tordafen.lp7creator.application.ui.original.renderer.LP7Renderer;
import com.tordafen.lp7creator.application.ui.original.renderer.OriginalSignature;
import com.tordafen.lp7creator.utility.encode.Hex;
import com.tordafen.xlp7.LP7DocumentFactory;
import com.tordafen.xlp7.XLP7Writer;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;

import javax.swing.ImageIcon;
import javax.swing.JButton;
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

	/**
	 * Serves as the application's user home, so its stores are created under a fresh directory for
	 * each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private LP7Application application;
	private LP7KeyStoreManager manager;
	private LP7Handler personal, trust;

	/**
	 * Runs before each test, so every test starts with empty "mine" and "trusted" stores in the
	 * default directory.
	 */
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
		// Judging by the asserts below, parties[1] signs the appellation and parties[3] the
		// counter signature under the original.
		known(personal, "Alice", XLP7Writer.parties[1].path);
		known(trust, "Carol", XLP7Writer.parties[3].path);
		TreeNode appellation = xlp7Tree(writer);
		assertShown("Alice", appellation);
		// The original signer has no stored decorator, so its node shows no key name.
		assertShown(null, appellation.getChildAt(0));
		assertShown("Carol", appellation.getChildAt(0).getChildAt(0));
	}

	/**
	 * A tree draws all the signatures of a kind with one renderer: an unknown signer (no image, as
	 * the trees' views set it), then a known one, then the unknown one again: each shows its own.
	 */
	@Test
	public void renderersShowEachSignersOwnImage() throws Exception {
		// With no default icons, an unknown signer's decorator has no image, so a leftover image
		// from a known signer would be detectable.
		AppellationDecorator.DEFAULT_ICON = null;
		OriginalSignatureDecorator.DEFAULT_ICON = null;
		CounterSignatureDecorator.DEFAULT_ICON = null;
		XLP7Writer writer = XLP7Writer.sample();
		TreeNode unknown = xlp7Tree(writer);
		// Makes the appellation, original and counter signers all known in the second tree.
		for (int i = 1; i < 4; i++)
			known(personal, "Signer " + i, XLP7Writer.parties[i].path);
		TreeNode known = xlp7Tree(writer);
		int mode = OriginalTreeView.SIGNATURE_VIEW_SHORT;
		LP7Renderer[] renderers = {new AppellationSignature(mode), new OriginalSignature(mode), new CounterSignature(mode)};
		for (int i = 0; i < renderers.length; i++) {
			// Component 0 of each renderer is the button that shows the signer's image.
			JButton image = (JButton) renderers[i].getComponent(0);
			renderers[i].setDecorator(decorator(unknown));
			renderers[i].setDecorator(decorator(known));
			assertSame(decorator(known).getIcon(), image.getIcon());
			assertTrue(image.getPreferredSize().width > 0);
			// Switching back to the unknown signer must clear the image and shrink the button to
			// zero width, not keep the known signer's icon.
			renderers[i].setDecorator(decorator(unknown));
			assertNull(image.getIcon());
			assertEquals(0, image.getPreferredSize().width);
			// Descends appellation, then original, then counter signature, matching the renderer
			// order. The last pass needs no further step.
			if (i < 2) {
				unknown = unknown.getChildAt(0);
				known = known.getChildAt(0);
			}
		}
	}

	@Test
	public void lp7Tree() throws Exception {
		com.tordafen.lp7.LP7Document document = new com.tordafen.lp7.LP7Document(LP7Writer.sample(true));
		LP7SignatureTreeNode root = document.getRootSignature();
		// The appellation is known through the trust store and the counter signature through the
		// personal store, so both kinds of store are consulted.
		known(trust, "Appellation", root.getSignature().getCertificatePath());
		known(personal, "Counter", root.getChildAt(0).getChildAt(0).getSignature().getCertificatePath());
		TreeNode appellation = new LP7TreeTransformation(application).visit(document);
		assertShown("Appellation", appellation);
		assertShown(null, appellation.getChildAt(0));
		assertShown("Counter", appellation.getChildAt(0).getChildAt(0));
	}

	/** Stores a decorator named name in store, under the alias the trees look for. */
	private void known(LP7Handler store, String name, Certificate[] path) throws Exception {
		// The alias is the uppercase or lowercase hex of SHA-1 over the first certificate's
		// encoding, whichever Hex produces, which is the alias the trees look up.
		String alias = Hex.toHex(MessageDigest.getInstance("SHA1").digest(path[0].getEncoded()));
		manager.storeDecorator(store, alias, KeyStoreFixture.decorator(application, name, path, null));
	}

	private TreeNode xlp7Tree(XLP7Writer writer) throws Exception {
		return new XLP7TreeTransformation(application).visit(
				LP7DocumentFactory.getInstance(new ByteArrayInputStream(writer.bytes()), "sample.xlp7"));
	}

	private static LP7PropertyDecorator decorator(TreeNode node) {
		// Tree nodes carry their decorator as the user object.
		return (LP7PropertyDecorator) ((javax.swing.tree.DefaultMutableTreeNode) node).getUserObject();
	}

	private static void assertShown(String name, TreeNode node) {
		LP7PropertyDecorator decorator = decorator(node);
		assertEquals(name, decorator.getProperty("key.name"));
		// The fixture gives each image the decorator's name as its description, so a known
		// signer's icon can be matched by name.
		if (name != null)
			assertEquals(name, ((ImageIcon) decorator.getIcon()).getDescription());
	}
}
