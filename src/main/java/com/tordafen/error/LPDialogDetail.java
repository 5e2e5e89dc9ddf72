package com.tordafen.error;

import com.tordafen.util.LPResourceBundle;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class LPDialogDetail extends JDialog {
	private static ResourceBundle bundle = LPResourceBundle.getLPBundle("com.tordafen.error.Internationalization");
	
	private JPanel buttonPanel;
	
	private JButton btnCopy;
	
	private JButton btnOk;
	
	private JPanel throwablePanel;

	private JScrollPane throwableScrollPane;
	
	private JTextArea throwableTextArea;
	
	private Throwable throwable;
	
	/**
	 * Constructeur de la boîte de dialogue. Permet d'afficher la pile d'exceptions.
	 * @param parent le composant parent.
	 * @param bModal si la boîte de dialogue est modale.
	 * @param throwable la pile d'exceptions.
	 */
	public LPDialogDetail(JDialog parent, boolean bModal, Throwable throwable) {
		// The dialog is owned by the error dialog so it stays above it. When modal, the Details
		// click does not return until this dialog is closed.
		super(parent, bModal);
		
		this.throwable = throwable;
		
		initComponents();
	}
	
	/**
	 * Initialise les composants de la fenêtre et les agence.
	 */
	private void initComponents() {
		// Initilisation du panneau contenant les boutons.
		buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		
		// Initialisation du bouton Ok.
		btnOk = new JButton(bundle.getString("ok.button.text"));
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				okPressed();
			}
		});
		buttonPanel.add(btnOk);
		
		// Initialisation du bouton copier.
		btnCopy = new JButton(bundle.getString("copy.button.text"));
		// The mnemonic is the first character of the bundle entry, so that entry must not be
		// empty.
		btnCopy.setMnemonic(bundle.getString("copy.button.mnemonic").charAt(0));
		btnCopy.setToolTipText(bundle.getString("copy.button.tooltip"));
		btnCopy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				copyPressed();
			}
		});
		buttonPanel.add(btnCopy);
		
		// Initialisation du panneau de la pile d'exception.
		throwablePanel = new JPanel(new BorderLayout());
		throwablePanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		
		// Création du champ de texte contenant la stacktrace.
		throwableTextArea = new JTextArea();
		throwableTextArea.setEditable(false);
		// The text is built once here. copyPressed rebuilds it from the same throwable.
		throwableTextArea.setText(getStackTrace());
		throwableTextArea.setMargin(new Insets(2, 2, 2, 2));
		
		// Scroll pane ajouté au panel de la pile d'exception.
		throwableScrollPane = new JScrollPane(
				throwableTextArea, 
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// This fixes the packed size at 500 by 250, so long traces scroll rather than enlarging
		// the dialog.
		throwableScrollPane.setPreferredSize(new Dimension(500, 250));
	    throwablePanel.add(throwableScrollPane, BorderLayout.CENTER);
		
		// Agencement des différents panels à la fenêtre.
	    getContentPane().add(throwablePanel, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
	    
	    // Positionnement du titre de la boîte de dialogue.
	    setTitle(bundle.getString("dialog.detail.title"));
	    
	    setResizable(true);
	    addWindowListener(new WindowAdapter() {
	    	public void windowClosing(WindowEvent evt) {
	    		closeDialog();
	     	}
	    });
	    
	    // Enter triggers Ok.
	    getRootPane().setDefaultButton(btnOk);
	    pack();
	    
	    // Focus is requested in a later event, once the dialog is showing, not while it is still
	    // being built.
	    SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				btnOk.requestFocus();
			}
		});
	}
	
	/**
	 * Fonction qui permet de copier la pile d'exception dans le presse-papier système.
	 */
	private void copyPressed() {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		StringSelection copy = new StringSelection(getStackTrace());
		// The selection is also its own clipboard owner.
		clipboard.setContents(copy, copy);
	}
	
	/** Fonction qui ferme la boîte de dialogue. */
	private void okPressed() {
		closeDialog();
	}
	
	/** Fonction qui ferme la boîte de dialogue. */
	private void closeDialog() {
		setVisible(false);
		dispose();
	}
	
	/**
	 * @return un string contenant la pile d'exception.
	 */
	private String getStackTrace() {
		StackTraceElement[] stackTrace;
		StringBuffer strBuff = new StringBuffer();
		// The walk uses a local copy, so following the cause chain leaves the field untouched.
		Throwable throwable = this.throwable;
		
		while (throwable != null) {
			strBuff.append(throwable);
			strBuff.append('\n');
			
			stackTrace = throwable.getStackTrace();
			for (int index = 0; index < stackTrace.length; index++) {
				strBuff.append('\t');
				strBuff.append(stackTrace[index]);
				strBuff.append('\n');
			}
			
			throwable = throwable.getCause();
			if (throwable != null) {
				strBuff.append('\n');
			}
		}
		
	    return strBuff.toString();
	}
}
