/*
 * Shows the signature tree of one LP7 document in its own window, with the tree inside a scroll
 * pane and a menu bar whose actions drive it. The constructor builds the tree in short view, loads
 * the document into it and only then builds the menus, so every action finds the tree ready. The
 * two view actions and the export action call into the tree under a wait cursor and report any
 * failure in an error dialog. After the window closes, the caller can read back the signature
 * index the tree holds.
 */
package com.tordafen.applet.util.sigtree.lp7;

import com.tordafen.error.LPDialog;
import com.tordafen.lp7.LP7Document;
import com.tordafen.lp7creator.application.ui.original.model.LP7Application;
import com.tordafen.util.LPResourceBundle;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class LP7SignatureTreeFrame extends JFrame
{
    /**
     * Looked up once when the class loads and shared by every frame; the action constructors read
     * their menu labels from it.
     */
    private final static ResourceBundle bundle = LPResourceBundle
            .getLPBundle(
                    "com.tordafen.applet.util.sigtree.Internationalization"); //$NON-NLS-1$

    /**
     * Instance field initializers run after the super call and before the rest of the constructor
     * body, so these actions already exist when the constructor's final call to initMenu wires
     * them into the menus.
     */
    private final ExitAction EXIT_ACTION = new ExitAction();

    private final ShortViewSignaturesAction SHORT_VIEW_SIGNATURES_ACTION = new ShortViewSignaturesAction();

    private final DetailsViewSignaturesAction DETAILS_VIEW_SIGNATURES_ACTION = new DetailsViewSignaturesAction();

    private final ExportSignaturesAction EXPORT_SIGNATURES_ACTION = new ExportSignaturesAction();

    /**
     * Created in the constructor; every action and the index getter reach the document through
     * this view.
     */
    private LP7SignatureTreeView signatureTree;

    /**
     * Kept so the export action can ask for the working directory.
     */
    private LP7Application application;

    /**
     * Passed to the tree when exporting, so the report can carry the document's name.
     */
    private String lp7DocumentName;

    /**
     * When selectSignatureToBeSigned is true, the tree's pop-up menus gain an item for picking a
     * signature. signatureIndexToBeSigned is the value the getter returns until the user picks
     * one.
     */
    public LP7SignatureTreeFrame(Component parent, String title,
            LP7Application application, LP7Document lp7Document,
            String lp7DocumentName, boolean selectSignatureToBeSigned,
            Integer signatureIndexToBeSigned)
    {
        super(title);

        this.application = application;
        this.lp7DocumentName = lp7DocumentName;

        // tree starts in short view mode
        signatureTree = new LP7SignatureTreeView(
                LP7SignatureTreeView.SIGNATURE_VIEW_SHORT,
                selectSignatureToBeSigned, signatureIndexToBeSigned);
        // Loads the document before any menu exists; the view actions later skip their work when
        // this left the tree empty.
        signatureTree.setDocument(application, lp7Document);

        signatureTree.setBackground(Color.WHITE);
        // Swing paints a component's background only when it is opaque, so this is what makes the
        // white background visible.
        signatureTree.setOpaque(true);

        JScrollPane scrollPane = new JScrollPane(signatureTree,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        scrollPane.setAutoscrolls(true);
        scrollPane.setFocusable(true);
        scrollPane.setOpaque(false);
        scrollPane.setRequestFocusEnabled(false);
        scrollPane.setVerifyInputWhenFocusTarget(false);

        // Closing the window only disposes it, the same effect as the Exit item.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        setContentPane(scrollPane);

        // set LP7 Creator icon in frame title bar
        setIconImage(new ImageIcon(LP7SignatureTreeFrame.class
                .getResource("/resources/images/lp7creator.png")).getImage()); //$NON-NLS-1$

        initMenu();
    }

    public LP7SignatureTreeFrame(Component parent, String title,
            LP7Application application, LP7Document lp7Document,
            String lp7DocumentName)
    {
        // Builds a frame without the select item and with no preset index.
        this(parent, title, application, lp7Document, lp7DocumentName, false,
                null);
    }

    /**
     * 
     * @return the index of the signature chosen to be signed, or null
     */
    public Integer getSignatureIndexToBeSigned()
    {
        // Returns the preset index until a pop-up choice replaces it, and null if neither
        // happened.
        return signatureTree.getSignatureIndexToBeSigned();
    }

    private void initMenu()
    {
        // MENU FILE
        JMenu menuFile = new JMenu(bundle.getString("menu.file")); //$NON-NLS-1$
        menuFile.add(new JMenuItem(EXIT_ACTION));

        // MENU SIGNATURES
        JMenu menuSignatures = new JMenu(bundle.getString("menu.signatures")); //$NON-NLS-1$

        JMenu menuSignaturesDisplay = new JMenu(
                bundle.getString("menu.signatures.display")); //$NON-NLS-1$
        // The group keeps the two display modes mutually exclusive, so selecting one clears the
        // other.
        ButtonGroup signaturesWayDisplay = new ButtonGroup();
        JRadioButtonMenuItem shortSignaturesDisplayItem = new JRadioButtonMenuItem(
                SHORT_VIEW_SIGNATURES_ACTION);
        JRadioButtonMenuItem detailsSignaturesDisplayItem = new JRadioButtonMenuItem(
                DETAILS_VIEW_SIGNATURES_ACTION);

        signaturesWayDisplay.add(shortSignaturesDisplayItem);
        signaturesWayDisplay.add(detailsSignaturesDisplayItem);

        menuSignaturesDisplay.add(shortSignaturesDisplayItem);
        menuSignaturesDisplay.add(detailsSignaturesDisplayItem);

        menuSignatures.add(menuSignaturesDisplay);
        menuSignatures.add(new JMenuItem(EXPORT_SIGNATURES_ACTION));

        // Matches the mode the tree starts in. setSelected changes only the button state and fires
        // no ActionEvent, so the tree is not redrawn here.
        shortSignaturesDisplayItem.setSelected(true);

        // MENU HELP
        JMenu menuHelp = new JMenu(bundle.getString("menu.help")); //$NON-NLS-1$

        JMenuBar menuBar = new JMenuBar();

        menuBar.add(menuFile);
        menuBar.add(menuSignatures);
        menuBar.add(menuHelp);

        setJMenuBar(menuBar);
    }

    /**
     * Closes the frame.
     *  
     */
    private final class ExitAction extends AbstractAction
    {
        /**
         * ResourceBundle.getString throws when the key is missing. That exception is swallowed,
         * and the item is then shown without text.
         */
        public ExitAction()
        {
            try
            {
                putValue(Action.NAME, bundle.getString("menu.file.exit")); //$NON-NLS-1$
            }
            catch (Exception e)
            {
                // empty on purpose
            }
        }

        public final void actionPerformed(ActionEvent evt)
        {
            // Releases the window the same way the close button does.
            dispose();
        }
    }

    /**
     * Switches the signature tree to the short view.
     *  
     */
    private final class ShortViewSignaturesAction extends AbstractAction
    {
        public ShortViewSignaturesAction()
        {
            try
            {
                putValue(
                        Action.NAME,
                        bundle.getString("menu.signatures.display.short")); //$NON-NLS-1$
            }
            catch (Exception e)
            {
                // empty on purpose
            }
        }

        public final void actionPerformed(ActionEvent evt)
        {
            // An empty tree has nothing to redraw, so the wait cursor is never set.
            if (signatureTree.isEmpty())
            {
                return;
            }

            try
            {
                // The cursor is set inside the try so that the finally block restores it even when
                // the mode switch throws.
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                signatureTree.updateViewMode(LP7SignatureTreeView.SIGNATURE_VIEW_SHORT);
            }
            catch (Throwable ex)
            {
                // Catching Throwable also turns errors into a dialog with the exception attached,
                // rather than letting them escape to the event thread.
                LPDialog.showMessageDialog(
                        LP7SignatureTreeFrame.this,
                        bundle.getString("message.short.view.signature.error"), //$NON-NLS-1$
                        JOptionPane.ERROR_MESSAGE, ex);
            }
            finally
            {
                setCursor(Cursor.getDefaultCursor());
            }
        }
    }

    /**
     * Switches the signature tree to the details view.
     *  
     */
    private final class DetailsViewSignaturesAction extends AbstractAction
    {
        public DetailsViewSignaturesAction()
        {
            try
            {
                putValue(
                        Action.NAME,
                        bundle.getString("menu.signatures.display.details")); //$NON-NLS-1$
            }
            catch (Exception e)
            {
                // empty on purpose
            }
        }

        public final void actionPerformed(ActionEvent evt)
        {
            // Same flow as the short view action, with the details mode and its own error message.
            if (signatureTree.isEmpty())
            {
                return;
            }

            try
            {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                signatureTree.updateViewMode(LP7SignatureTreeView.SIGNATURE_VIEW_DETAILS);
            }
            catch (Throwable ex)
            {
                LPDialog.showMessageDialog(
                        LP7SignatureTreeFrame.this,
                        bundle.getString("message.details.view.signature.error"), //$NON-NLS-1$
                        JOptionPane.ERROR_MESSAGE, ex);
            }
            finally
            {
                setCursor(Cursor.getDefaultCursor());
            }
        }
    }

    /**
     * Exports the signatures to an HTML report in the working directory.
     *  
     */
    private final class ExportSignaturesAction extends AbstractAction
    {
        public ExportSignaturesAction()
        {
            try
            {
                putValue(Action.NAME,
                        bundle.getString("menu.signatures.export")); //$NON-NLS-1$
            }
            catch (Exception e)
            {
                // empty on purpose
            }
        }

        public final void actionPerformed(ActionEvent evt)
        {
            try
            {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                // The report path is built from the application's working directory and a fixed
                // file name, so each export targets the same file.
                File report = new File(application.getWorkingDirectory(),
                        "document.htm"); //$NON-NLS-1$
                // The export runs inside the try so that any failure ends in the error dialog and
                // the finally block still restores the cursor.
                signatureTree.exportSignatures(report, lp7DocumentName);
            }
            catch (Throwable ex)
            {
                LPDialog.showMessageDialog(
                        LP7SignatureTreeFrame.this,
                        bundle.getString("message.export.signatures.error"), //$NON-NLS-1$
                        JOptionPane.ERROR_MESSAGE, ex);
            }
            finally
            {
                setCursor(Cursor.getDefaultCursor());
            }
        }
    }
}
