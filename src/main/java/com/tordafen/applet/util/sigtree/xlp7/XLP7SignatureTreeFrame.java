/*
 * Shows an LP7 document's signatures as a tree in a window, with menus to switch between short and
 * detailed display, to export the signatures to an HTML file, and to close the window. The
 * constructor builds an XLP7SignatureTreeView in short mode, gives it the application and
 * document, wraps it in a scroll pane, and then calls initMenu. The menu actions are inner classes
 * that share the frame's view, application, document name and message bundle. Each action that
 * does work shows a wait cursor, turns any Throwable into an error dialog, and puts the default
 * cursor back in a finally block.
 */
package com.tordafen.applet.util.sigtree.xlp7;

import com.tordafen.error.LPDialog;
import com.tordafen.lp7creator.application.ui.original.model.LP7Application;
import com.tordafen.util.LPResourceBundle;
import com.tordafen.xlp7.LP7Document;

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

public class XLP7SignatureTreeFrame extends JFrame
{
	/**
	 * Supplies every menu label and error message in this frame, and is shared by all instances.
	 */
	private static final ResourceBundle bundle = LPResourceBundle.getLPBundle("com.tordafen.applet.util.sigtree.Internationalization");
	/**
	 * Field initializers run before the constructor body, so these actions exist by the time
	 * initMenu attaches them to menu items; if a label key cannot be read, the action's
	 * constructor swallows the exception and the action is left without a name.
	 */
	private final ExitAction EXIT_ACTION = new ExitAction();
	private final ShortViewSignaturesAction SHORT_VIEW_SIGNATURES_ACTION = new ShortViewSignaturesAction();
	private final DetailsViewSignaturesAction DETAILS_VIEW_SIGNATURES_ACTION = new DetailsViewSignaturesAction();
	private final ExportSignaturesAction EXPORT_SIGNATURES_ACTION = new ExportSignaturesAction();
	private XLP7SignatureTreeView signatureTree;
	private LP7Application application;
	private String lp7DocumentName;

	/**
	 * The view starts in short mode, which matches the radio item that initMenu selects; the two
	 * signing arguments go to the view, and getSignatureIndexToBeSigned later reads its result
	 * back.
	 */
	public XLP7SignatureTreeFrame(Component parent, String windowTitle,
			LP7Application application, LP7Document lp7Document,
			String lp7DocumentName, boolean selectSignatureToBeSigned,
			Integer signatureIndexToBeSigned)
	{
		super(windowTitle);
		this.application = application;
		this.lp7DocumentName = lp7DocumentName;
        signatureTree = new XLP7SignatureTreeView(
        		XLP7SignatureTreeView.SIGNATURE_VIEW_SHORT,
        		selectSignatureToBeSigned,
        		signatureIndexToBeSigned);
        signatureTree.setDocument(application, lp7Document);
        signatureTree.setBackground(Color.WHITE);
        signatureTree.setOpaque(true);
		JScrollPane signatureTreeScroll = new JScrollPane(
				signatureTree,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		signatureTreeScroll.setAutoscrolls(true);
		signatureTreeScroll.setFocusable(true);
		signatureTreeScroll.setOpaque(false);
		signatureTreeScroll.setRequestFocusEnabled(false);
		signatureTreeScroll.setVerifyInputWhenFocusTarget(false);
		// Closing the window disposes only this frame; the exit action does the same through
		// dispose.
		setDefaultCloseOperation(
				JFrame.DISPOSE_ON_CLOSE);
		setContentPane(signatureTreeScroll);
		setIconImage(
				new ImageIcon(XLP7SignatureTreeFrame.class.getResource(
						"/resources/images/lp7creator.png")).getImage());
		initMenu();
	}
	
	/**
	 * Opens the tree without signature selection, passing false and a null index.
	 */
	public XLP7SignatureTreeFrame(Component parent, String windowTitle,
			LP7Application application, LP7Document lp7Document,
			String lp7DocumentName)
	{
		this(parent, windowTitle, application, lp7Document,
				lp7DocumentName, false, null);
	}
	
	public Integer getSignatureIndexToBeSigned()
	{
		return signatureTree.getSignatureIndexToBeSigned();
	}
	
	private void initMenu()
	{
		// File
		final JMenu fileMenu = new JMenu(bundle.getString("menu.file"));
		fileMenu.add(new JMenuItem(EXIT_ACTION));
		
		final JMenu signaturesMenu = new JMenu(bundle.getString("menu.signatures"));
		final JMenu signaturesDisplayMenu = new JMenu(bundle.getString("menu.signatures.display"));
		// The group makes the short and details items mutually exclusive, so only one display mode
		// ever appears selected.
		final ButtonGroup buttonGroup = new ButtonGroup();
		final JRadioButtonMenuItem shortViewSignaturesMenuItem =
			new JRadioButtonMenuItem(SHORT_VIEW_SIGNATURES_ACTION);
		final JRadioButtonMenuItem detailsViewSignaturesMenuItem =
			new JRadioButtonMenuItem(DETAILS_VIEW_SIGNATURES_ACTION);
		buttonGroup.add(shortViewSignaturesMenuItem);
		buttonGroup.add(detailsViewSignaturesMenuItem);
		signaturesDisplayMenu.add(shortViewSignaturesMenuItem);
		signaturesDisplayMenu.add(detailsViewSignaturesMenuItem);
		signaturesMenu.add(signaturesDisplayMenu);
		signaturesMenu.add(new JMenuItem(EXPORT_SIGNATURES_ACTION));
		// This must stay in step with SIGNATURE_VIEW_SHORT in the constructor, or the menu would
		// show a mode the view is not using.
		shortViewSignaturesMenuItem.setSelected(true);

		
		// Help
		final JMenu helpMenu = new JMenu(bundle.getString("menu.help"));
		
		// Menu
		final JMenuBar signatureMenu = new JMenuBar();
		signatureMenu.add(fileMenu);
		signatureMenu.add(signaturesMenu);
		signatureMenu.add(helpMenu);
		setJMenuBar(signatureMenu);
	}
	
    private final class ExitAction extends AbstractAction
    {
    	public ExitAction()
    	{
    		try
    		{
    			putValue(Action.NAME, 
    					bundle.getString("menu.file.exit"));
    		}
    		catch (Exception e) {}
    	}
		
    	public final void actionPerformed(ActionEvent e)
    	{
    		dispose();
    	}
    }
    
    private final class ShortViewSignaturesAction extends AbstractAction
    {
    	public ShortViewSignaturesAction()
    	{
    		try
    		{
    			putValue(Action.NAME,
    					bundle.getString("menu.signatures.display.short"));
    		}
    		catch (Exception e) {}
    	}
		
    	public final void actionPerformed(ActionEvent e)
    	{
    		// An empty tree returns before the cursor changes, so nothing needs restoring.
    		if(signatureTree.isEmpty())
    		{
    			return;
    		}
    		// Catching Throwable rather than Exception means that even errors from the view reach
    		// the user as a dialog, and finally restores the cursor on both paths.
    		try
    		{
    			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    			signatureTree.updateViewMode(XLP7SignatureTreeView.SIGNATURE_VIEW_SHORT);
    		}
    		catch (Throwable t)
    		{
        		LPDialog.showMessageDialog(
        				XLP7SignatureTreeFrame.this,
    					bundle.getString("message.short.view.signature.error"),
    					JOptionPane.ERROR_MESSAGE,
    					t);
    		}
    		finally
    		{
    			setCursor(Cursor.getDefaultCursor());
    		}
    	}
    }
    
    private final class DetailsViewSignaturesAction extends AbstractAction
    {
    	public DetailsViewSignaturesAction()
    	{
    		try
    		{
    			putValue(Action.NAME, 
    					bundle.getString("menu.signatures.display.details"));
    		}
    		catch (Exception e) {}
    	}
		
    	public final void actionPerformed(ActionEvent e)
    	{
    		// Same flow as the short view action, except that it switches to
    		// SIGNATURE_VIEW_DETAILS and uses its own error message.
    		if(signatureTree.isEmpty())
    		{
    			return;
    		}
    		try
    		{
    			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    			signatureTree.updateViewMode(XLP7SignatureTreeView.SIGNATURE_VIEW_DETAILS);
    		}
    		catch (Throwable t)
    		{
        		LPDialog.showMessageDialog(
        				XLP7SignatureTreeFrame.this,
        				bundle.getString("message.details.view.signature.error"),
        				JOptionPane.ERROR_MESSAGE,
        				t);
    		}
    		finally
    		{
    			setCursor(Cursor.getDefaultCursor());
    		}
    	}
    }
    
    private final class ExportSignaturesAction extends AbstractAction
    {
    	public ExportSignaturesAction()
    	{
    		try
    		{
    			putValue(Action.NAME, 
    					bundle.getString("menu.signatures.export"));
    		}
    		catch (Exception e) {}
    	}
		
    	public final void actionPerformed(ActionEvent e)
    	{
    		// Unlike the two display actions, export does not check isEmpty first and always calls
    		// the view.
    		try
    		{
    			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    			// The name is fixed, so every export writes to document.htm in the application's
    			// working directory.
    			File destinationFile = new File(
    					application.getWorkingDirectory(),
    					"document.htm");
    			signatureTree.exportSignatures(
    					destinationFile,
    					lp7DocumentName);
    		}
    		catch (Throwable t)
    		{
        		LPDialog.showMessageDialog(
        				XLP7SignatureTreeFrame.this,
    					bundle.getString("message.export.signatures.error"),
    					JOptionPane.ERROR_MESSAGE,
    					t);
    		}
    		finally
    		{
    			setCursor(Cursor.getDefaultCursor());
    		}
    	}
    }
}
