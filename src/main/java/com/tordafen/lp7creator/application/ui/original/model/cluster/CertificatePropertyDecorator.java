package com.tordafen.lp7creator.application.ui.original.model.cluster;

import com.tordafen.lp7creator.application.ui.original.model.LP7Application;
import com.tordafen.lp7creator.keystore.decorator.LP7CertificateDecorator;
import com.tordafen.lp7creator.keystore.decorator.LP7KeyDecoratorAccess;
import com.tordafen.lp7creator.keystore.decorator.PKCS11KeyDecoratorAccess;
import com.tordafen.lp7creator.keystore.decorator.PKCS12KeyDecoratorDynamicAccess;
import com.tordafen.lp7creator.keystore.decorator.PKCS12KeyDecoratorStaticAccess;
import com.tordafen.lp7creator.keystore.decorator.asn1.CertificateDecorator;
import com.tordafen.lp7creator.keystore.decorator.asn1.KeyDecoratorAccess;
import com.tordafen.lp7creator.keystore.decorator.asn1.PKCS11DecoratorAccess;
import com.tordafen.lp7creator.keystore.decorator.asn1.PKCS12DecoratorDynamicAccess;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

/**
 * Implements LP7CertificateDecorator.
 */
public final class CertificatePropertyDecorator extends PropertyDecorator implements LP7CertificateDecorator {
	/**
	 * Serial Version UID.
	 */
	public static final long serialVersionUID = -6875695275563090565L;
	
	/**
	 * Default icon.
	 */
	private static final ImageIcon DEFAULT_ICON = new ImageIcon(CertificatePropertyDecorator.class.getResource("/resources/images/black.signature.png"));
	
	/**
	 * The CertificateDecorator.
	 */
	private CertificateDecorator certificateDecorator;
	
	/**
	 * The name.
	 */
	private String name;
	
	/**
	 * The description.
	 */
	private String description;
	
	/**
	 * The icon.
	 */
	private Icon image;
	
	/**
	 * The border color.
	 */
	private Color borderColor;
	
	/**
	 * The certificate path.
	 */
	private Certificate[] certificatePath;
	
	/**
	 * The containPrivateKey flag.
	 */
	private boolean containPrivateKey;
	
	/**
	 * The keyDecoratorAccess.
	 */
	private LP7KeyDecoratorAccess keyAccess;
	
	/**
	 * Stores the given values in the fields and the properties.
	 * @param application The application providing the JCE provider.
	 * @param name The name of the certificate.
	 * @param description The description of the certificate.
	 * @param image The image of certificate.
	 * @param borderColor The border color to be rendered.
	 * @param certificatePath The certificate path.
	 * @param containPrivateKey True if certificate contained in a PrivateKeyEntry, False if otherwise.
	 * @param keyAccess The keyAccess for dynamic certificate.
	 */
	private void buildKeyDecorator(LP7Application application, String name, String description, Icon image, Color borderColor, Certificate[] certificatePath, boolean containPrivateKey, LP7KeyDecoratorAccess keyAccess) {
		// The image field keeps the value as given, possibly null. Only the "key.icon" property
		// falls back to the default icon.
		this.name = name;
		this.description = description;
		this.image = image;
		this.borderColor = borderColor;
		this.certificatePath = certificatePath;
		this.containPrivateKey = containPrivateKey;
		this.keyAccess = keyAccess;
		
		this.setProperty("key.name", name);
		this.setProperty("key.description", description);
		this.setProperty("key.icon", null == image ? DEFAULT_ICON : image);
		this.setProperty("key.color", borderColor);
		this.setProperty("key.certificatePath", certificatePath);
		
		// The key id and DN are derived only from the first certificate and are left unset for a
		// null or empty path. A non-X509 first entry throws ClassCastException.
		if (certificatePath != null && certificatePath.length > 0) {
			X509Certificate x509certificate = (X509Certificate) certificatePath[0];
			// Generate the key 'id'.
			try {
				// The id is the SHA-1 digest of the certificate's encoding, always 20 bytes on
				// success. On any failure it is an empty array, so readers must accept length 0.
				MessageDigest md = MessageDigest.getInstance("SHA1", application.getJCEProvider());
				byte[] digest = md.digest(x509certificate.getEncoded());
				this.setProperty("key.id", digest);
			}
			catch (Throwable ignored) {
				this.setProperty("key.id", new byte[0]);
				ignored.printStackTrace();
			}
			try {
				// Attribute values are joined with ", "; on failure the DN is "".
				this.setProperty("key.dn", X509NameHelper.getX500AttributeValues(x509certificate.getSubjectX500Principal(), ", "));
			}
			catch (Throwable ignored) {
				this.setProperty("key.dn", "");
				ignored.printStackTrace();
			}
		}
	}
	
	/**
	 * Constructor.
	 * @param guid The 'guid' map key.
	 * @param name The name of the certificate.
	 * @param description The description of the certificate.
	 * @param image The image of certificate.
	 * @param borderColor The border color to be rendered.
	 * @param certificatePath The certificate path.
	 * @param containPrivateKey True if certificate contained in a PrivateKeyEntry, False if otherwise.
	 * @throws CertificateEncodingException Thrown whenever a problem occur encoding a Certificate object.
	 * @throws IOException Thrown whenever a problem occur serializing the certificate image object.
	 */
	public CertificatePropertyDecorator(LP7Application application, String guid, String name, String description, Icon image, Color borderColor, Certificate[] certificatePath, boolean containPrivateKey) throws IOException, CertificateEncodingException {
		// A null key access means no access element is encoded.
		this(application, guid, name, description, image, borderColor, certificatePath, containPrivateKey, null);
	}
	
	/**
	 * Constructor.
	 * @param guid The 'guid' map key.
	 * @param name The name of the certificate.
	 * @param description The description of the certificate.
	 * @param image The image of certificate.
	 * @param borderColor The border color to be rendered.
	 * @param certificatePath The certificate path.
	 * @param containPrivateKey True if certificate contained in a PrivateKeyEntry, False if otherwise.
	 * @param keyAccess The keyAccess for dynamic certificate.
	 * @throws CertificateEncodingException Thrown whenever a problem occur encoding a Certificate object.
	 * @throws IOException Thrown whenever a problem occur serializing the certificate image object.
	 */
	public CertificatePropertyDecorator(LP7Application application, String guid, String name, String description, Icon image, Color borderColor, Certificate[] certificatePath, boolean containPrivateKey, LP7KeyDecoratorAccess keyAccess) throws IOException, CertificateEncodingException {
		// Call the super constructor to ensure underlying structure.
		super(guid);
		
		// Build a key decorator.
		this.buildKeyDecorator(application, name, description, image, borderColor, certificatePath, containPrivateKey, keyAccess);
		
		// Transform name to DERUTF8String.
		DERUTF8String asn1Name = new DERUTF8String(name);
		
		// Transform description to DERUTF8String.
		DERUTF8String asn1Description = new DERUTF8String(description);
		
		// Transform image to DEROctetString.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// buildKeyDecorator has already filled the fields and properties, so an exception from
		// here on still leaves no usable object.
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		// The decoding constructor accepts only Icon-related classes and primitive arrays. An icon
		// whose serialized form needs any other class cannot be read back.
		oos.writeObject(null == image ? DEFAULT_ICON : image);
		DEROctetString asn1OctetString = new DEROctetString(baos.toByteArray());
		
		// Transform borderColor to DERInteger.
		DERInteger asn1BorderColor = new DERInteger(borderColor.getRGB());
		
		// Transform certificatePath to DERSequence.
		ASN1Sequence asn1CertificatePath = null;
		if (certificatePath != null) {
			ASN1EncodableVector vector = new ASN1EncodableVector();
			for (int i = 0; i < certificatePath.length; i++) {
				ByteArrayInputStream bais = new ByteArrayInputStream(certificatePath[i].getEncoded());
				ASN1InputStream ais = new ASN1InputStream(bais);
				X509CertificateStructure certificate = new X509CertificateStructure((ASN1Sequence) ais.readObject());
				vector.add(certificate);
			}
			asn1CertificatePath = new DERSequence(vector);
		}
		
		// Transform containPrivateKey to DERBoolean.
		DERBoolean asn1ContainPrivateKey = new DERBoolean(containPrivateKey);
		
		// Transform keyDecoratorAccess to KeyDecoratorAccess.
		KeyDecoratorAccess asn1KeyDecoratorAccess = null;
		if (keyAccess != null) {
			// getType must return a dotted object identifier, and the decoding constructor must
			// recognise it or the access is lost.
			DERObjectIdentifier derObjectIdentifier = new DERObjectIdentifier(keyAccess.getType());
			DEREncodable derEncodable = keyAccess.getASN1EncodableObject();
			asn1KeyDecoratorAccess = new KeyDecoratorAccess(derObjectIdentifier, derEncodable);
		}
		
		// Build the CertificateDecorator.
		certificateDecorator = new CertificateDecorator(asn1Name, asn1Description, asn1OctetString, asn1BorderColor, asn1CertificatePath, asn1ContainPrivateKey, asn1KeyDecoratorAccess);
	}
	
	/**
	 * Constructor.
	 * @param guid The 'guid' map key.
	 * @param encoded The encoded CertificateDecorator.
	 * @throws IOException Thrown in case of I/O errors.
	 * @throws CertificateException Thrown whenever a problem occur decoding a certificate of the path.
	 * @throws ClassNotFoundException Thrown whenever the class of the serialized image cannot be found.
	 */
	public CertificatePropertyDecorator(LP7Application application, String guid, byte[] encoded) throws IOException, CertificateException, ClassNotFoundException {
		// Call the super constructor to ensure underlying structure.
		super(guid);
		ByteArrayInputStream bais = new ByteArrayInputStream(encoded);
		ASN1InputStream ais = new ASN1InputStream(bais);
		certificateDecorator = new CertificateDecorator(ASN1Sequence.getInstance(ais.readObject()));
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ASN1OutputStream aos = new ASN1OutputStream(baos);
		// Certificates are decoded with the application's JCE provider, the same one used for the
		// key id digest.
		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509", application.getJCEProvider());
		Certificate[] certificatePath = new Certificate[certificateDecorator.getCertificatePath().size()];
		for (int i = 0; i < certificateDecorator.getCertificatePath().size(); i++) {
			// Each certificate is written alone and the buffer is reset after the factory reads
			// it. Without the reset, the buffer would still start with the first certificate and
			// every entry would decode to it.
			aos.writeObject(certificateDecorator.getCertificatePath().getObjectAt(i));
			X509Certificate x509Certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(baos.toByteArray()));
			certificatePath[i] = x509Certificate;
			baos.reset();
		}
		
		// Decode image.
		ObjectInputStream ois = null;
		// Only classes accepted by isIconClass may be resolved. Any other class in the stream
		// fails with InvalidClassException before an instance of it is created.
		ois = new ObjectInputStream(new ByteArrayInputStream(certificateDecorator.getImage().getOctets())) {
			protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				Class resolved = super.resolveClass(desc);
				if (!isIconClass(resolved))
					throw new InvalidClassException(desc.getName(), "Unexpected class in serialized image");
				return resolved;
			}
		};
		Icon image = (Icon) ois.readObject();
		
		// Decode border color.
		Color borderColor = new Color(certificateDecorator.getBorderColor().getValue().intValue());
		
		// Decode containPrivateKey.
		boolean containPrivateKey = certificateDecorator.getContainPrivateKey().isTrue();

		// Decode keyDecoratorAccess.
		LP7KeyDecoratorAccess keyAccess = null;
		KeyDecoratorAccess keyDecoratorAccess = certificateDecorator.getKeyAccess();
		if (keyDecoratorAccess != null) {
			String keyDecoratorAccessType = keyDecoratorAccess.getType().getId();
			DEREncodable keyDecoratorAccessValue = keyDecoratorAccess.getValue();
			// An unrecognised access type leaves keyAccess null without error. The static PKCS12
			// type carries no value to decode.
			if (keyDecoratorAccessType.equals(PKCS11_ACCESS))
				keyAccess = new PKCS11KeyDecoratorAccess(PKCS11DecoratorAccess.getInstance(keyDecoratorAccessValue));
			else if (keyDecoratorAccessType.equals(PKCS12_DYNAMIC_ACCESS))
				keyAccess = new PKCS12KeyDecoratorDynamicAccess(PKCS12DecoratorDynamicAccess.getInstance(keyDecoratorAccessValue));
			else if (keyDecoratorAccessType.equals(PKCS12_STATIC_ACCESS))
				keyAccess = new PKCS12KeyDecoratorStaticAccess();
		}
		
		// Build a key decorator.
		this.buildKeyDecorator(application, certificateDecorator.getName().getString(), certificateDecorator.getDescription().getString(), image, borderColor, certificatePath, containPrivateKey, keyAccess);
	}
	
	/**
	 * @param type A class found in a serialized image.
	 * @return True if the class may be part of a serialized icon.
	 */
	private static boolean isIconClass(Class type) {
		// Arrays pass only with a primitive component type, e.g. int[] passes and Object[] fails.
		// Other classes pass only if they implement Icon or are declared inside a class that does.
		if (type.isArray())
			return type.getComponentType().isPrimitive();
		if (Icon.class.isAssignableFrom(type))
			return true;
		Class declaring = type.getDeclaringClass();
		return declaring != null && Icon.class.isAssignableFrom(declaring);
	}
	
	/**
	 * @see com.tordafen.lp7creator.keystore.decorator.LP7CertificateDecorator#getIcon()
	 */
	public Icon getIcon() {
		// This may be null even when the "key.icon" property shows the default icon.
		return image;
	}
	
	/**
	 * @see com.tordafen.lp7creator.keystore.decorator.LP7CertificateDecorator#setIcon(javax.swing.Icon)
	 */
	public void setIcon(Icon icon) {
		// Only the field and property change. getEncoded still returns the image captured at
		// construction.
		this.image = icon;
		this.setProperty("key.icon", null == icon ? DEFAULT_ICON : icon);
	}
	
	/**
	 * @see com.tordafen.lp7creator.keystore.decorator.LP7CertificateDecorator#getName()
	 */
	public String getName() {
		return name;
	}

	/**
	 * @see com.tordafen.lp7creator.keystore.decorator.LP7CertificateDecorator#getDescription()
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @see com.tordafen.lp7creator.keystore.decorator.LP7CertificateDecorator#getImage()
	 */
	public Icon getImage() {
		return image;
	}

	/**
	 * @see com.tordafen.lp7creator.keystore.decorator.LP7CertificateDecorator#getBorderColor()
	 */
	public Color getBorderColor() {
		return borderColor;
	}
	
	/**
	 * @see com.tordafen.lp7creator.keystore.decorator.LP7CertificateDecorator#getCertificatePath()
	 */
	public Certificate[] getCertificatePath() {
		return certificatePath;
	}

	/**
	 * @see com.tordafen.lp7creator.keystore.decorator.LP7CertificateDecorator#getContainPrivateKey()
	 */
	public boolean getContainPrivateKey() {
		return containPrivateKey;
	}
	
	/**
	 * @see com.tordafen.lp7creator.keystore.decorator.LP7CertificateDecorator#getKeyAccess()
	 */
	public LP7KeyDecoratorAccess getKeyAccess() {
		return keyAccess;
	}
	
	/**
	 * @see com.tordafen.lp7creator.keystore.decorator.LP7CertificateDecorator#getEncoded()
	 */
	public byte[] getEncoded() throws IOException {
		// The encoding reflects the values given at construction only; later setIcon calls are not
		// included.
		return certificateDecorator.getEncoded();
	}
}
