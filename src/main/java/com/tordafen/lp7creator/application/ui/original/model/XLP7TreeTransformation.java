/*
 * Turns an xlp7 document's signature tree into a Swing tree of DefaultMutableTreeNode objects
 * carrying appellation, original or counter signature decorators. In this model the signatures
 * carry their own children. The stack of current context therefore holds LP7Signature objects
 * directly, not wrapper tree nodes. A visit entry point clears both stacks and starts a
 * depth-first walk in which each case method pushes its Swing node and recurses into children.
 * Parents pop and attach each child's node, leaving only the root to return. Icons come from a
 * keystore lookup keyed by a SHA-1 alias of the signer certificate.
 */
package com.tordafen.lp7creator.application.ui.original.model;

import com.tordafen.lp7creator.application.ui.original.model.cluster.AppellationDecorator;
import com.tordafen.lp7creator.application.ui.original.model.cluster.CounterSignatureDecorator;
import com.tordafen.lp7creator.application.ui.original.model.cluster.OriginalSignatureDecorator;
import com.tordafen.lp7creator.keystore.LP7KeyStoreManager;
import com.tordafen.lp7creator.keystore.decorator.LP7CertificateDecorator;
import com.tordafen.lp7creator.keystore.store.LP7Store;
import com.tordafen.lp7creator.utility.encode.Hex;
import com.tordafen.xlp7.LP7Document;
import com.tordafen.xlp7.content.EnvelopedSignedContent;
import com.tordafen.xlp7.content.SignedContent;
import com.tordafen.xlp7.signature.LP7AppellationSignature;
import com.tordafen.xlp7.signature.LP7CounterSignature;
import com.tordafen.xlp7.signature.LP7OriginalSignature;
import com.tordafen.xlp7.signature.LP7Signature;
import com.tordafen.xlp7.signature.LP7Visitor;

import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public class XLP7TreeTransformation implements LP7Visitor {
  /**
   * Holds the xlp7 signature being visited; case methods peek it for its signer certificate and
   * its child signatures.
   */
  private final Stack              signatureStack;
  /**
   * Holds built Swing nodes; each case method pushes its own node, attaches its children, and
   * leaves it on top for the caller.
   */
  private final Stack              treeNodeStack;
  private MessageDigest            messageDigest;
  private final LP7KeyStoreManager manager;
  private final List               keyStores;
  /**
   * Decoded bytes of the first enveloped signed content, used only for its length on the
   * appellation node.
   */
  private byte []                  content;

  public XLP7TreeTransformation(LP7Application application) {
    // KeyStore Context
    manager = application.getKeyStoreManager();
    keyStores = manager.getPersonalStores(manager.getStoreDefaultDirectory());
    // Trust stores are appended to the list returned for personal stores, so getDecorator searches
    // personal stores first.
    keyStores.addAll(manager.getTrustStores(manager.getStoreDefaultDirectory()));
    // Transform Stack 
    signatureStack = new Stack();
    treeNodeStack = new Stack();
    try {
      // SHA-1 from the application's JCE provider, used by getAlias; left null if the algorithm or
      // provider cannot be obtained.
      messageDigest = MessageDigest.getInstance("SHA1", application.getJCEProvider().getName());
    } catch (Exception exception) {
      messageDigest = null;
    }
  }

  /**
   * Decorate key with searchKey and matching certificate
   */
  private LP7PropertyDecorator getDecorator(String searchKey, Certificate certificate) {
    // Scans stores in list order and returns the first decorator stored under searchKey whose
    // first certificate in its path equals the signer certificate. Stores that throw or hold
    // another certificate are skipped, and null means no match.
    try {
      Iterator walk = keyStores.iterator();
      LP7Store current = null;
      while (walk.hasNext()) {
        current = (LP7Store) walk.next();
        try {
          if (current.doesKeyExist(searchKey)) {
            LP7CertificateDecorator decorator = manager.loadKeyDecorator(current.getKey(searchKey));
            if (certificate.equals(decorator.getCertificatePath()[0])) {
              return decorator;
            }
          }
        } catch (Exception exception) {
          // Ignored: Scan thru KeyStores without raising an exception.
        }
      }
    } catch (Throwable throwable) {
      throwable.printStackTrace();
    }
    return null;
  }

  /**
   * Create HexString Alias for certificate search.
   */
  private String getAlias(LP7Signature signature) throws java.security.cert.CertificateEncodingException {
    // The alias is the 20-byte SHA-1 digest of the signer certificate's encoded form, hex-encoded,
    // so one certificate maps to the same key name in every store.
    byte [] bytes = messageDigest.digest(signature.getSignerCertificate().getEncoded());
    String alias = Hex.toHex(bytes);
    return alias;
  }

  public MutableTreeNode visit(LP7Document lp7Document) {
    if (null == lp7Document) {
      return null;
    }
    // Clearing both stacks keeps entries from an earlier walk from acting as a parent.
    signatureStack.clear();
    treeNodeStack.clear();
    caseLP7Document(lp7Document);
    // After the walk only the root node remains on the stack.
    return (MutableTreeNode) treeNodeStack.pop();
  }

  public MutableTreeNode visit(LP7Signature lp7Signature) {
    if (null == lp7Signature) {
      return null;
    }
    signatureStack.clear();
    treeNodeStack.clear();
    // The signature is its own context: it is pushed so the case method can peek it, then its
    // visit dispatches back here. The entry is left for the next visit to clear.
    signatureStack.push(lp7Signature);
    lp7Signature.visit(this);
    return (MutableTreeNode) treeNodeStack.pop();
  }

  private void caseLP7Document(LP7Document lp7Document) {
    // Reset first so a document without enveloped content does not report the previous document's
    // length.
    content = null;
    SignedContent [] array = lp7Document.getSignedContent();
    // Only the first signed content entry is read, and only when it is enveloped; otherwise
    // content stays null and the length shown is 0.
    if (null != array && array.length > 0 && array[0] instanceof EnvelopedSignedContent) {
      EnvelopedSignedContent envelope = (EnvelopedSignedContent) array[0];  // 1st Signed Content
      // Enveloped content is Base64 text; decoding yields the raw bytes, so 8 Base64 characters
      // without padding give a length of 6.
      content = org.bouncycastle.util.encoders.Base64.decode(envelope.getContent());
    }
    // The appellation signature is the root of the signature tree.
    LP7Signature lp7Signature = lp7Document.getAppellationSignature();
    signatureStack.push(lp7Signature);
    lp7Signature.visit(this);
    signatureStack.pop();
  }

  public void caseLP7AppellationSignature(LP7AppellationSignature lp7AppellationSignature) {
    try {
      String alias = getAlias(lp7AppellationSignature);
      LP7Signature lp7Signature = (LP7Signature) signatureStack.peek();
      // The certificate comes from the peeked signature, which in a normal walk is the signature
      // being visited.
      LP7PropertyDecorator decorator = getDecorator(alias, lp7Signature.getSignerCertificate());
      Icon icon = (null == decorator) ? null : decorator.getIcon();
      // The Swing node is created before the decorator so the decorator can hold its own node; it
      // then becomes the node's user object.
      DefaultMutableTreeNode defaultMutableTreeNode = new DefaultMutableTreeNode();
      AppellationDecorator appellationDecorator = new AppellationDecorator(alias, decorator, icon, lp7AppellationSignature, (null == content) ? 0 : content.length, defaultMutableTreeNode, lp7Signature);
      defaultMutableTreeNode.setUserObject(appellationDecorator);
      treeNodeStack.push(defaultMutableTreeNode);
      int index = 0;
      int childCount = lp7Signature.getSignatureChildCount();
      // Child signatures are walked in index order, so the Swing children keep the signature
      // order. For A with children B and C, B is pushed, popped and added to A, then C, leaving A
      // on top for the caller.
      while (index < childCount) {
        LP7Signature peer = (LP7Signature) lp7Signature.getSignatureChildAt(index);
        signatureStack.push(peer);
        peer.visit(this);
        signatureStack.pop();
        defaultMutableTreeNode.add((MutableTreeNode) treeNodeStack.pop());
        index += 1;
      }
    } catch (java.security.cert.CertificateEncodingException certificateEncodingException) {
      // On an encoding failure the exception is only printed and no node is pushed for this
      // signature.
      certificateEncodingException.printStackTrace();
    }
  }

  public void caseLP7OriginalSignature(LP7OriginalSignature lp7OriginalSignature) {
    try {
      String alias = getAlias(lp7OriginalSignature);
      LP7Signature lp7Signature = (LP7Signature) signatureStack.peek();
      LP7PropertyDecorator decorator = getDecorator(alias, lp7Signature.getSignerCertificate());
      Icon icon = (null == decorator) ? null : decorator.getIcon();
      DefaultMutableTreeNode defaultMutableTreeNode = new DefaultMutableTreeNode();
      // Built like the appellation node but without a content length.
      OriginalSignatureDecorator originalSignatureDecorator = new OriginalSignatureDecorator(alias, decorator, icon, lp7OriginalSignature, defaultMutableTreeNode, lp7Signature);
      defaultMutableTreeNode.setUserObject(originalSignatureDecorator);
      treeNodeStack.push(defaultMutableTreeNode);
      int index = 0;
      int childCount = lp7Signature.getSignatureChildCount();
      while (index < childCount) {
        LP7Signature peer = (LP7Signature) lp7Signature.getSignatureChildAt(index);
        signatureStack.push(peer);
        // The child is pushed before its visit so its case method peeks it, and popped afterwards
        // so this signature is on top again.
        peer.visit(this);
        signatureStack.pop();
        defaultMutableTreeNode.add((MutableTreeNode) treeNodeStack.pop());
        index += 1;
      }
    } catch (java.security.cert.CertificateEncodingException certificateEncodingException) {
      certificateEncodingException.printStackTrace();
    }
  }

  public void caseLP7CounterSignature(LP7CounterSignature lp7CounterSignature) {
    try {
      String alias = getAlias(lp7CounterSignature);
      LP7Signature lp7Signature = (LP7Signature) signatureStack.peek();
      LP7PropertyDecorator decorator = getDecorator(alias, lp7Signature.getSignerCertificate());
      Icon icon = (null == decorator) ? null : decorator.getIcon();
      DefaultMutableTreeNode defaultMutableTreeNode = new DefaultMutableTreeNode();
      // Counter signatures are built the same way, and any children they have nest recursively.
      CounterSignatureDecorator counterSignatureDecorator = new CounterSignatureDecorator(alias, decorator, icon, lp7CounterSignature, defaultMutableTreeNode, lp7Signature);
      defaultMutableTreeNode.setUserObject(counterSignatureDecorator);
      treeNodeStack.push(defaultMutableTreeNode);
      int index = 0;
      int childCount = lp7Signature.getSignatureChildCount();
      while (index < childCount) {
        LP7Signature peer = (LP7Signature) lp7Signature.getSignatureChildAt(index);
        signatureStack.push(peer);
        peer.visit(this);
        signatureStack.pop();
        defaultMutableTreeNode.add((MutableTreeNode) treeNodeStack.pop());
        index += 1;
      }
    } catch (java.security.cert.CertificateEncodingException certificateEncodingException) {
      certificateEncodingException.printStackTrace();
    }
  }
}
