/*
 * Shows signatures in a tree with right-click menus that open a certificate viewer for a
 * signature's signer, its first timestamp or its transaction token, and can record which signature
 * is to be counter-signed. A mouse listener built in the constructor owns two popup menus. A right
 * press sets the timestamp item visibility from the node under the pointer. The release selects
 * that node and shows the menu matching its decorator type. All four actions then read the tree's
 * current selection, so they rely on that selection step happening first, and the chosen index is
 * kept in an instance field that the getter reads back.
 */
package com.tordafen.applet.util.sigtree.xlp7;

import com.tordafen.certviewer.LPCertViewer;
import com.tordafen.error.LPDialog;
import com.tordafen.lp7creator.application.ui.original.XLP7OriginalTreeView;
import com.tordafen.lp7creator.application.ui.original.model.LP7AppellationDecorator;
import com.tordafen.lp7creator.application.ui.original.model.LP7CounterSignatureDecorator;
import com.tordafen.lp7creator.application.ui.original.model.LP7OriginalSignatureDecorator;
import com.tordafen.lp7creator.application.ui.original.model.LP7SignatureDecorator;
import com.tordafen.lp7creator.application.ui.original.model.cluster.AppellationDecorator;
import com.tordafen.lp7creator.application.ui.original.model.cluster.CounterSignatureDecorator;
import com.tordafen.lp7creator.application.ui.original.model.cluster.OriginalSignatureDecorator;
import com.tordafen.lp7creator.keystore.LP7KeyStoreManager;
import com.tordafen.util.LPResourceBundle;
import com.tordafen.xlp7.signature.LP7Signature;
import com.tordafen.xlp7.timestamp.LP7TimeStampToken;
import com.tordafen.xlp7.transaction.LP7TransactionToken;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Assumes each node's user object is an LP7SignatureDecorator: the press handler and all actions
 * cast it without checking, so any other type throws ClassCastException, caught only inside the
 * three viewer actions.
 */
@SuppressWarnings("serial")
class XLP7SignatureTreeView extends XLP7OriginalTreeView
{
	// ///////////////////////////////////////////////////////////////////////
	// STATIC MEMBERS
	// ///////////////////////////////////////////////////////////////////////

	/** Internationalization */
	protected static final ResourceBundle signatureTreeBundle = LPResourceBundle.getLPBundle("com.tordafen.applet.util.sigtree.Internationalization");

	// ///////////////////////////////////////////////////////////////////////
	// PRIVATE MEMBERS
	// ///////////////////////////////////////////////////////////////////////

	/** Defines if the signature to be signed must be selected or not */
	private boolean selectSignatureToBeSigned;

	/**
	 * If the 'selectedSignatureToBeSigned' property is true then this will be
	 * the index of the signatures which will be counter-signed
	 */
	private Integer signatureIndexToBeSigned;

	// ///////////////////////////////////////////////////////////////////////
	// CONSTRUCTORS
	// ///////////////////////////////////////////////////////////////////////

	public XLP7SignatureTreeView(int viewMode, boolean selectSignatureToBeSigned, Integer signatureIndexToBeSigned)
	{
		super(viewMode);

		// Properties
		this.selectSignatureToBeSigned = selectSignatureToBeSigned;
		// Null means no signature has been chosen; the value stays as given here until the select
		// action overwrites it.
		this.signatureIndexToBeSigned = signatureIndexToBeSigned;

		// Default icon
		AppellationDecorator.DEFAULT_ICON = null;
		// These assignments write static fields, so clearing the default icons affects every tree
		// that uses these decorator classes, not only this instance.
		OriginalSignatureDecorator.DEFAULT_ICON = null;
		CounterSignatureDecorator.DEFAULT_ICON = null;

		// Listener
		this.addMouseListener(new CheckPopUpMenuAdapter());
	}

	public XLP7SignatureTreeView(int viewMode)
	{
		// Without the selection flag the select item is never added to either menu, so the stored
		// index stays null.
		this(viewMode, false, null);
	}

	// ///////////////////////////////////////////////////////////////////////
	// PUBLIC METHODS
	// ///////////////////////////////////////////////////////////////////////

	public Integer getSignatureIndexToBeSigned()
	{
		// Returns null until the select action has stored an index, and keeps the last stored
		// value if a later index lookup fails.
		return signatureIndexToBeSigned;
	}

	// ///////////////////////////////////////////////////////////////////////
	// LIFE CYCLE
	// ///////////////////////////////////////////////////////////////////////

	/**
	 * Possesses a context menu.
	 */
	private class CheckPopUpMenuAdapter extends MouseAdapter
	{
		// ///////////////////////////////////////////////////////////////////////
		// PRIVATE MEMBERS
		// ///////////////////////////////////////////////////////////////////////

		/**
		 * Signature's menu item
		 */
		JPopupMenu signatureMenu;

		/**
		 * Countersignature's menu item
		 */
		JPopupMenu countersignatureMenu;

		/**
		 * Item used for displaying signature timestamp's certificate
		 */
		JMenuItem signatureTimeStampCertificateMenu;

		/**
		 * Item used for displaying countersignature timestamp's certificate
		 */
		JMenuItem countersignatureTimeStampCertificateMenu;

		// ///////////////////////////////////////////////////////////////////////
		// CONSTRUCTORS
		// ///////////////////////////////////////////////////////////////////////

		private CheckPopUpMenuAdapter()
		{
			// Timestamp's certificate menu items
			signatureTimeStampCertificateMenu = new JMenuItem(new ViewTimestampCertificateAction());
			// Each menu needs its own item instance because a Swing component can have only one
			// parent; both are kept as fields so the press handler can toggle their visibility.
			countersignatureTimeStampCertificateMenu = new JMenuItem(new ViewTimestampCertificateAction());

			// Signature's menu
			signatureMenu = new JPopupMenu();

			// View submenu
			JMenu viewItem = new JMenu(bundle.getString("lp7.menu.view"));
			// The leading slash resolves the image from the classpath root, so it does not matter
			// that getClass() here returns the inner listener class.
			viewItem.setIcon(new ImageIcon(getClass().getResource("/resources/images/view.certificate.small.png")));

			// View menu items
			viewItem.add(new JMenuItem(new ViewCertificateAction()));
			viewItem.add(signatureTimeStampCertificateMenu);
			viewItem.add(new JMenuItem(new ViewTransactionCertificateAction()));
			signatureMenu.add(viewItem);

			// Select signatures to be counter signed
			if (selectSignatureToBeSigned)
			{
				// Separate from the rest
				signatureMenu.addSeparator();

				// Menu item
				signatureMenu.add(new JMenuItem(new SelectSignatureToBeSigned()));
			}

			// Countersignature menu
			countersignatureMenu = new JPopupMenu();

			// View submenu
			viewItem = new JMenu(bundle.getString("lp7.menu.view"));
			viewItem.setIcon(new ImageIcon(getClass().getResource("/resources/images/view.certificate.small.png")));

			// View menu item
			viewItem.add(new JMenuItem(new ViewCertificateAction()));
			viewItem.add(countersignatureTimeStampCertificateMenu);
			viewItem.add(new JMenuItem(new ViewTransactionCertificateAction()));
			countersignatureMenu.add(viewItem);

			// Select signatures to be counter signed
			if (selectSignatureToBeSigned)
			{
				// Separate from the rest
				countersignatureMenu.addSeparator();

				// Menu item
				countersignatureMenu.add(new JMenuItem(new SelectSignatureToBeSigned()));
			}
		}

		// ///////////////////////////////////////////////////////////////////////
		// METHODS
		// ///////////////////////////////////////////////////////////////////////

		private void checkPopup(MouseEvent e)
		{
			Point p = e.getPoint();
			// getClosestPathForLocation returns the nearest row even when the point lies below the
			// last row, so a click on empty space still targets a node; null comes back only when
			// no rows are viewable.
			TreePath path = getClosestPathForLocation((int) p.getX(), (int) p.getY());
			if (null == path)
				return;

			// Show popup if correct element
			XLP7SignatureTreeView.this.setSelectionPath(path);
			// The selection set just above is what every menu action later reads through
			// getSelectionPath, so without it they would act on a different node or on none.
			DefaultMutableTreeNode selection = (DefaultMutableTreeNode) path.getLastPathComponent();
			Object userObject = selection.getUserObject();
			// Both counter-signature and original-signature nodes get the counter-signature menu,
			// appellation nodes get the signature menu, and a node of any other type shows
			// nothing.
			if (userObject instanceof LP7CounterSignatureDecorator)
				countersignatureMenu.show(XLP7SignatureTreeView.this, e.getX(), e.getY());
			if (userObject instanceof LP7OriginalSignatureDecorator)
				countersignatureMenu.show(XLP7SignatureTreeView.this, e.getX(), e.getY());
			if (userObject instanceof LP7AppellationDecorator)
				signatureMenu.show(XLP7SignatureTreeView.this, e.getX(), e.getY());
		}

		// ///////////////////////////////////////////////////////////////////////
		// OVERRIDDEN
		// ///////////////////////////////////////////////////////////////////////

		public final void mousePressed(MouseEvent e)
		{
			// Only right mouse button
			if (e.getButton() != MouseEvent.BUTTON3)
				return;

			Point p = e.getPoint();
			// This repeats the lookup in checkPopup but does not change the selection; it only
			// reads the node so the timestamp items match it before the release shows a menu.
			TreePath path = getClosestPathForLocation((int) p.getX(), (int) p.getY());
			if (null == path)
				return;

			DefaultMutableTreeNode selection = (DefaultMutableTreeNode) path.getLastPathComponent();
			LP7SignatureDecorator data = (LP7SignatureDecorator) selection.getUserObject();
			// A null or empty timestamp collection hides both timestamp items, and any timestamp
			// shows them; both menus are updated because only the release decides which one
			// appears.
			LP7Signature signature = data.getXLP7Signature();

			// Timestamp items are only shown when the signature has timestamps
			if (signature.getSignatureTimeStamps() == null || signature.getSignatureTimeStamps().size() == 0)
			{
				countersignatureTimeStampCertificateMenu.setVisible(false);
				signatureTimeStampCertificateMenu.setVisible(false);
			}
			else
			{
				countersignatureTimeStampCertificateMenu.setVisible(true);
				signatureTimeStampCertificateMenu.setVisible(true);
			}

		}

		/**
		 * Left empty because the popup is handled on release, after the press has set the
		 * timestamp item visibility.
		 */
		public final void mouseClicked(MouseEvent e)
		{
		}

		/**
		 * Shows the popup on right button or control + left button
		 */
		public final void mouseReleased(MouseEvent e)
		{
			// A control + left click also opens a menu, but the press handler returns early for
			// button 1, so the timestamp items keep the visibility set by the last right press.
			if (e.getButton() == MouseEvent.BUTTON3 || (e.getButton() == MouseEvent.BUTTON1 && e.isControlDown())) checkPopup(e);
		}

	}

	// ///////////////////////////////////////////////////////////////////////
	// ACTIONS
	// ///////////////////////////////////////////////////////////////////////

	/**
	 * Displays the signer's certificate
	 */
	private final class ViewCertificateAction extends AbstractAction
	{
		/**
		 * Each popup menu gets its own instance of this action, created in the listener's
		 * constructor; the instance holds nothing but its label.
		 */
		public ViewCertificateAction()
		{
			putValue(Action.NAME, bundle.getString("lp7.menu.view.certificate"));
		}

		public final void actionPerformed(ActionEvent ev)
		{
			// Any Throwable, including the NullPointerException from an empty selection, ends in
			// the error dialog below instead of escaping the event handler.
			try
			{
				// Selected signature
				TreePath path = getSelectionPath();
				DefaultMutableTreeNode selection = (DefaultMutableTreeNode) path.getLastPathComponent();
				LP7SignatureDecorator data = (LP7SignatureDecorator) selection.getUserObject();
				LP7Signature signature = data.getXLP7Signature();

				// Get signer certificates
				Certificate[] signerCertificates = signature.getSignerCertificatePath();

				// Start CertViewer
				LP7KeyStoreManager keyStoreManager = application.getKeyStoreManager();
				// The trust list is requested from the key store manager each time the action
				// runs, using the store's default directory.
				Certificate[] trustCertificates = keyStoreManager.getAllTrustCertificate(keyStoreManager.getStoreDefaultDirectory());
				// A null parent is passed; if the viewer reports that its CRLs were updated, the
				// view's updateSignatureVerificationDate is called to refresh the shown
				// verification date.
				LPCertViewer certViewer = new LPCertViewer(null, signerCertificates, trustCertificates, application.getCRLManager());

				// Refresh the verification date if the CRLs were updated
				if (certViewer.isCRLUpdated()) updateSignatureVerificationDate();
			}
			catch (Throwable error)
			{
				LPDialog.showMessageDialog(null, bundle.getString("view.signer.certificate.error"), JOptionPane.ERROR_MESSAGE, error);
			}
		}
	}

	/**
	 * Displays the transaction's certificate
	 */
	private final class ViewTransactionCertificateAction extends AbstractAction
	{
		// ///////////////////////////////////////////////////////////////////////
		// CONSTRUCTORS
		// ///////////////////////////////////////////////////////////////////////

		public ViewTransactionCertificateAction()
		{
			putValue(Action.NAME, bundle.getString("lp7.menu.view.transaction.certificate"));
		}

		// ///////////////////////////////////////////////////////////////////////
		// OVERRIDDEN
		// ///////////////////////////////////////////////////////////////////////

		public final void actionPerformed(ActionEvent ev)
		{
			try
			{
				// Get the certificates
				TreePath path = getSelectionPath();
				DefaultMutableTreeNode selection = (DefaultMutableTreeNode) path.getLastPathComponent();
				LP7SignatureDecorator data = (LP7SignatureDecorator) selection.getUserObject();
				LP7Signature signature = data.getXLP7Signature();
				// Shows the transaction token's certificate path rather than the signer's; the key
				// store and CRL steps below are the same as in the signer action.
				LP7TransactionToken token = signature.getTransactionToken();
				Certificate[] certificates = token.getCertificatePath();

				// Start CertViewer
				LP7KeyStoreManager keyStoreManager = application.getKeyStoreManager();
				Certificate[] trustCertificates = keyStoreManager.getAllTrustCertificate(keyStoreManager.getStoreDefaultDirectory());
				LPCertViewer certViewer = new LPCertViewer(null, certificates, trustCertificates, application.getCRLManager());

				// Refresh the verification date if the CRLs were updated
				if (certViewer.isCRLUpdated()) updateSignatureVerificationDate();
			}
			catch (Throwable error)
			{
				LPDialog.showMessageDialog(null, bundle.getString("view.transaction.certificate.error"), JOptionPane.ERROR_MESSAGE, error);
			}
		}
	}

	/**
	 * Displays the timestamp's certificate
	 */
	private final class ViewTimestampCertificateAction extends AbstractAction
	{
		// ///////////////////////////////////////////////////////////////////////
		// CONSTRUCTORS
		// ///////////////////////////////////////////////////////////////////////

		public ViewTimestampCertificateAction()
		{
			putValue(Action.NAME, bundle.getString("lp7.menu.view.timestamp.certificate"));
		}

		// ///////////////////////////////////////////////////////////////////////
		// OVERRIDDEN
		// ///////////////////////////////////////////////////////////////////////

		public final void actionPerformed(ActionEvent ev)
		{
			try
			{
				// Get the certificates
				TreePath path = getSelectionPath();
				DefaultMutableTreeNode selection = (DefaultMutableTreeNode) path.getLastPathComponent();
				LP7SignatureDecorator data = (LP7SignatureDecorator) selection.getUserObject();
				LP7Signature signature = data.getXLP7Signature();
				// Stays null when the signature has no timestamps and is passed to the viewer as
				// null in that case; the press handler hides this item for such signatures after a
				// right press.
				Certificate[] certificates = null;
				Collection timeStamps = signature.getSignatureTimeStamps();
				if (timeStamps != null && timeStamps.size() > 0)
				{
					// Only the first timestamp the collection's iterator yields is shown; with
					// several timestamps the others cannot be reached from this menu.
					LP7TimeStampToken timeStamp = (LP7TimeStampToken) timeStamps.iterator().next();
					certificates = timeStamp.getCertificatePath();
				}

				// Start CertViewer
				LP7KeyStoreManager keyStoreManager = application.getKeyStoreManager();
				Certificate[] trustCertificates = keyStoreManager.getAllTrustCertificate(keyStoreManager.getStoreDefaultDirectory());
				LPCertViewer certViewer = new LPCertViewer(null, certificates, trustCertificates, application.getCRLManager());

				// Refresh the verification date if the CRLs were updated
				if (certViewer.isCRLUpdated()) updateSignatureVerificationDate();
			}
			catch (Throwable error)
			{
				LPDialog.showMessageDialog(null, bundle.getString("view.timestamp.certificate.error"), JOptionPane.ERROR_MESSAGE, error);
			}
		}
	}

	/**
	 * Remembers the selected signature as the one to be counter-signed
	 */
	private final class SelectSignatureToBeSigned extends AbstractAction
	{
		// ///////////////////////////////////////////////////////////////////////
		// CONSTRUCTORS
		// ///////////////////////////////////////////////////////////////////////

		public SelectSignatureToBeSigned()
		{
			// Name and icon
			putValue(Action.NAME, signatureTreeBundle.getString("lp7.menu.select.signature.to.be.signed"));
			// The label comes from this package's own bundle, while the view items use the bundle
			// the tree view already has.
			putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/resources/images/select.signature.to.be.signed.small.png")));
		}

		// ///////////////////////////////////////////////////////////////////////
		// OVERRIDDEN
		// ///////////////////////////////////////////////////////////////////////

		public final void actionPerformed(ActionEvent ev)
		{
			// Which signature document ?
			TreePath path = XLP7SignatureTreeView.this.getSelectionPath();
			// This lookup runs outside the try, so a missing selection or a node of another type
			// throws out of the action instead of being ignored.
			DefaultMutableTreeNode selection = (DefaultMutableTreeNode) path.getLastPathComponent();
			LP7SignatureDecorator data = (LP7SignatureDecorator) selection.getUserObject();
			LP7Signature signature = data.getXLP7Signature();
			// A failing getSignatureIndex is swallowed, which leaves the previously stored index,
			// or null, in place.
			try
			{
				// Update variables
				signatureIndexToBeSigned = signature.getSignatureIndex();
			}
			catch (Exception ignored)
			{
			}
		}
	}
}
