/*
 * Builds a map of display properties for one appellation signature, attached to a tree node, from
 * either of two signature libraries. Each constructor stores the tree node and the peer for its
 * own library, sets a default diagnostic color and an icon, and copies properties from an optional
 * decorator. If a signature is given, it then reads the signer, original number, signing time,
 * location, timestamp, witness and file details into "appellation.*" keys. The getters read those
 * keys back, so getter results depend on which constructor built the object and which optional
 * parts the signature carried.
 */
package com.tordafen.lp7creator.application.ui.original.model.cluster;

import com.tordafen.lp7.LP7AppellationSignature;
import com.tordafen.lp7.LP7Signature;
import com.tordafen.lp7.LP7SignatureTreeNode;
import com.tordafen.lp7.LP7TimeStampToken;
import com.tordafen.lp7.LP7TransactionToken;
import com.tordafen.lp7.cluster.LP7ContentFileInformation;
import com.tordafen.lp7.cluster.LP7SignerLocation;
import com.tordafen.lp7creator.application.ui.original.model.LP7AppellationDecorator;
import com.tordafen.lp7creator.application.ui.original.model.LP7PropertyDecorator;
import com.tordafen.xlp7.LP7SignatureProductionPlace;
import com.tordafen.xlp7.content.SignedContent;
import com.tordafen.xlp7.exceptions.LP7Exception;
import com.tordafen.xlp7.signature.LP7SignatureNode;

import java.util.Collection;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.MutableTreeNode;

import org.bouncycastle.util.encoders.Hex;

/**
 * Decorator to be associated to a tree model cluster.
 */
public final class AppellationDecorator extends PropertyDecorator implements LP7AppellationDecorator {
	/**
	 * Defaults icon.
	 */
	public static ImageIcon DEFAULT_ICON = new ImageIcon(AppellationDecorator.class.getResource("/resources/images/exclamation.png"));
	
	/**
	 * The MutableTreeNode representation.
	 */
	private MutableTreeNode node;
	
	/**
	 * The LP7 signature tree node peer.
	 */
	private LP7SignatureTreeNode lp7Peer;
	
	/**
	 * The XLP7 signature node peer.
	 */
	private LP7SignatureNode xlp7Peer;
	
	/**
	 * Constructor.
	 * @param guid The 'guid' key.
	 * @param signatureDecorator The decorator whose properties are copied.
	 * @param icon The icon.
	 * @param signature The LP7AppellationSignature to be rendered.
	 * @param signedFileSize The signed file size.
	 * @param node The MutableTreeNode representation.
	 * @param peer The LP7 signature tree node peer.
	 */
	public AppellationDecorator(String guid, LP7PropertyDecorator signatureDecorator, Icon icon, LP7AppellationSignature signature, long signedFileSize, MutableTreeNode node, LP7SignatureTreeNode peer) {
		// The guid is passed to the superclass; every property below is stored through the
		// inherited setProperty.
		super(guid);
		this.node = node;
		// Only the LP7 peer is set here, so getXLP7Peer returns null for objects built by this
		// constructor.
		this.lp7Peer = peer;
		this.setDiagnosticColor("ffc800");
		// A null icon falls back to DEFAULT_ICON, the same rule that setIcon applies.
		this.setProperty("appellation.icon", null == icon ? DEFAULT_ICON : icon);
		// The copy runs after the icon and color are stored and before any signature-specific key
		// is written.
		if (null != signatureDecorator)
			this.setProperties(signatureDecorator.getProperties());
		// Without a signature, the decorator keeps only the icon, the color and whatever was
		// copied.
		if (null == signature) return;
		
		String subject = X509NameHelper.getX500AttributeValues(signature.getCertificate().getSubjectX500Principal());
		this.setProperty("appellation.original.by", subject);
		this.setProperty("appellation.signature", signature);
		String originalNumber = signature.getOriginalNumberHex();
		// The number is stored as a char array; a null hex value becomes an empty array, so this
		// key is always set when a signature is present.
		this.setProperty("appellation.original.number", null == originalNumber ? "".toCharArray() : originalNumber.toCharArray());
		Date signingTime = signature.getSigningTime();
		this.setProperty("appellation.signing.time", signingTime);
		
		LP7SignerLocation location = signature.getSignerLocation();
		if (null != location) {
			String[] addresses = location.getPostalAddress();
			// Each postal address line is followed by a space, then the locality and country are
			// joined by a space: lines {"A","B"}, locality "L" and country "C" give "A B L C".
			StringBuffer stringBuffer = new StringBuffer();
			if (addresses != null)
				for (int i = 0; i < addresses.length; i++) stringBuffer.append(addresses[i]).append(' ');
			String localityName = location.getLocalityName();
			String countryName = location.getCountryName();
			stringBuffer.append(localityName).append(' ').append(countryName);
			// The StringBuffer itself is stored, not a String built from it.
			this.setProperty("appellation.signer.location", stringBuffer);
		}
		
		// The timestamp is optional; without it, the timestamped.by and timestamped.on keys are
		// not set.
		LP7TimeStampToken timeStampToken = signature.getTimeStampToken();
		if (null != timeStampToken) {
			subject = X509NameHelper.getX500AttributeValues(timeStampToken.getCertificate().getSubjectX500Principal());
			this.setProperty("appellation.timestamped.by", subject);
			Date timeStampedOn = timeStampToken.getGenTime();
			this.setProperty("appellation.timestamped.on", timeStampedOn);
		}
		
		// The transaction token's certificate subject and signing time are stored as the witness
		// and the witness time.
		LP7TransactionToken transactionToken = signature.getTransactionToken();
		if (null != transactionToken) {
			subject = X509NameHelper.getX500AttributeValues(transactionToken.getCertificate().getSubjectX500Principal());
			this.setProperty("appellation.witnessed.by", subject);
			Date witnessedOn = transactionToken.getSigningTime();
			this.setProperty("appellation.witnessed.on", witnessedOn);
		}
		
		LP7ContentFileInformation fileInformation = signature.getContentFileInformation();
		if (null != fileInformation) {
			// A null file name starts from an empty string, so a lone extension "pdf" yields
			// ".pdf", while "report" with "pdf" yields "report.pdf".
			String fileName = "";
			if (fileInformation.getFileName() != null)
				fileName = fileInformation.getFileName();
			// An empty or null extension adds no dot, so the bare name is kept.
			if (fileInformation.getFileExtension() != null && fileInformation.getFileExtension().length() > 0)
				fileName = new StringBuffer().append(fileName).append('.').append(fileInformation.getFileExtension()).toString();
			this.setProperty("appellation.file.name", fileName);
			// The size comes from the constructor argument, not from the file information, and is
			// boxed as a Long.
			this.setProperty("appellation.file.size", new Long(signedFileSize));
			Date fileLastModified = fileInformation.getFileLastModified();
			this.setProperty("appellation.file.last.modified", fileLastModified);
		}
	}
	
	/**
	 * Constructor.
	 * @param guid The 'guid' key.
	 * @param signatureDecorator The decorator whose properties are copied.
	 * @param icon The icon.
	 * @param signature The XLP7 appellation signature to be rendered.
	 * @param signedFileSize The signed file size.
	 * @param node The MutableTreeNode representation.
	 * @param peer The XLP7 signature node peer.
	 */
	public AppellationDecorator(String guid, LP7PropertyDecorator signatureDecorator, Icon icon, com.tordafen.xlp7.signature.LP7AppellationSignature signature, long signedFileSize, MutableTreeNode node, LP7SignatureNode peer) {
		super(guid);
		this.node = node;
		// Only the XLP7 peer is set here, so getLP7Peer returns null for objects built this way.
		this.xlp7Peer = peer;
		this.setDiagnosticColor("ffc800");
		this.setProperty("appellation.icon", null == icon ? DEFAULT_ICON : icon);
		if (null != signatureDecorator)
			this.setProperties(signatureDecorator.getProperties());
		if (null == signature) return;
	
		// This constructor never sets "appellation.signature", so getLP7Signature yields that
		// key's value only if the copied properties supplied it.
		this.setProperty("appellation.xlp7.signature", signature);
		// One try block covers all extraction: an LP7Exception from any accessor stops filling at
		// that point and leaves the earlier keys set and the later ones absent.
		try {
			String subject = X509NameHelper.getX500AttributeValues(signature.getSignerCertificate().getSubjectX500Principal());
			this.setProperty("appellation.original.by", subject);
			// The raw bytes are hex-encoded with Bouncy Castle, giving "0aff" for the bytes 0x0a,
			// 0xff.
			String originalNumber = new String(Hex.encode(signature.getOriginalNumber()));
			this.setProperty("appellation.original.number", originalNumber.toCharArray());
			Date signingTime = signature.getSigningTime();
			this.setProperty("appellation.signing.time", signingTime);
			
			LP7SignatureProductionPlace signatureProductionPlace = signature.getSignatureProductionPlace();
			if (null != signatureProductionPlace) {
				// The parts are joined with spaces in the order state or province, city, country;
				// unlike the LP7 path, no postal address is included.
				StringBuffer stringBuffer = new StringBuffer();
				String stateOrProvince = signatureProductionPlace.getStateOrProvince();
				String city = signatureProductionPlace.getCity();
				String countryName = signatureProductionPlace.getCountryName();
				stringBuffer.append(stateOrProvince).append(' ').append(city).append(' ').append(countryName);
				this.setProperty("appellation.signer.location", stringBuffer);
			}
			
			Collection signatureTimeStamps = signature.getSignatureTimeStamps();
			// Only the first timestamp from the collection's iterator is used; an empty collection
			// leaves both timestamp keys unset.
			if (null != signatureTimeStamps && signatureTimeStamps.size() > 0) {
				// The raw Collection gives back Object, so the element is cast to the XLP7
				// timestamp token type.
				com.tordafen.xlp7.timestamp.LP7TimeStampToken timeStampToken = (com.tordafen.xlp7.timestamp.LP7TimeStampToken) signatureTimeStamps.iterator().next();
				subject = X509NameHelper.getX500AttributeValues(timeStampToken.getCertificate().getSubjectX500Principal());
				this.setProperty("appellation.timestamped.by", subject);
				Date timeStampedOn = timeStampToken.getGenTime();
				this.setProperty("appellation.timestamped.on", timeStampedOn);
			}
			
			com.tordafen.xlp7.transaction.LP7TransactionToken transactionToken = signature.getTransactionToken();
			if (null != transactionToken) {
				subject = X509NameHelper.getX500AttributeValues(transactionToken.getCertificate().getSubjectX500Principal());
				this.setProperty("appellation.witnessed.by", subject);
				Date witnessedOn = transactionToken.getSigningTime();
				this.setProperty("appellation.witnessed.on", witnessedOn);
			}
			
			SignedContent[] signedContents = signature.getSignedContents();
			// Only the first signed content supplies the file name, extension and last-modified
			// date.
			if (null != signedContents && signedContents.length > 0) {
				String fileName = "";
				if (signedContents[0].getFileName() != null)
					fileName = signedContents[0].getFileName();
				if (signedContents[0].getFileExtension() != null && signedContents[0].getFileExtension().length() > 0)
					fileName = new StringBuffer().append(fileName).append('.').append(signedContents[0].getFileExtension()).toString();
				this.setProperty("appellation.file.name", fileName);
				// As in the other constructor, the size is the constructor argument rather than a
				// value read from the signed content.
				this.setProperty("appellation.file.size", new Long(signedFileSize));
				Date fileLastModified = signedContents[0].getFileLastDateModified();
				this.setProperty("appellation.file.last.modified", fileLastModified);
			}
		}
		catch (LP7Exception exception) {
			// The exception is printed and swallowed, so construction still completes with partial
			// properties.
			exception.printStackTrace();
		}
		
	}
	
	/**
	 * @see com.tordafen.lp7creator.application.ui.original.model.LP7AppellationDecorator#getIcon()
	 */
	public Icon getIcon() {
		// The icon key is set by both constructors and by setIcon, each falling back to
		// DEFAULT_ICON for null.
		return (Icon) this.getProperty("appellation.icon");
	}
	
	/**
	 * @see com.tordafen.lp7creator.application.ui.original.model.LP7AppellationDecorator#setIcon(javax.swing.Icon)
	 */
	public void setIcon(Icon icon) {
		this.setProperty("appellation.icon", null == icon ? DEFAULT_ICON : icon);
	}
	
	/**
	 * @see com.tordafen.lp7creator.application.ui.original.model.LP7AppellationDecorator#getDiagnosticColor()
	 */
	public String getDiagnosticColor() {
		// Both constructors start this key at "ffc800" through setDiagnosticColor.
		return (String) this.getProperty("appellation.diagnostic.color");
	}
	
	/**
	 * @see com.tordafen.lp7creator.application.ui.original.model.LP7AppellationDecorator#setDiagnosticColor(java.lang.String)
	 */
	public void setDiagnosticColor(String color) {
		this.setProperty("appellation.diagnostic.color", color);
	}
	
	/**
	 * @see com.tordafen.lp7creator.application.ui.original.model.LP7AppellationDecorator#getDiagnosticMessage()
	 */
	public String getDiagnosticMessage() {
		// Neither constructor sets this key directly, so it holds a value only after
		// setDiagnosticMessage or a copy that supplied it.
		return (String) this.getProperty("appellation.diagnostic.message");
	}
	
	/**
	 * @see com.tordafen.lp7creator.application.ui.original.model.LP7AppellationDecorator#setDiagnosticMessage(java.lang.String)
	 */
	public void setDiagnosticMessage(String message) {
		this.setProperty("appellation.diagnostic.message", message);
	}
	
	/**
	 * @return The signed file name.
	 */
	public String getSignedContentFileName() {
		// The key is set only when the signature carried file information or at least one signed
		// content.
		return (String) this.getProperty("appellation.file.name");
	}
	
	/**
	 * @return The MutableTreeNode representation.
	 */
	public MutableTreeNode getNode() {
		return this.node;
	}
	
	/**
	 * @see com.tordafen.lp7creator.application.ui.original.model.LP7AppellationDecorator#getLP7Signature()
	 */
	public LP7Signature getLP7Signature() {
		// Only the LP7 constructor writes this key, and it stores the appellation signature there.
		return (LP7Signature) this.getProperty("appellation.signature");
	}
	
	/**
	 * @see com.tordafen.lp7creator.application.ui.original.model.LP7AppellationDecorator#getXLP7Signature()
	 */
	public com.tordafen.xlp7.signature.LP7Signature getXLP7Signature() {
		// Only the XLP7 constructor writes this key, so this returns null for objects built from
		// an LP7 signature unless copied properties supplied it.
		return (com.tordafen.xlp7.signature.LP7Signature) this.getProperty("appellation.xlp7.signature");
	}

	/**
	 * @see com.tordafen.lp7creator.application.ui.original.model.LP7AppellationDecorator#getLP7Peer()
	 */
	public LP7SignatureTreeNode getLP7Peer() {
		// The value is null when the XLP7 constructor built the object.
		return this.lp7Peer;
	}
	
	/**
	 * @see com.tordafen.lp7creator.application.ui.original.model.LP7AppellationDecorator#getXLP7Peer()
	 */
	public LP7SignatureNode getXLP7Peer() {
		// The value is null when the LP7 constructor built the object.
		return this.xlp7Peer;
	}
}
