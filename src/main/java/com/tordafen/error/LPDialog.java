package com.tordafen.error;

import com.tordafen.util.LPResourceBundle;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class LPDialog implements ActionListener, PropertyChangeListener {
	private static ResourceBundle bundle = LPResourceBundle.getLPBundle("com.tordafen.error.Internationalization");
	
	private JDialog dialog;
	
	private JOptionPane optionPane;
	
	private String btnOk = bundle.getString("ok.button.text"); 
	
	private String btnDetail = bundle.getString("details.button.text");
	
	private Throwable throwable;
	
	/**
	 * Climbs the parent chain to the first Frame or Dialog. A null component, or a chain that ends
	 * without one, falls back to the shared root frame of JOptionPane.
	 */
	static Window getWindowForComponent(Component parentComponent) 
			throws HeadlessException {
		if (parentComponent == null)
			return JOptionPane.getRootFrame();
		else if ((parentComponent instanceof Frame) || (parentComponent instanceof Dialog))
			return (Window)parentComponent;
		return getWindowForComponent(parentComponent.getParent());
	}
	
	public LPDialog(Component parent, String message, int messageType, Throwable throwable) {
		// Titre par défaut.
		this(parent, message, bundle.getString("dialog.default.title"), messageType, throwable);
	}
	
	public static void showMessageDialog(Component parent, String message, String title, 
			int messageType, Throwable throwable) {
		new LPDialog(parent, message, title, messageType, throwable);
	}
	
	public static void showMessageDialog(Component parent, String message, int messageType, 
			Throwable throwable) {
		new LPDialog(parent, message, messageType, throwable);
	}
	
	public LPDialog(Component parentComponent, String message, String title, int messageType, 
			Throwable throwable) {
		
		Window window = getWindowForComponent(parentComponent);
		
		// The cast to Dialog holds because getWindowForComponent only returns a Frame, a Dialog or
		// the root frame.
		if (window instanceof Frame)
		    dialog = new JDialog((Frame)window, title, true);
		else
		    dialog = new JDialog((Dialog)window, title, true);
		this.throwable = throwable;
		
		// Création de l'option pane.
		Object [] array = {message};
		
		// The Ok label comes first and is the initial value. A chosen option arrives in
		// propertyChange as one of these strings.
		Object [] options = {btnOk, btnDetail}; 

		optionPane = new JOptionPane(
				array,
				messageType,
				JOptionPane.YES_NO_OPTION,
				null, 
				options,
				options[0]);
		
		dialog.setContentPane(optionPane);
		
		// Closing goes through the option pane's value, so the title-bar close follows the same
		// path as the buttons.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				/*
				 * Instead of directly closing the window, we're going to change
				 * the JOptionPane's value property.
				 */
			    optionPane.setValue(new Integer(JOptionPane.CLOSED_OPTION));
			}
		});
		
		// This must be registered before setVisible. The dialog is modal, so setVisible(true)
		// blocks this constructor until the dialog is hidden.
		optionPane.addPropertyChangeListener(this);
		dialog.pack();
		dialog.setResizable(false);
		dialog.setLocationRelativeTo(parentComponent);
		dialog.setVisible(true);
	}
	
	// Réaction sur le click du bouton Ok.
	public void actionPerformed(ActionEvent e) {
		optionPane.setValue(btnOk);
	}

	// Réaction sur les boutons.
	public void propertyChange(PropertyChangeEvent e) {
		String prop = e.getPropertyName();
		
		if (dialog.isVisible() && (e.getSource() == optionPane) && (
				JOptionPane.VALUE_PROPERTY.equals(prop) ||
				JOptionPane.INPUT_VALUE_PROPERTY.equals(prop))) {

			Object value = optionPane.getValue();
			
			// Resetting the value below fires this listener again with UNINITIALIZED_VALUE.
			if (value == JOptionPane.UNINITIALIZED_VALUE) {
			    // Ignore reset.
			    return;
			}
			
			// Reset the JOptionPane's value.
			// If you don't do this, then if the user
			// presses the same button next time, no
			// property change event will be fired.
			optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
			
			// Details leaves this dialog open. Ok, CLOSED_OPTION or any other value closes it.
			if (btnDetail.equals(value)) {
			    showThrowableDetail();
			} else {
				clearAndHide();
			}
		}
	}
	
	/**
	 * Affiche la boîte de dialogue détaillée (qui affiche la pile d'exception).
	 */
	private void showThrowableDetail() {
		// A null throwable gives an empty detail text.
		LPDialogDetail dialogDetail = new LPDialogDetail(dialog, true, throwable);
		
		// On centre la boîte de dialogue sur la fenêtre parent.
		dialogDetail.setLocationRelativeTo(dialog);
		dialogDetail.setVisible(true);
	}
	
	/** Fonction qui ferme la boîte de dialogue. */
	private void clearAndHide() {
		// Hiding ends the modal block in the constructor.
		dialog.setVisible(false);
		dialog.dispose();
	}
	
	public static void main(String [] args) {
		new LPDialog (null, "test", "Titre", JOptionPane.QUESTION_MESSAGE, null);
	}
}
