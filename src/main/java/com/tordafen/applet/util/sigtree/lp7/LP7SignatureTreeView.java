/*
 * Extends the original tree view with right-click menus for signature nodes. One mouse listener
 * builds two pop-up menus once. Appellation nodes get one menu; signature and countersignature
 * nodes get the other. Each menu offers the signer, timestamp and transaction certificates, plus
 * an item that records a signature to be signed when the tree was built for that. A right press
 * decides whether the timestamp items are visible, and the release selects the node under the
 * cursor and shows the menu. The certificate actions read the selected node and open a certificate
 * viewer against the key store's trust certificates. They refresh verification dates when the
 * viewer reports updated revocation lists.
 */
package com.tordafen.applet.util.sigtree.lp7;

import com.tordafen.certviewer.LPCertViewer;
import com.tordafen.error.LPDialog;
import com.tordafen.lp7.LP7Signature;
import com.tordafen.lp7.LP7TimeStampToken;
import com.tordafen.lp7.LP7TransactionToken;
import com.tordafen.lp7creator.application.ui.original.LP7OriginalTreeView;
import com.tordafen.lp7creator.application.ui.original.model.LP7AppellationDecorator;
import com.tordafen.lp7creator.application.ui.original.model.LP7CounterSignatureDecorator;
import com.tordafen.lp7creator.application.ui.original.model.LP7OriginalSignatureDecorator;
import com.tordafen.lp7creator.application.ui.original.model.LP7SignatureDecorator;
import com.tordafen.lp7creator.application.ui.original.model.cluster.AppellationDecorator;
import com.tordafen.lp7creator.application.ui.original.model.cluster.CounterSignatureDecorator;
import com.tordafen.lp7creator.application.ui.original.model.cluster.OriginalSignatureDecorator;
import com.tordafen.lp7creator.keystore.LP7KeyStoreManager;
import com.tordafen.util.LPResourceBundle;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.security.cert.Certificate;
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

class LP7SignatureTreeView extends LP7OriginalTreeView
{
    /**
     * Uses the same bundle name as the frame. Only the select item reads its label from here; the
     * other labels come from bundle.
     */
    protected final static ResourceBundle signatureTreeBundle = LPResourceBundle
            .getLPBundle(
                    "com.tordafen.applet.util.sigtree.Internationalization"); //$NON-NLS-1$

    /**
     * Read only while the mouse listener builds its menus in the constructor, so it decides once
     * whether the select item exists.
     */
    private boolean selectSignatureToBeSigned;

    /**
     * Holds the preset value until the select item overwrites it; each later pick replaces the
     * earlier one.
     */
    private Integer signatureIndexToBeSigned;

    public LP7SignatureTreeView(int viewMode,
            boolean selectSignatureToBeSigned, Integer signatureIndexToBeSigned)
    {
        super(viewMode);

        // These fields must be set before the adapter is created below, because the adapter's
        // constructor reads selectSignatureToBeSigned.
        this.selectSignatureToBeSigned = selectSignatureToBeSigned;
        this.signatureIndexToBeSigned = signatureIndexToBeSigned;

        // These are static fields, so clearing them removes the default icon for every decorator
        // of these classes, not only those in this tree.
        AppellationDecorator.DEFAULT_ICON = null;
        OriginalSignatureDecorator.DEFAULT_ICON = null;
        CounterSignatureDecorator.DEFAULT_ICON = null;

        addMouseListener(new CheckPopUpMenuAdapter());
    }

    /**
     * 
     * @return the index of the signature chosen to be signed, or null
     */
    public Integer getSignatureIndexToBeSigned()
    {
        return signatureIndexToBeSigned;
    }

    public LP7SignatureTreeView(int viewMode)
    {
        this(viewMode, false, null);
    }

    /**
     * Shows the signature pop up menus on the tree nodes.
     */
    private class CheckPopUpMenuAdapter extends MouseAdapter
    {

        /**
         * Built once in the adapter's constructor and shown for appellation nodes.
         */
        JPopupMenu signatureMenu;

        /**
         * Built once and shown for both signature and countersignature nodes.
         */
        JPopupMenu countersignatureMenu;

        /**
         * Each menu needs its own item, because a Swing component can have only one parent. They
         * are kept as fields so mousePressed can show or hide them.
         */
        JMenuItem signatureTimeStampCertificateMenu = new JMenuItem(
                new ViewTimestampCertificateAction());

        JMenuItem countersignatureTimeStampCertificateMenu = new JMenuItem(
                new ViewTimestampCertificateAction());

        private CheckPopUpMenuAdapter()
        {
            JMenuItem viewCertificate;
            JMenuItem viewTransactionCertificate;

            // SIGNATURE POP UP MENU

            this.signatureMenu = new JPopupMenu();

            // The certificate entries sit in a View submenu with an icon loaded from the
            // classpath.
            JMenu viewMenu = new JMenu(bundle.getString("lp7.menu.view")); //$NON-NLS-1$
            viewMenu.setIcon(new ImageIcon(CheckPopUpMenuAdapter.class
                    .getResource("/resources/images/" + //$NON-NLS-1$
                            "view.certificate.small.png"))); //$NON-NLS-1$

            viewCertificate = new JMenuItem(new ViewCertificateAction());
            viewMenu.add(viewCertificate);

            viewMenu.add(signatureTimeStampCertificateMenu);

            viewTransactionCertificate = new JMenuItem(
                    new ViewTransactionCertificateAction());
            viewMenu.add(viewTransactionCertificate);

            this.signatureMenu.add(viewMenu);

            // The select item and its separator exist only when the tree was built for choosing a
            // signature.
            if (selectSignatureToBeSigned)
            {
                this.signatureMenu.addSeparator();

                this.signatureMenu.add(new JMenuItem(
                        new SelectSignatureToBeSigned()));
            }

            // COUNTERSIGNATURE POP UP MENU

            this.countersignatureMenu = new JPopupMenu();

            // The second menu builds fresh copies of the submenu and items for the same one-parent
            // reason.
            viewMenu = new JMenu(bundle.getString("lp7.menu.view")); //$NON-NLS-1$
            viewMenu.setIcon(new ImageIcon(CheckPopUpMenuAdapter.class
                    .getResource("/resources/images/" + //$NON-NLS-1$
                            "view.certificate.small.png"))); //$NON-NLS-1$

            viewCertificate = new JMenuItem(new ViewCertificateAction());
            viewMenu.add(viewCertificate);

            viewMenu.add(countersignatureTimeStampCertificateMenu);

            viewTransactionCertificate = new JMenuItem(
                    new ViewTransactionCertificateAction());
            viewMenu.add(viewTransactionCertificate);

            this.countersignatureMenu.add(viewMenu);

            if (selectSignatureToBeSigned)
            {
                this.countersignatureMenu.addSeparator();

                this.countersignatureMenu.add(new JMenuItem(
                        new SelectSignatureToBeSigned()));
            }
        }

        /**
         * Selects the node under the cursor and shows the menu that matches its decorator type.
         * Nodes of any other type get no menu.
         */
        private void checkPopup(MouseEvent e)
        {
            Point point = e.getPoint();

            // JTree returns the nearest row here even for a click below the last node; it returns
            // null only when no row is visible.
            TreePath path = getClosestPathForLocation((int) point.getX(),
                    (int) point.getY());

            if (null == path)
            {
                return;
            }

            // select the tree node under the cursor
            setSelectionPath(path);

            // get the tree node
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) path
                    .getLastPathComponent();

            // get the decorator
            Object decorator = treeNode.getUserObject();

            if (decorator instanceof LP7CounterSignatureDecorator)
            {
                this.countersignatureMenu.show(LP7SignatureTreeView.this, e
                        .getX(), e.getY());
            }
            // Original signatures share the countersignature menu, so both kinds of signature node
            // show the same items.
            if (decorator instanceof LP7OriginalSignatureDecorator)
            {
                this.countersignatureMenu.show(LP7SignatureTreeView.this, e
                        .getX(), e.getY());
            }
            if (decorator instanceof LP7AppellationDecorator)
            {
                this.signatureMenu.show(LP7SignatureTreeView.this, e.getX(), e
                        .getY());
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
         */
        public final void mousePressed(MouseEvent e)
        {
            // Only the right button updates the items. The press arrives before the release that
            // shows the menu, so visibility is settled before the menu appears.
            if (e.getButton() != MouseEvent.BUTTON3)
            {
                return;
            }

            Point point = e.getPoint();

            TreePath path = getClosestPathForLocation((int) point.getX(),
                    (int) point.getY());

            if (null == path)
            {
                return;
            }

            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) path
                    .getLastPathComponent();
            // The cast expects the node under the cursor to hold a signature decorator.
            LP7SignatureDecorator decorator = (LP7SignatureDecorator) treeNode
                    .getUserObject();

            // only offer the timestamp certificate when the signature has a timestamp
            LP7Signature lp7Signature = decorator.getLP7Signature();
            // Both menus' timestamp items are toggled because either menu may be the one shown.
            if (lp7Signature.getTimeStampToken() == null)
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

        /*
         * (non-Javadoc)
         * 
         * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
         */
        public final void mouseClicked(MouseEvent e)
        {
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
         */
        public final void mouseReleased(MouseEvent e)
        {
            // The menu opens on a right-button release, or on a left-button release with Control
            // held.
            if (e.getButton() == MouseEvent.BUTTON3
                    || (e.getButton() == MouseEvent.BUTTON1 && e
                            .isControlDown()))
            {
                checkPopup(e);
            }
        }
    }

    /**
     * Shows the signer certificate of the selected signature.
     *  
     */
    private final class ViewCertificateAction extends AbstractAction
    {
        public ViewCertificateAction()
        {
            putValue(Action.NAME, bundle.getString("lp7.menu.view.certificate")); //$NON-NLS-1$
        }

        public final void actionPerformed(ActionEvent evt)
        {
            try
            {
                // The selection comes from checkPopup. With no selection or an unexpected node,
                // the exception lands in the catch below and becomes an error dialog.
                TreePath path = getSelectionPath();
                DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) path
                        .getLastPathComponent();
                LP7SignatureDecorator decorator = (LP7SignatureDecorator) treeNode
                        .getUserObject();
                LP7Signature lp7Signature = decorator.getLP7Signature();

                Certificate[] chain = lp7Signature.getCertificatePath();
                LP7KeyStoreManager manager = application
                        .getKeyStoreManager();
                // The trust anchors are all trusted certificates found in the key store manager's
                // default store directory, and they go to the viewer with the signer's chain.
                Certificate[] anchors = manager.getAllTrustCertificate(manager
                        .getStoreDefaultDirectory());

                LPCertViewer certViewer = new LPCertViewer(null, chain,
                        anchors, application.getCRLManager());
                // If the viewer reports updated revocation lists, the tree's verification dates
                // are refreshed to match.
                if (certViewer.isCRLUpdated())
                {
                    updateSignatureVerificationDate();
                }
            }
            catch (Throwable ex)
            {
                LPDialog.showMessageDialog(
                        null,
                        bundle
                                .getString("view.signer.certificate.error"), JOptionPane.ERROR_MESSAGE, ex); //$NON-NLS-1$
            }
        }
    }

    /**
     * Shows the timestamp certificate of the selected signature.
     *  
     */
    private final class ViewTimestampCertificateAction extends AbstractAction
    {
        public ViewTimestampCertificateAction()
        {
            putValue(Action.NAME,
                    bundle.getString("lp7.menu.view.timestamp.certificate")); //$NON-NLS-1$
        }

        public final void actionPerformed(ActionEvent evt)
        {
            try
            {
                TreePath path = getSelectionPath();
                DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) path
                        .getLastPathComponent();
                LP7SignatureDecorator decorator = (LP7SignatureDecorator) treeNode
                        .getUserObject();
                LP7Signature lp7Signature = decorator.getLP7Signature();
                // The menu item is hidden when this token is null; if the action still runs, the
                // resulting exception becomes the error dialog.
                LP7TimeStampToken timeStamp = lp7Signature.getTimeStampToken();
                Certificate[] chain = timeStamp.getCertificatePath();

                LP7KeyStoreManager manager = application
                        .getKeyStoreManager();
                Certificate[] anchors = manager.getAllTrustCertificate(manager
                        .getStoreDefaultDirectory());

                LPCertViewer certViewer = new LPCertViewer(null, chain,
                        anchors, application.getCRLManager());
                if (certViewer.isCRLUpdated())
                {
                    updateSignatureVerificationDate();
                }
            }
            catch (Throwable ex)
            {
                LPDialog
                        .showMessageDialog(
                                null,
                                bundle
                                        .getString("view.timestamp.certificate.error"), //$NON-NLS-1$
                                JOptionPane.ERROR_MESSAGE, ex);
            }
        }
    }

    /**
     * Shows the transaction certificate of the selected signature.
     *  
     */
    private final class ViewTransactionCertificateAction extends
            AbstractAction
    {
        public ViewTransactionCertificateAction()
        {
            putValue(Action.NAME,
                    bundle.getString("lp7.menu.view.transaction.certificate")); //$NON-NLS-1$
        }

        public final void actionPerformed(ActionEvent evt)
        {
            try
            {
                TreePath path = getSelectionPath();
                DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) path
                        .getLastPathComponent();
                LP7SignatureDecorator decorator = (LP7SignatureDecorator) treeNode
                        .getUserObject();
                LP7Signature lp7Signature = decorator.getLP7Signature();
                // No menu item checks this token beforehand, so a signature without one ends in
                // the transaction error dialog.
                LP7TransactionToken transaction = lp7Signature
                        .getTransactionToken();
                Certificate[] chain = transaction.getCertificatePath();
                LP7KeyStoreManager manager = application
                        .getKeyStoreManager();
                Certificate[] anchors = manager.getAllTrustCertificate(manager
                        .getStoreDefaultDirectory());

                LPCertViewer certViewer = new LPCertViewer(null, chain,
                        anchors, application.getCRLManager());
                if (certViewer.isCRLUpdated())
                {
                    updateSignatureVerificationDate();
                }
            }
            catch (Throwable ex)
            {
                LPDialog
                        .showMessageDialog(
                                null,
                                bundle
                                        .getString("view.transaction.certificate.error"), //$NON-NLS-1$
                                JOptionPane.ERROR_MESSAGE, ex);
            }
        }
    }

    /**
     * Remembers the index of the selected signature as the one to be signed.
     *  
     */
    private final class SelectSignatureToBeSigned extends AbstractAction
    {
        public SelectSignatureToBeSigned()
        {
            // Takes its label from signatureTreeBundle, unlike the certificate actions.
            putValue(Action.NAME, signatureTreeBundle
                    .getString("lp7.menu.select.signature.to.be.signed")); //$NON-NLS-1$
            putValue(Action.SMALL_ICON, new ImageIcon(
                    SelectSignatureToBeSigned.class
                            .getResource("/resources/images/" + //$NON-NLS-1$
                                    "select.signature.to.be.signed.small.png"))); //$NON-NLS-1$
        }

        /**
         * Has no try block, so a missing selection or an unexpected node throws on the event
         * thread instead of showing a dialog.
         */
        public final void actionPerformed(ActionEvent evt)
        {
            TreePath path = getSelectionPath();
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) path
                    .getLastPathComponent();
            LP7SignatureDecorator decorator = (LP7SignatureDecorator) treeNode
                    .getUserObject();

            LP7Signature lp7Signature = decorator.getLP7Signature();

            // Overwrites any earlier pick; the frame's getter reads this value.
            signatureIndexToBeSigned = new Integer(lp7Signature
                    .getSignatureIndex());
        }
    }
}
