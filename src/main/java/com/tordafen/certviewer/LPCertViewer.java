/*
 * Builds a modal dialog around a certificate path: a list of subject names whose selection fills a
 * details area, a label saying whether the path's last certificate is trusted, and a button that
 * asks the CRLManager for the first certificate's CRLs and writes one line per result into the CRL
 * area. All widgets are wired in the constructor, which ends by showing the dialog, so the
 * constructor blocks until the dialog is disposed, and isCRLUpdated is read after that. Every
 * certificate in the path and in the trusted list is cast to X509Certificate.
 */
package com.tordafen.certviewer;

import com.tordafen.crl.CRLManager;
import com.tordafen.crl.CRLVerificationResult;
import com.tordafen.util.LPResourceBundle;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Modal dialog showing a certificate path: the details of the selected certificate, whether
 * the path ends at a trusted certificate, and a button updating the first certificate's CRLs.
 * The constructor returns when the dialog is closed.
 */
public class LPCertViewer extends JDialog
{
    /**
     * Loaded once for the class; every label, button text and message pattern below is a key into
     * it.
     */
    private static final ResourceBundle bundle =
        LPResourceBundle.getLPBundle("com.tordafen.certviewer.Internationalization");

    /**
     * Never null after construction: a null path is replaced by an empty array, so the length
     * checks below need no null test.
     */
    private Certificate[] certificatePath;
    private CRLManager crlManager;
    /**
     * Set only by updateCRLs, and only when some result carries a CRL; it stays true after later
     * failing updates.
     */
    private boolean crlUpdated = false;

    private JList list;
    private JTextArea details = new JTextArea(9, 50);
    private JTextArea crlStatus = new JTextArea(4, 50);

    public LPCertViewer(Component parent, Certificate[] certificatePath, Certificate[] trustedCertificates,
                        CRLManager crlManager)
    {
        // The owner frame is looked up from parent, which may be null, in which case Swing
        // supplies its shared default frame; the last argument makes the dialog modal.
        super(JOptionPane.getFrameForComponent(parent), bundle.getString("dialog.title"), true);
        this.certificatePath = certificatePath == null ? new Certificate[0] : certificatePath;
        this.crlManager = crlManager;

        // List entries are the subject names in path order, so list index i matches
        // certificatePath[i] in showDetails.
        String[] names = new String[this.certificatePath.length];
        for (int i = 0; i < names.length; i++)
            names[i] = ((X509Certificate) this.certificatePath[i]).getSubjectX500Principal().getName();
        list = new JList(names);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                // getSelectedIndex is -1 when the selection is cleared, and showDetails ignores
                // that case.
                showDetails(list.getSelectedIndex());
            }
        });
        details.setEditable(false);
        crlStatus.setEditable(false);
        crlStatus.setLineWrap(true);

        // Trust is decided once, when the dialog is built; it does not change after a CRL update.
        JLabel trust = new JLabel(bundle.getString(isTrusted(trustedCertificates) ? "trust.yes" : "trust.no"));
        trust.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(list), new JScrollPane(details));
        list.setVisibleRowCount(4);

        JButton updateButton = new JButton(bundle.getString("button.update.crl"));
        // Disabled without a manager or with an empty path, which is what lets updateCRLs read
        // certificatePath[0] and call crlManager without checks.
        updateButton.setEnabled(crlManager != null && names.length > 0);
        updateButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                updateCRLs();
            }
        });
        JButton closeButton = new JButton(bundle.getString("button.close"));
        closeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(updateButton);
        buttons.add(closeButton);

        JPanel south = new JPanel(new BorderLayout());
        JScrollPane crlPane = new JScrollPane(crlStatus);
        crlPane.setBorder(BorderFactory.createTitledBorder(bundle.getString("label.crl")));
        south.add(crlPane, BorderLayout.CENTER);
        south.add(buttons, BorderLayout.SOUTH);

        getContentPane().add(trust, BorderLayout.NORTH);
        getContentPane().add(split, BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);
        // Selecting the first row fires the selection listener, so the details area is filled
        // before the dialog first appears.
        if (names.length > 0)
            list.setSelectedIndex(0);

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setMinimumSize(new Dimension(500, 400));
        setLocationRelativeTo(parent);
        // Kept last: for a modal dialog this call returns only after dispose, so everything above
        // must be set up first.
        setVisible(true);
    }

    /** True once the update button has brought at least one CRL. */
    public boolean isCRLUpdated()
    {
        return crlUpdated;
    }

    /** Whether the last certificate of the path is, or is signed by, a trusted certificate. */
    private boolean isTrusted(Certificate[] trustedCertificates)
    {
        // An empty path or no trusted list counts as untrusted.
        if (certificatePath.length == 0 || trustedCertificates == null)
            return false;
        X509Certificate last = (X509Certificate) certificatePath[certificatePath.length - 1];
        for (int i = 0; i < trustedCertificates.length; i++)
        {
            X509Certificate trusted = (X509Certificate) trustedCertificates[i];
            // Direct match: the path already ends at a trusted certificate, and equals compares
            // the encoded forms.
            if (last.equals(trusted))
                return true;
            // Otherwise a trusted certificate whose subject is the last certificate's issuer
            // counts only if it verifies the signature; a failed verify is swallowed and the loop
            // tries the remaining trusted certificates.
            if (last.getIssuerX500Principal().equals(trusted.getSubjectX500Principal()))
            {
                try
                {
                    last.verify(trusted.getPublicKey());
                    return true;
                }
                catch (Exception e)
                {
                }
            }
        }
        return false;
    }

    private void showDetails(int index)
    {
        // -1 comes from a cleared selection; nothing is shown for it.
        if (index < 0)
            return;
        X509Certificate certificate = (X509Certificate) certificatePath[index];
        // Pattern arguments: {0} subject, {1} issuer, {2} serial in uppercase hex (serial 255
        // gives FF), {3} and {4} the validity dates.
        details.setText(MessageFormat.format(bundle.getString("certificate.details"), new Object[] {
            certificate.getSubjectX500Principal().getName(), certificate.getIssuerX500Principal().getName(),
            certificate.getSerialNumber().toString(16).toUpperCase(), certificate.getNotBefore(),
            certificate.getNotAfter()}));
        // Scrolls back to the top of the new text.
        details.setCaretPosition(0);
    }

    /** Downloads the first certificate's CRLs, then shows the results. */
    private void updateCRLs()
    {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Only the first certificate of the path is checked; the whole path is passed so the
        // manager can find its issuer to check each CRL's signature.
        X509Certificate certificate = (X509Certificate) certificatePath[0];
        StringBuffer text = new StringBuffer();
        try
        {
            // forceDownload and download are both true, so cached copies are ignored and every
            // distribution point is fetched; the current date only matters for cached copies.
            CRLVerificationResult[] results = crlManager.loadCRLs(certificate, certificatePath, new Date(), true, true);
            if (results.length == 0)
                text.append(bundle.getString("crl.none"));
            for (int i = 0; i < results.length; i++)
            {
                X509CRL crl = results[i].getCRL();
                // A result without a CRL carries the exception that kept it from one.
                if (crl == null)
                {
                    text.append(MessageFormat.format(bundle.getString("crl.error"),
                                                     new Object[] {results[i].getProcessCRLException()}));
                }
                else
                {
                    crlUpdated = true;
                    // Revocation is looked up by the first certificate's serial number in each CRL
                    // separately, giving one line per distribution point.
                    X509CRLEntry entry = crl.getRevokedCertificate(certificate.getSerialNumber());
                    if (entry == null)
                        text.append(MessageFormat.format(bundle.getString("crl.not.revoked"),
                                                         new Object[] {crl.getThisUpdate(), crl.getNextUpdate()}));
                    else
                        text.append(MessageFormat.format(bundle.getString("crl.revoked"),
                                                         new Object[] {entry.getRevocationDate()}));
                }
                text.append('\n');
            }
        }
        catch (Exception e)
        {
            // Reached when loadCRLs throws, such as an IOException from the cache directory, or
            // when anything else fails while building the lines.
            text.append(MessageFormat.format(bundle.getString("crl.error"), new Object[] {e}));
        }
        finally
        {
            // The wait cursor is restored on every path out of the try.
            setCursor(Cursor.getDefaultCursor());
        }
        crlStatus.setText(text.toString());
    }
}
