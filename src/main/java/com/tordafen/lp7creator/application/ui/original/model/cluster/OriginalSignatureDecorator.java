package com.tordafen.lp7creator.application.ui.original.model.cluster;

import com.tordafen.lp7.LP7OriginalSignature;
import com.tordafen.lp7.LP7Signature;
import com.tordafen.lp7.LP7SignatureTreeNode;
import com.tordafen.lp7.LP7TimeStampToken;
import com.tordafen.lp7.LP7TransactionToken;
import com.tordafen.lp7.cluster.LP7SignerLocation;
import com.tordafen.lp7creator.application.ui.original.model.LP7OriginalSignatureDecorator;
import com.tordafen.lp7creator.application.ui.original.model.LP7PropertyDecorator;
import com.tordafen.xlp7.LP7SignatureProductionPlace;
import com.tordafen.xlp7.exceptions.LP7Exception;
import com.tordafen.xlp7.signature.LP7SignatureNode;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.MutableTreeNode;

/**
 * Tree decorator for one original signature. Each constructor sets only one peer, lp7Peer or
 * xlp7Peer, so the other stays null.
 */
public final class OriginalSignatureDecorator extends PropertyDecorator implements
        LP7OriginalSignatureDecorator {

    public OriginalSignatureDecorator(final String identity,
            final LP7PropertyDecorator decorator, final Icon icon,
            final LP7OriginalSignature signature, final MutableTreeNode node,
            final LP7SignatureTreeNode lp7Peer) {
        super(identity);
        this.node = node;
        this.lp7Peer = lp7Peer;

        // The icon and colour are set before the parent's properties are copied, so any same keys
        // in the parent map overwrite them. Later signature values overwrite copied keys.
        setDiagnosticColor("ffc800");
        setProperty("original.icon", (null == icon) ? OriginalSignatureDecorator.DEFAULT_ICON : icon);

        // copy the parent's decoration properties over to this one's property map
        if (null != decorator)
            setProperties(decorator.getProperties());

        // With no signature, only the icon, colour and copied parent properties remain.
        if (null == signature)
            return;

        // original's signature
        setProperty("original.signature", signature);
        // The index is stored boxed as an Integer.
        setProperty("original.signature.index", new Integer(signature.getSignatureIndex()));

        // original's signer attributes
        final String signedby = X509NameHelper.getX500AttributeValues(signature.getCertificate()
                .getSubjectX500Principal());
        setProperty("original.signature.by", signedby);

        final String specialMention = signature.getSpecialMention();
        setProperty("original.signature.special.mention", specialMention);

        // original's signing time
        final Date signingTime = signature.getSigningTime();
        setProperty("original.signature.signing.time", signingTime);

        // if there's a signer location, format it out into a StringBuffer Object and add
        // it to the node's properties
        final LP7SignerLocation signerLocation = signature.getSignerLocation();
        // The location is stored as a StringBuffer. Each postal line is followed by a space, then
        // locality, space, country. For example ["5 Via Y"], "Roma", "IT" gives "5 Via Y Roma IT".
        if (null != signerLocation) {
            final String postalAddress[] = signerLocation.getPostalAddress();
            // format the signer location information into a StringBuffer object
            final StringBuffer location = new StringBuffer();
            if (postalAddress != null) {
                for (int index = 0; index < postalAddress.length; index++)
                    location.append(postalAddress[index]).append(' ');
            }
            // StringBuffer.append writes a null locality or country as the text "null".
            location.append(signerLocation.getLocalityName()).append(' ').append(
                    signerLocation.getCountryName());
            setProperty("original.signature.signer.location", location);
        }

        // if there's a timestamp token, set the token properties
        final LP7TimeStampToken timeStampToken = signature.getTimeStampToken();
        if (null != timeStampToken) {
            // this is the entity that signed the timestamp token
            final String by = X509NameHelper.getX500AttributeValues(timeStampToken.getCertificate()
                    .getSubjectX500Principal());
            setProperty("original.signature.timestamped.by", by);

            // this is the timestamp token's signing time (i.e., timestamp token's
            // generation time)
            final Date on = timeStampToken.getGenTime();
            setProperty("original.signature.timestamped.on", on);
        }

        // if there's a witness token, set the token properties
        final LP7TransactionToken transactionToken = signature.getTransactionToken();
        if (null != transactionToken) {
            // this is the entity that signed the transaction token
            final String by = X509NameHelper.getX500AttributeValues(transactionToken.getCertificate()
                    .getSubjectX500Principal());
            setProperty("original.signature.witnessed.by", by);

            // this is the transaction token's signing time
            final Date on = transactionToken.getSigningTime();
            setProperty("original.signature.witnessed.on", on);
        }

        final X509Certificate certificate = signature.getCertificate();
        if (null != certificate) {
            final BigInteger serialNumber = certificate.getSerialNumber();
            setProperty("original.serial.number", serialNumber);
        }
    }

    /**
     * Builds from the xlp7 model. The signature goes under "original.xlp7.signature", so
     * getLP7Signature returns null for these decorators.
     */
    public OriginalSignatureDecorator(final String identity,
            final LP7PropertyDecorator decorator, final Icon icon,
            final com.tordafen.xlp7.signature.LP7OriginalSignature signature,
            final MutableTreeNode node, final LP7SignatureNode xlp7Peer) {
        super(identity);
        this.node = node;
        this.xlp7Peer = xlp7Peer;

        setDiagnosticColor("ffc800");
        setProperty("original.icon", (null == icon) ? OriginalSignatureDecorator.DEFAULT_ICON : icon);

        // copy the parent's decoration properties over to this one's property map
        if (null != decorator)
            setProperties(decorator.getProperties());

        if (null == signature)
            return;

        // original's signature
        setProperty("original.xlp7.signature", signature);
        // An LP7Exception from any getter stops the filling partway. Earlier properties stay, and
        // the exception is printed, not rethrown.
        try {
            setProperty("original.signature.index", signature.getSignatureIndex());

            // original's signer attributes
            final String signedby = X509NameHelper.getX500AttributeValues(signature
                    .getSignerCertificate().getSubjectX500Principal());
            setProperty("original.signature.by", signedby);

            final String specialMention = signature.getSpecialMention();
            setProperty("original.signature.special.mention", specialMention);

            // original's signing time
            final Date signingTime = signature.getSigningTime();
            setProperty("original.signature.signing.time", signingTime);

            // if there's a signer location, format it out into a StringBuffer Object and add
            // it to the node's properties
            final LP7SignatureProductionPlace signerLocation = signature
                    .getSignatureProductionPlace();
            if (null != signerLocation) {

                // format the signer location information into a StringBuffer object
                final StringBuffer location = new StringBuffer();
                // The order is state or province, city, country. For example "Lazio", "Roma", "IT"
                // gives "Lazio Roma IT".
                location.append(signerLocation.getStateOrProvince()).append(' ').append(
                        signerLocation.getCity()).append(' ').append(signerLocation.getCountryName());
                setProperty("original.signature.signer.location", location);
            }

            // if there's a timestamp token, set the token properties
            final Collection timeStamps = signature.getSignatureTimeStamps();
            // Only the first timestamp in iteration order is used. A null or empty collection sets
            // no timestamp keys.
            if ((null != timeStamps) && (timeStamps.size() > 0)) {

                // Elements must be xlp7 LP7TimeStampToken. A ClassCastException escapes the
                // LP7Exception handler.
                final com.tordafen.xlp7.timestamp.LP7TimeStampToken timeStampToken = (com.tordafen.xlp7.timestamp.LP7TimeStampToken) timeStamps
                        .iterator().next();

                // this is the entity that signed the timestamp token
                final String by = X509NameHelper.getX500AttributeValues(timeStampToken
                        .getCertificate().getSubjectX500Principal());
                setProperty("original.signature.timestamped.by", by);

                // this is the timestamp token's signing time (i.e., timestamp token's
                // generation time)
                final Date on = timeStampToken.getGenTime();
                setProperty("original.signature.timestamped.on", on);
            }

            // if there's a witness token, set the token properties
            final com.tordafen.xlp7.transaction.LP7TransactionToken transactionToken = signature
                    .getTransactionToken();
            if (null != transactionToken) {
                // this is the entity that signed the transaction token
                final String by = X509NameHelper.getX500AttributeValues(transactionToken
                        .getCertificate().getSubjectX500Principal());
                setProperty("original.signature.witnessed.by", by);

                // this is the transaction token's signing time
                final Date on = transactionToken.getSigningTime();
                setProperty("original.signature.witnessed.on", on);
            }

            // set the serial number of the signer's certificate
            final X509Certificate certificate = signature.getSignerCertificate();
            if (null != certificate) {
                final BigInteger serialNumber = certificate.getSerialNumber();
                setProperty("original.serial.number", serialNumber);
            }

        } catch (final LP7Exception exception) {
            exception.printStackTrace();
        }
    }

    public Icon getIcon() {
        return (Icon) getProperty("original.icon");
    }

    public void setIcon(final Icon icon) {
        setProperty("original.icon",
                (null == icon) ? OriginalSignatureDecorator.DEFAULT_ICON : icon);
    }

    /**
     * This key is initialised to "ffc800" by both constructors unless the parent map overrode it.
     */
    public String getDiagnosticColor() {
        return (String) getProperty("original.signature.diagnostic.color");
    }

    public void setDiagnosticColor(final String color) {
        setProperty("original.signature.diagnostic.color", color);
    }

    public String getDiagnosticMessage() {
        return (String) getProperty("original.signature.diagnostic.message");
    }

    public void setDiagnosticMessage(final String message) {
        setProperty("original.signature.diagnostic.message", message);
    }

    public MutableTreeNode getNode() {
        return this.node;
    }

    /**
     * This is null when the decorator was built from the xlp7 model.
     */
    public LP7Signature getLP7Signature() {
        return (LP7Signature) getProperty("original.signature");
    }

    public com.tordafen.xlp7.signature.LP7Signature getXLP7Signature() {
        return (com.tordafen.xlp7.signature.LP7Signature) getProperty("original.xlp7.signature");
    }

    public LP7SignatureTreeNode getLP7Peer() {
        return this.lp7Peer;
    }

    public LP7SignatureNode getXLP7Peer() {
        return this.xlp7Peer;
    }

    private MutableTreeNode node;
    private LP7SignatureTreeNode lp7Peer;
    private LP7SignatureNode xlp7Peer;
    /**
     * One icon instance is shared by all decorators without an explicit icon.
     */
    public static ImageIcon DEFAULT_ICON = new ImageIcon(OriginalSignatureDecorator.class.getResource("/resources/images/exclamation.png"));
}
