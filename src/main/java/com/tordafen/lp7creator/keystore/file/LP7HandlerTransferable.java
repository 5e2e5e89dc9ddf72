/*
 * Wraps one LP7Handler so it can be dragged or copied through AWT data transfer. Its single flavor
 * uses the JVM-local object reference MIME type, so a drop target in the same JVM receives the
 * handler object itself rather than a serialized copy.
 */
package com.tordafen.lp7creator.keystore.file;

import com.tordafen.lp7creator.keystore.LP7Handler;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

public final class LP7HandlerTransferable
		implements
			Transferable {

	public static final DataFlavor LP7HANDLER_FLAVOR = new DataFlavor(
			"application/x-java-jvm-local-objectref", "lp7 handler");

	private static final DataFlavor[] FLAVORS = {LP7HANDLER_FLAVOR};

	private final LP7Handler handler;

	/**
	 * Constructor.
	 * 
	 * @param handler
	 *            The dragged handler.
	 */
	public LP7HandlerTransferable(LP7Handler handler) {
		this.handler = handler;
	}

	/*
	 * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
	 */
	public DataFlavor[] getTransferDataFlavors() {
		return FLAVORS;
	}

	/*
	 * @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer
	 * .DataFlavor)
	 */
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// Identity check: only the LP7HANDLER_FLAVOR instance itself matches, not a separately
		// built but equal flavor.
		return FLAVORS[0] == flavor;
	}

	/*
	 * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer
	 * .DataFlavor)
	 */
	public Object getTransferData(DataFlavor flavor) {
		return handler;
	}

}
