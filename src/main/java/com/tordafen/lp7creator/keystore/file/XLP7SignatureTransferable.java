/*
 * Same transfer pattern for the LP7Signature type from the xlp7 signature package. It passes the
 * object by JVM-local reference under its own flavor instance, which isDataFlavorSupported
 * compares by identity, so it matches only XLP7SIGNATURE_FLAVOR and not the lp7 flavors.
 */
package com.tordafen.lp7creator.keystore.file;

import com.tordafen.xlp7.signature.LP7Signature;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

public class XLP7SignatureTransferable
	implements
		Transferable {

	public static final DataFlavor XLP7SIGNATURE_FLAVOR = new DataFlavor(
			"application/x-java-jvm-local-objectref", "xlp7 signature");

	private static final DataFlavor[] FLAVORS = {XLP7SIGNATURE_FLAVOR};

	private final LP7Signature signature;

	/**
	 * Constructor.
	 * 
	 * @param signature
	 *            The dragged signature.
	 */
	public XLP7SignatureTransferable(LP7Signature signature) {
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
		return FLAVORS[0] == flavor;
	}

	/*
	 * @see
	 * java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer
	 * .DataFlavor)
	 */
	public Object getTransferData(DataFlavor flavor) {
		// Returns the stored signature whatever flavor is asked for, without checking it first.
		return signature;
	}

}
