/*
 * Shows the signatures of a received LP7 document as a Swing tree and keeps each node's icon,
 * rendering and validity diagnostic up to date. setDocument builds the node tree with
 * LP7TreeTransformation, wraps it in a DefaultTreeModel and runs a first verification pass, so
 * root and model must both be set before any refresh runs. Each public update method creates a
 * fresh LP7RefreshTreeView. That walker handles the root itself, then visits its descendants depth
 * first through the walker's frame stack, firing nodeChanged on the shared model for each node it
 * alters. Export writes the tree under root to a file and opens that file in a browser.
 */
package com.tordafen.lp7creator.application.ui.original;

import com.tordafen.lp7.LP7Document;
import com.tordafen.lp7.LP7Signature;
import com.tordafen.lp7creator.application.ui.original.model.LP7Application;
import com.tordafen.lp7creator.application.ui.original.model.LP7PropertyDecorator;
import com.tordafen.lp7creator.application.ui.original.model.LP7SignatureDecorator;
import com.tordafen.lp7creator.application.ui.original.model.LP7TreeTransformation;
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

/**
 * Arbre de visualisation d'un er reçu.
 *  
 */
public class LP7OriginalTreeView 
	extends OriginalTreeView
{
	/** Racine de l'arbre du er. */
	protected MutableTreeNode root;
	
	/** Modèle de l'arbre de visualisation du er. */
	protected DefaultTreeModel model;
	
	/** Document LP7 associé à l'arbre. */
	protected LP7Document lp7Document;
	
	/**
	 * Constructeur par défaut de la visualisation du er.
	 */
	public LP7OriginalTreeView() {
		// A view built this way starts in the short signature view mode.
		super(SIGNATURE_VIEW_SHORT);
	}
	
	/**
	 * Fonction qui affiche les signatures du er dont la racine
	 * est root suivant un mode de visualisation donné.
	 * 
	 * @param viewMode mode de visualisation des signatures.
	 */
	public LP7OriginalTreeView(int viewMode) {
		super(viewMode);
	}

	/**
	 *  Est appelé lorsqu'un document doit être affiché. Les différentes signatures
	 *  sont stockées sous forme d'arbre. L'arbre est construit grâce à une visite
	 *  des signtaures du document.
	 *   
	 * @param doc Document LP7 contenant les signatures.
	 * 
	 * @see com.tordafen.lp7.LP7Document
	 */
	public void setDocument(LP7Application application, LP7Document doc) {
		this.application = application;
		lp7Document = doc;

		LP7TreeTransformation tree = new LP7TreeTransformation(application);

		root = tree.visit(doc);
		
		model = new DefaultTreeModel(root);
		
		setModel(model);
		
		// This call runs last because its nodeChanged events must go to the model just installed
		// and not to an earlier one.
		updateSignatureVerificationDate();
	}	
	
	/**
	 * Retourne le er associé à la visualisation de l'arbre.
	 * @return le er associé à la visualisation de l'arbre.
	 */
	public LP7Document getLP7Document() {
		return lp7Document;
	}
	
	public boolean isEmpty() {
		// Stays true until setDocument has been given a non-null document.
		return null == lp7Document;
	}
	
	// Parcours de l'arbre pour rafraîchir ses noeuds.
	protected class LP7RefreshTreeView 
		extends LP7TreeWalker 
	{
		/**
		 * Tries the stores in list order. It returns the first loaded key decorator whose leading
		 * path certificate equals the signer's certificate. A store whose key fails to load is
		 * skipped and the search goes on. Any other failure prints its trace and yields null,
		 * which is also the result when nothing matches.
		 */
		private LP7PropertyDecorator getDecorator(List keyStores, String alias, Certificate certificate) {
			try {
				Iterator iterator = keyStores.iterator();
				LP7Store keystore = null;
				while(iterator.hasNext()) {
					keystore = (LP7Store)iterator.next();
					if(keystore.doesKeyExist(alias)) {
						try {
							LP7CertificateDecorator certDecorator = application.getKeyStoreManager().loadKeyDecorator(keystore.getKey(alias));
							if(certificate.equals(certDecorator.getCertificatePath()[0])) {
								return certDecorator;
							}
						} catch(Exception exception) { }
					}
				}
				return null;
			} catch(Throwable throwable) {
				throwable.printStackTrace();
				return null;
			}
		}
		
		private String getSignerCertificateAlias(MessageDigest messageDigest, LP7Signature signature)
			throws CertificateEncodingException
		{
			// The alias is the hex form of the SHA-1 digest of the certificate's DER encoding, so
			// a signer is matched to a store entry by this fingerprint.
			byte [] encoded = messageDigest.digest(signature.getCertificate().getEncoded());
			return Hex.toHex(encoded);
		}
		
		public void updateDecorators() {
			if(root == null) { return; }
			
			LP7KeyStoreManager manager = application.getKeyStoreManager();
			
			// Personal stores come first and trust stores are appended after them, so when both
			// hold the alias the personal store is tried first.
			List keyStores = manager.getPersonalStores(manager.getStoreDefaultDirectory());
			keyStores.addAll(manager.getTrustStores(manager.getStoreDefaultDirectory()));
			
			MessageDigest messageDigest = null;
			try {
				messageDigest = MessageDigest.getInstance("SHA1", application.getJCEProvider().getName());
			} catch(Exception exception) { }
			
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)root;
			
			LP7PropertyDecorator propertyDecorator = (LP7PropertyDecorator)node.getUserObject();
			
			String alias = null;
			// The root is always cast to AppellationDecorator, so it must hold one. Unlike its
			// descendants, the root gets its icon set and announced even when the icon is
			// unchanged.
			AppellationDecorator appellationDecorator = (AppellationDecorator)propertyDecorator;
			LP7PropertyDecorator decorator = null;
			Icon icon = null;
			try {
				alias = getSignerCertificateAlias(messageDigest, appellationDecorator.getLP7Signature());
				decorator = getDecorator(keyStores, alias, appellationDecorator.getLP7Signature().getCertificate());
					
				icon = ((null == decorator) ? null : decorator.getIcon());
				propertyDecorator.setIcon(icon);
				model.nodeChanged(node);
			}
			catch(CertificateEncodingException certificateEncodingException) { }
			
			// push adds a frame over a node's children. Peeking the top frame, popping it when it
			// is exhausted and otherwise pushing the next child gives a depth-first pre-order
			// visit of every descendant. Frames only yield children, which is why the root is
			// handled before the loop.
			push(node, null);
			while(!stack.isEmpty()) {
				Frame frame = (LP7TreeWalker.Frame)stack.peek();
				
				if(!frame.hasNextChild()) {
					stack.pop();
				} else {
					node = (DefaultMutableTreeNode)frame.nextChild();
					propertyDecorator = (LP7PropertyDecorator)node.getUserObject();
					
					try {
						// Resetting decorator here means any node that is neither an original nor
						// a counter signature ends up with a null icon.
						decorator = null;
						if(propertyDecorator instanceof OriginalSignatureDecorator) {
							OriginalSignatureDecorator originalSignatureDecorator = (OriginalSignatureDecorator)propertyDecorator;
							
							alias = getSignerCertificateAlias(messageDigest, originalSignatureDecorator.getLP7Signature());
							decorator = getDecorator(keyStores, alias, originalSignatureDecorator.getLP7Signature().getCertificate());
						} else if(propertyDecorator instanceof CounterSignatureDecorator) {
							CounterSignatureDecorator counterSignatureDecorator = (CounterSignatureDecorator)propertyDecorator;
							
							alias = getSignerCertificateAlias(messageDigest, counterSignatureDecorator.getLP7Signature());
							decorator = getDecorator(keyStores, alias, counterSignatureDecorator.getLP7Signature().getCertificate());
						}
						icon = ((null == decorator) ? null : decorator.getIcon());
						// Icons are compared by reference, and an event is fired only when the
						// icon really differs, so unchanged nodes are not repainted.
						if(propertyDecorator.getIcon() != icon) {
							propertyDecorator.setIcon(icon);
							model.nodeChanged(node);
						}
					} catch(CertificateEncodingException certificateEncodingException) { }
					
					push(node, null);
				}
			}
		}
		
		public void updateViewMode(int viewMode) {
			if(root == null) { return; }
			
			// New renderer forms built for the mode replace the old ones. The nodes themselves do
			// not change, so nodeChanged is fired on every node, root included, to make the tree
			// paint them again.
			appellationSignatureForm = new AppellationSignature(viewMode);
			originalSignatureForm = new OriginalSignature(viewMode);
			counterSignatureForm = new CounterSignature(viewMode);
			
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)root;
			model.nodeChanged(node);
			
			push(node, null);
			while(!stack.isEmpty()) {
				Frame frame = (LP7TreeWalker.Frame)stack.peek();
				
				if(!frame.hasNextChild()) {
					stack.pop();
				} else {
					node = (DefaultMutableTreeNode)frame.nextChild();
					model.nodeChanged(node);
					
					push(node, null);
				}
			}
		}
		
		public void updateSignatureVerificationDate() {
			if(root == null) { return; }
			
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)root;
			
			LP7PropertyDecorator propertyDecorator = (LP7PropertyDecorator)node.getUserObject();
			// Unlike updateDecorators, this pass casts every node, root included, to
			// LP7SignatureDecorator, so the tree must hold only signature decorators.
			LP7SignatureDecorator signatureDecorator = (LP7SignatureDecorator)propertyDecorator;
			LP7Signature signature = signatureDecorator.getLP7Signature();
			
			// Each signature is checked against the application's CRL manager, and the resulting
			// colour and message are stored on its decorator for display.
			OriginalDiagnosticResult result = OriginalDiagnosticUtil.verifySignatureValidy(signature, application.getCRLManager());
			signatureDecorator.setDiagnosticColor(result.getColor());
			signatureDecorator.setDiagnosticMessage(result.getMessage());
			model.nodeChanged(node);
			
			push(node, null);
			while(!stack.isEmpty()) {
				Frame frame = (LP7TreeWalker.Frame)stack.peek();
				
				if(!frame.hasNextChild()) {
					stack.pop();
				} else {
					node = (DefaultMutableTreeNode)frame.nextChild();
					propertyDecorator = (LP7PropertyDecorator)node.getUserObject();
					signatureDecorator = (LP7SignatureDecorator)propertyDecorator;
					signature = signatureDecorator.getLP7Signature();
					
					result = OriginalDiagnosticUtil.verifySignatureValidy(signature, application.getCRLManager());
					signatureDecorator.setDiagnosticColor(result.getColor());
					signatureDecorator.setDiagnosticMessage(result.getMessage());
					model.nodeChanged(node);
					
					push(node, null);
				}
			}
		}
	}
	
	public void updateDecorators() {
		// Each call builds a new walker, so no traversal stack is carried over from one refresh to
		// the next.
		LP7RefreshTreeView refreshTreeView = new LP7RefreshTreeView();
		refreshTreeView.updateDecorators();
	}
	
	public void updateViewMode(int viewMode) {
		LP7RefreshTreeView refreshTreeView = new LP7RefreshTreeView();
		refreshTreeView.updateViewMode(viewMode);
	}
	
	public void updateSignatureVerificationDate() {
		LP7RefreshTreeView refreshTreeView = new LP7RefreshTreeView();
		refreshTreeView.updateSignatureVerificationDate();
	}
	
	public void exportSignatures(File file, String documentName)
			throws IOException, FileNotFoundException
	{
		// The browser is launched only after save returns; if saving throws, nothing is opened.
		ExportSignatures.save(file, root, documentName);
		
		// The path is converted to a file URI string so the saved file can be opened as a URL.
		String url = file.toPath().toUri().toString();
		BrowserLauncher.openURL(url);
	}
}
