/*
 * Carries one LP7Signature from the lp7 package through AWT drag and drop or clipboard transfer.
 * Its single flavor has the JVM-local object reference MIME type, so the receiver gets the same
 * signature object within this JVM.
 */
package com.tordafen.lp7creator.keystore.file;

import com.tordafen.lp7.LP7Signature;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

public class LP7SignatureTransferable
	implements
		Transferable {

	public static final DataFlavor LP7SIGNATURE_FLAVOR = new DataFlavor(
			"application/x-java-jvm-local-objectref", "lp7 signature");

	private static final DataFlavor[] FLAVORS = {LP7SIGNATURE_FLAVOR};

	private final LP7Signature signature;

	/**
	 * Constructor.
	 * 
	 * @param signature
	 *            The dragged signature.
	 */
	public LP7SignatureTransferable(LP7Signature signature) {
		this.signature = signature;
	}

	/*
	 * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
	 */
	public DataFlavor[] getTransferDataFlavors() {
		return FLAVORS;
	}

	/*
	 * @see
	 * java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer
	 * .DataFlavor)
	 */
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// Compares by reference, so an equal but separately created DataFlavor is reported as
		// unsupported.
		return FLAVORS[0] == flavor;
	}

	/*
	 * @see
	 * java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer
	 * .DataFlavor)
	 */
	public Object getTransferData(DataFlavor flavor) {
		// The flavor argument is not checked; the stored signature is returned for any flavor.
		return signature;
	}

}
