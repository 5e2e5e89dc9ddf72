/*
 * Shows the signatures of an LP7 document as a tree and refreshes the state of each node.
 * setDocument stores the application and document, turns the document into a node hierarchy with
 * XLP7TreeTransformation, installs a DefaultTreeModel and runs the validity diagnostics once. Each
 * public refresh creates a new LP7RefreshTreeView. It walks the nodes depth-first with the
 * push/stack/Frame machinery it inherits, changes the decorators held by the nodes and reports
 * each change through model.nodeChanged. Until setDocument has set root, each refresh returns at
 * once. exportSignatures writes the current root to a file and opens that file in a browser.
 */
package com.tordafen.lp7creator.application.ui.original;

import com.tordafen.lp7creator.application.ui.original.model.LP7Application;
import com.tordafen.lp7creator.application.ui.original.model.LP7PropertyDecorator;
import com.tordafen.lp7creator.application.ui.original.model.LP7SignatureDecorator;
import com.tordafen.lp7creator.application.ui.original.model.XLP7TreeTransformation;
import com.tordafen.lp7creator.application.ui.original.model.cluster.AppellationDecorator;
import com.tordafen.lp7creator.application.ui.original.model.cluster.CounterSignatureDecorator;
import com.tordafen.lp7creator.application.ui.original.model.cluster.LP7TreeWalker;
import com.tordafen.lp7creator.application.ui.original.model.cluster.OriginalSignatureDecorator;
import com.tordafen.lp7creator.application.ui.original.renderer.AppellationSignature;
import com.tordafen.lp7creator.application.ui.original.renderer.CounterSignature;
import com.tordafen.lp7creator.application.ui.original.renderer.ExportSignatures;
import com.tordafen.lp7creator.application.ui.original.renderer.OriginalSignature;
import com.tordafen.lp7creator.keystore.LP7KeyStoreManager;
import com.tordafen.lp7creator.keystore.decorator.LP7CertificateDecorator;
import com.tordafen.lp7creator.keystore.store.LP7Store;
import com.tordafen.lp7creator.utility.encode.Hex;
import com.tordafen.util.BrowserLauncher;
import com.tordafen.xlp7.LP7Document;
import com.tordafen.xlp7.signature.LP7Signature;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

public class XLP7OriginalTreeView extends OriginalTreeView {

    /**
     * Null until setDocument runs; the walker methods test this before touching model or
     * application.
     */
    protected MutableTreeNode root;

    /** Tree model (nodes). */
    protected DefaultTreeModel model;

    /** LP7 document to display. */
    protected LP7Document lp7Document;

    public XLP7OriginalTreeView() {
        // The no-argument form uses the short display mode.
        super(SIGNATURE_VIEW_SHORT);
    }

    public XLP7OriginalTreeView(int mode) {
        super(mode);
    }

    /** Assign an LP7Document and build the tree from it. */
    public void setDocument(LP7Application app, LP7Document doc) {
        // Must be stored before the transformation, which receives application, and before the
        // refreshes, which read its key store and CRL managers.
        this.application = app;
        this.lp7Document = doc;

        // transform LP7Document to Tree and set the model to JTree
        XLP7TreeTransformation transformer = new XLP7TreeTransformation(application);
        root = transformer.visit(doc);

        // create tree model
        model = new DefaultTreeModel(root);

        // The model has to be installed first, because the diagnostic pass calls model.nodeChanged
        // on it.
        setModel(model);
        updateSignatureVerificationDate();
    }

    public LP7Document getLP7Document() {
        return lp7Document;
    }

    /** @return true if tree is empty. */
    public boolean isEmpty() {
        // Emptiness depends on the document, not on root or the model.
        return (null==lp7Document);
    }

    /**
     * Each refresh creates a new instance of this walker, and the traversal uses the stack it
     * inherits.
     */
    protected class LP7RefreshTreeView extends LP7TreeWalker {

        /**
         * Scans the stores in list order and returns the first key decorator whose alias exists
         * there and whose leading path certificate equals cert, so a personal store wins over a
         * trust store. Returns null if nothing matches. A key that fails to load only skips that
         * store.
         */
        private LP7PropertyDecorator getDecorator(List keyStores, String alias, Certificate cert) {
            try {
                LP7Store store;
                LP7PropertyDecorator decorator = null;
                for (Iterator iter = keyStores.iterator(); iter.hasNext();) {
                    store = (LP7Store) iter.next();
                    if (store.doesKeyExist(alias)) {
                        try {
                            LP7CertificateDecorator certDecorator =
                                application.getKeyStoreManager().loadKeyDecorator(store.getKey(alias));
                            if ((cert.equals(certDecorator.getCertificatePath()[0]))) {
                                decorator = certDecorator;
                                break;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                return decorator;
            } catch (Throwable t) {
                t.printStackTrace();
                return null;
            }
        }

        private String getSignerCertificateAlias(MessageDigest md, LP7Signature signature) throws CertificateEncodingException {
            // The alias is the hex digest of the certificate's DER encoding; digest() resets md
            // afterwards, so the same instance can be used for every node.
            byte[] certDigest = md.digest(signature.getSignerCertificate().getEncoded());
            return Hex.toHex(certDigest);
        }

        public void updateDecorators() {
            if (root==null) {
                return; // nothing to do
            }

            LP7PropertyDecorator decorator;

            // get all keyStores
            LP7KeyStoreManager keyStoreManager = application.getKeyStoreManager();
            // Personal stores come first, and trust stores are appended to that same returned
            // list, which gives getDecorator its search order.
            List keyStores = keyStoreManager.getPersonalStores(keyStoreManager.getStoreDefaultDirectory());
            keyStores.addAll(keyStoreManager.getTrustStores(keyStoreManager.getStoreDefaultDirectory()));

            MessageDigest sha1 = null;
            try {
                // Looks up SHA1 through the provider the application names.
                sha1 = MessageDigest.getInstance("SHA1", 
                                              application.getJCEProvider().getName());
            } catch (Exception e) {
            }

            Icon currentIcon;
            DefaultMutableTreeNode currentNode;

            // add appellation signature
            currentNode = (DefaultMutableTreeNode)root;
            decorator = (LP7PropertyDecorator) currentNode.getUserObject();
            String alias = null;
            // The root's user object is cast to an appellation decorator, so the transformation
            // must put one at the root.
            AppellationDecorator appellationDecorator = (AppellationDecorator)decorator;
            try {
                alias = getSignerCertificateAlias(sha1, appellationDecorator.getXLP7Signature());
                decorator = getDecorator(keyStores, alias, appellationDecorator.getXLP7Signature().getSignerCertificate());
                // A null icon clears any icon left over from an earlier call when the key is no
                // longer found.
                currentIcon = (null==decorator?null:decorator.getIcon());
                ((LP7PropertyDecorator)(currentNode.getUserObject())).setIcon(currentIcon);
                model.nodeChanged(currentNode);
            } catch (CertificateEncodingException e) {
            }

            // add sub-nodes signature(s)
            push(currentNode, null);
            // Pre-order depth-first walk: peek at the top frame and pop it once its children are
            // exhausted; otherwise take the next child, process it, then push a frame for it so
            // its own children come next.
            while (!stack.isEmpty()) {

                Frame frame = (Frame) stack.peek();
                if (!frame.hasNextChild()) {
                    stack.pop();
                    continue;
                }

                // retrieve children
                currentNode = (DefaultMutableTreeNode)frame.nextChild();

                // add signatures
                LP7PropertyDecorator nodeDecorator = (LP7PropertyDecorator) currentNode.getUserObject();

                try {
                    // Reset for each node, so a node that is neither an original signature nor a
                    // counter-signature gets a null icon.
                    decorator = null;
                    if (nodeDecorator instanceof OriginalSignatureDecorator) {
                        OriginalSignatureDecorator signatureDecorator = (OriginalSignatureDecorator) nodeDecorator;
                        alias = getSignerCertificateAlias(sha1, signatureDecorator.getXLP7Signature());
                        decorator = getDecorator(keyStores, alias, signatureDecorator.getXLP7Signature().getSignerCertificate());
                    } else if (nodeDecorator instanceof CounterSignatureDecorator) {
                        CounterSignatureDecorator signatureDecorator = (CounterSignatureDecorator) nodeDecorator;
                        alias = getSignerCertificateAlias(sha1, signatureDecorator.getXLP7Signature());
                        decorator = getDecorator(keyStores, alias, signatureDecorator.getXLP7Signature().getSignerCertificate());
                    }

                    currentIcon = (null==decorator?null:decorator.getIcon());
                    // Compared by reference; nodeChanged fires only when the icon object changed,
                    // unlike the root, which is always notified.
                    if (((LP7PropertyDecorator)(currentNode.getUserObject())).getIcon()!=currentIcon) {
                        ((LP7PropertyDecorator)(currentNode.getUserObject())).setIcon(currentIcon);
                        model.nodeChanged(currentNode);
                    }
                } catch (CertificateEncodingException e) {
                }

                // add sub-nodes signature(s)
                push(currentNode, null);
            }
        }

        public void updateViewMode(int viewMode) {
            if (root==null) {
                return; // nothing to do
            }

            // The renderer reads these protected fields on every paint, so replacing them switches
            // every row to the new mode.
            appellationSignatureForm = new AppellationSignature(viewMode);
            originalSignatureForm    = new OriginalSignature(viewMode);
            counterSignatureForm     = new CounterSignature(viewMode);

            // update appellation signature
            DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode)root;
            // Every node is notified so that JTree renders and sizes each row again with the new
            // forms; setRowHeight(0) lets the rows take the forms' own heights.
            model.nodeChanged(currentNode);

            // add sub-nodes signature(s)
            push(currentNode, null);
            while (!stack.isEmpty()) {

                Frame frame = (Frame) stack.peek();
                if (!frame.hasNextChild()) {
                    stack.pop();

                   continue;
                }

                // retrieve children
                currentNode = (DefaultMutableTreeNode)frame.nextChild();

                model.nodeChanged(currentNode);

                // add sub-nodes signature(s)
                push(currentNode, null);
            }
        }

        public void updateSignatureVerificationDate() {
            if (root==null) {
                return; // nothing to do
            }

            OriginalDiagnosticResult result;
            DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode)root;
            LP7PropertyDecorator decorator = (LP7PropertyDecorator) currentNode.getUserObject();
            LP7SignatureDecorator signatureDecorator = (LP7SignatureDecorator) decorator;
            LP7Signature signature = signatureDecorator.getXLP7Signature();
            // Runs the date and CRL checks, which may load CRLs, once for each node.
            result = OriginalDiagnosticUtil.verifySignatureValidy(signature, application.getCRLManager());
            // The renderer shows the colour and message stored on the decorator.
            signatureDecorator.setDiagnosticColor(result.getColor());
            signatureDecorator.setDiagnosticMessage(result.getMessage());
            model.nodeChanged(currentNode);

            // add sub-nodes signature(s)
            push(currentNode, null);
            while (!stack.isEmpty()) {

                Frame frame = (Frame) stack.peek();
                if (!frame.hasNextChild()) {
                    stack.pop();
                    continue;
                }

               currentNode =   (DefaultMutableTreeNode)frame.nextChild();

                // add signatures
                decorator = (LP7PropertyDecorator) currentNode.getUserObject();
                signatureDecorator = (LP7SignatureDecorator) decorator;

                signature = signatureDecorator.getXLP7Signature();
                result = OriginalDiagnosticUtil.verifySignatureValidy(signature, application.getCRLManager());
                signatureDecorator.setDiagnosticColor(result.getColor());
                signatureDecorator.setDiagnosticMessage(result.getMessage());
                model.nodeChanged(currentNode);

                // add sub-nodes signature(s)
                push(currentNode, null);
            }
        }
    }

    /** Puts an icon on signatures whose keys are found in key stores. */
    public void updateDecorators() {
        // A new walker is created for each call; the same holds for the two refresh methods below.
        LP7RefreshTreeView refreshTree = new LP7RefreshTreeView();
        refreshTree.updateDecorators();
    }

    /**
     * Redraws tree items to selected <code>viewMode</code>
     *
     * @param viewMode Set view mode (open/closed or AppearanceMode (detail))
     */
    public void updateViewMode(int viewMode) {
        LP7RefreshTreeView refreshTree = new LP7RefreshTreeView();
        refreshTree.updateViewMode(viewMode);
    }

    /** Update the diagnostic for signature validity. */
    public void updateSignatureVerificationDate() {
        LP7RefreshTreeView refreshTree = new LP7RefreshTreeView();
        refreshTree.updateSignatureVerificationDate();
    }

    /** Export signatures to file <code>outFile</code>. */
    public void exportSignatures(File outFile, String title) throws IOException, FileNotFoundException {
        // Serialises the tree under root with the given title into outFile.
        ExportSignatures.save(outFile, root, title);
        // Converts the file path into a file URI for the browser launcher.
        String url = outFile.toPath().toUri().toString();
        BrowserLauncher.openURL(url);
    }
}
