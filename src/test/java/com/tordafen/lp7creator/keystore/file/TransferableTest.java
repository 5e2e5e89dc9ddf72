/*
 * Checks that each transferable, placed on a clipboard, hands back the very object it wraps when
 * asked for its own flavor, and offers no other flavor. The handler comes from a fixture
 * application, while both signatures are read from sample documents on the test class path.
 */
package com.tordafen.lp7creator.keystore.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.tordafen.lp7.LP7Document;
import com.tordafen.lp7creator.keystore.KeyStoreFixture;
import com.tordafen.lp7creator.keystore.LP7Handler;
import com.tordafen.xlp7.LP7DocumentFactory;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The drag-and-drop transferables of a key store handler, an LP7 signature and an XLP7 signature. */
public class TransferableTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Each comes back from a clipboard by its own flavor, the same object, and offers neither of the other two. */
	@Test
	public void eachComesBackByItsOwnFlavorOnly() throws Exception {
		Object[] dragged = {
				KeyStoreFixture.application(folder.getRoot()).getKeyStoreManager().getStoreDefaultDirectory(),
				new LP7Document(getClass().getResourceAsStream("/sample.lp7").readAllBytes()).getRootSignature().getSignature(),
				LP7DocumentFactory.getInstance(getClass().getResourceAsStream("/sample.xlp7"), "").getAppellationSignature()};
		// transferables[i] wraps dragged[i], and flavors[i] is its flavor. The loop relies on the
		// three arrays being in the same order.
		Transferable[] transferables = {new LP7HandlerTransferable((LP7Handler) dragged[0]),
				new LP7SignatureTransferable((com.tordafen.lp7.LP7Signature) dragged[1]),
				new XLP7SignatureTransferable((com.tordafen.xlp7.signature.LP7Signature) dragged[2])};
		DataFlavor[] flavors = {LP7HandlerTransferable.LP7HANDLER_FLAVOR, LP7SignatureTransferable.LP7SIGNATURE_FLAVOR,
				XLP7SignatureTransferable.XLP7SIGNATURE_FLAVOR};
		for (int i = 0; i < transferables.length; i++) {
			// A new local clipboard for each transferable, so the contents of one never answer for
			// another.
			Clipboard clipboard = new Clipboard("drag");
			clipboard.setContents(transferables[i], null);
			assertSame(dragged[i], clipboard.getData(flavors[i]));
			for (int j = 0; j < flavors.length; j++)
				assertEquals(i == j, clipboard.getContents(null).isDataFlavorSupported(flavors[j]));
		}
	}
}
