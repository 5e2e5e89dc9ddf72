package com.tordafen.lp7creator.application.ui.original;

import com.tordafen.lp7creator.application.ui.original.model.LP7AppellationDecorator;
import com.tordafen.lp7creator.application.ui.original.model.LP7Application;
import com.tordafen.lp7creator.application.ui.original.model.LP7CounterSignatureDecorator;
import com.tordafen.lp7creator.application.ui.original.model.LP7OriginalSignatureDecorator;
import com.tordafen.lp7creator.application.ui.original.model.LP7PropertyDecorator;
import com.tordafen.lp7creator.application.ui.original.renderer.AppellationSignature;
import com.tordafen.lp7creator.application.ui.original.renderer.CounterSignature;
import com.tordafen.lp7creator.application.ui.original.renderer.LP7Renderer;
import com.tordafen.lp7creator.application.ui.original.renderer.OriginalSignature;
import com.tordafen.util.LPResourceBundle;

import java.awt.Component;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.EventObject;
import java.util.ResourceBundle;

import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

/** Displays tree of LP7 Signatures. */
public abstract class OriginalTreeView extends JTree {

    /** Display in a short mode. */
    public static final int SIGNATURE_VIEW_SHORT   = 1;

    /** Display in a long mode. */
    public static final int SIGNATURE_VIEW_DETAILS = 2;

    final static protected ResourceBundle bundle =
        LPResourceBundle.getLPBundle(
            "com.tordafen.lp7creator.application.ui.original.Internationalization");

    /**
     * One form of each kind is shared by every node. The renderer reconfigures it on each call, so
     * a form only reflects the node rendered last.
     */
    protected AppellationSignature   appellationSignatureForm;
    protected OriginalSignature      originalSignatureForm;
    protected CounterSignature       counterSignatureForm;

    /** Application. */
    protected LP7Application application;

    /** Make a tree of LP7 Signatures. */
    public OriginalTreeView(int mode) {
        appellationSignatureForm = new AppellationSignature(mode);
        originalSignatureForm    = new OriginalSignature(mode);
        counterSignatureForm     = new CounterSignature(mode);

        // display kind of tree
        putClientProperty("JTree.lineStyle", "Angled");

        // indent nodes
        BasicTreeUI basicTreeUI = (BasicTreeUI) getUI();
        // Adds 20 to the look and feel's child indent. The cast requires the installed UI to be a
        // BasicTreeUI, otherwise a ClassCastException.
        basicTreeUI.setRightChildIndent(basicTreeUI.getRightChildIndent() + 20);

        setDragEnabled(false);      // no drag'n'drop
        // The tree is editable, but NullCellEditor.isCellEditable always returns false, so user
        // gestures never start editing.
        setEditable(true);          // cells editable
        setFocusCycleRoot(true);    // focus cycler stops here
        setInvokesStopCellEditing(false);
        setShowsRootHandles(false); // no controllers on root
        setRootVisible(true);

        // Starts with no model, so nothing shows until a subclass sets one.
        setModel(null);

        // A row height of zero makes each row take its renderer's preferred height, so forms of
        // different sizes fit.
        setRowHeight(0);            // natural row height
        setOpaque(false);

        // select one node at a time
        getSelectionModel().setSelectionMode(
            TreeSelectionModel.SINGLE_TREE_SELECTION);

        // change renderer
        CellRenderer renderer = new CellRenderer();
        setCellRenderer(renderer);

        // change editor
        NullCellEditor editor = new NullCellEditor(renderer);
        setCellEditor(editor);

    }

    /** @return true if tree is empty */
    public abstract boolean isEmpty();

    // tree renderer
    private final class CellRenderer implements TreeCellRenderer {

        public static final long serialVersionUID = 0;
        private DefaultTreeCellRenderer defaultTreeCellRenderer;

        private CellRenderer() {
            defaultTreeCellRenderer = new DefaultTreeCellRenderer();
        }

        /**
         * Setup renderer with LP7 component (form) depending on
         * the kind of the tree node.
         */
        public Component getTreeCellRendererComponent(
                JTree tree, Object value, boolean selected,
                boolean expanded, boolean leaf, int row, boolean hasFocus) {

            // retrieve node and object
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            Object object = node.getUserObject();

            // configure (draw) corresponding form
            LP7Renderer form;
            // The type of the node's user object picks the form. Any other object, null included,
            // gets the default renderer, which is returned without being configured for this node.
            if (object instanceof LP7AppellationDecorator) {
                appellationSignatureForm.setDecorator((LP7AppellationDecorator)object);
                form = appellationSignatureForm;
            } else if (object instanceof LP7OriginalSignatureDecorator) {
                originalSignatureForm.setDecorator((LP7OriginalSignatureDecorator)object);
                form = originalSignatureForm;
            } else if (object instanceof LP7CounterSignatureDecorator) {
                counterSignatureForm.setDecorator((LP7CounterSignatureDecorator)object);
                form = counterSignatureForm;
            } else {
                return defaultTreeCellRenderer;
            }

            // Every decorator handled above must also be an LP7PropertyDecorator. setDecorator is
            // called again through the common form type after the typed call.
            LP7PropertyDecorator decorator = (LP7PropertyDecorator) object;
            form.setSelected(selected);
            form.hasFocus(hasFocus);
            form.setDecorator(decorator);
            return form;
        }
    }

    /**
     * An editor that never edits. Listeners are ignored, stopping always succeeds and the edited
     * value is always null.
     */
    private final class NullCellEditor implements TreeCellEditor {

        private final TreeCellRenderer renderer;

        public NullCellEditor(TreeCellRenderer renderer) {
            this.renderer = renderer;
        }

        public void addCellEditorListener(CellEditorListener listener) { }

        public void cancelCellEditing() { }

        /**
         * Returns the value currently being edited. Fulfills the
         * responsibility of the CellEditor interface.
         *
         * @return always null
         */
        public Object getCellEditorValue() {
            return null;
        }

        public void removeCellEditorListener(CellEditorListener listener) { }

        public boolean stopCellEditing() {
            return true;
        }
        public boolean shouldSelectCell(EventObject anEvent) {
            return true;
        }

        /** @return false always. */
        public boolean isCellEditable(EventObject event) {
            return false;
        }

        /**
         * Returns the component used to edit the value at the given node.
         *
         * @param tree TreeComponent
         * @param value Object
         * @param selected boolean
         * @param expanded boolean
         * @param leaf boolean
         * @param row int
         * @return Component edited component
         */
        public final Component getTreeCellEditorComponent(
                JTree tree, Object value, boolean selected,
                boolean expanded, boolean leaf, int row) {

            // Hands back the renderer's form with focus off, so a cell being edited looks the same
            // as a rendered one.
            return renderer.getTreeCellRendererComponent(
                tree, value, selected, expanded, leaf, row, false);
        }
    }

    /** Puts an icon on signatures whose keys are found in key stores. */
    public abstract void updateDecorators();

    /**
     * Redraws tree items to selected <code>viewMode</code>
     *
     * @param viewMode Set view mode (open/closed or appearance mode (detail))
     */
    public abstract void updateViewMode(int viewMode);

    /** Update certificate validity. */
    public abstract void updateSignatureVerificationDate();

    /** Export signatures. */
    public abstract void exportSignatures(File outFile, String title) throws IOException, FileNotFoundException;
}
