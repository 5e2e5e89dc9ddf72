/*
 * Fetches the CRLs that an X.509 certificate names in its distribution-points extension, keeping
 * downloaded copies in a cache directory where each URL maps to one file. loadCRLs walks the URLs
 * in order: it reuses a cached copy that is still current, otherwise downloads, then checks the
 * CRL signature with the issuer found in the given path, writes new downloads to the cache and
 * trims the cache to the byte limit. Failures tied to one URL become that URL's result; only
 * IOExceptions from reading or writing cache files leave the method.
 */
package com.tordafen.crl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * Loads the CRLs named by the distribution points of certificates, keeping each one in a
 * cache directory under a file name made from its URL (SHA-1 of the URL + ".crl").
 */
public class CRLManager
{
    /**
     * Extension OID passed to getExtensionValue; the value comes back wrapped in an OCTET STRING,
     * which fromExtensionValue unwraps.
     */
    private static final String CRL_DISTRIBUTION_POINTS = "2.5.29.31";

    private File cacheDirectory;
    /**
     * Upper bound in bytes on the total size of the .crl files in the cache directory, enforced by
     * trimCache after each write.
     */
    private long cacheLimit;

    public CRLManager(File cacheDirectory, long cacheLimit)
    {
        this.cacheDirectory = cacheDirectory;
        this.cacheLimit = cacheLimit;
    }

    /**
     * One result for each http, https or file distribution point URL of certificate. A cached
     * CRL is used when forceDownload is false and its next update is after date; otherwise the
     * CRL is downloaded when download is true. Each CRL is checked with the key of the
     * certificate's issuer found in certificatePath.
     *
     * @throws IOException when the cache directory cannot be used
     */
    public synchronized CRLVerificationResult[] loadCRLs(X509Certificate certificate, Certificate[] certificatePath,
                                                         Date date, boolean forceDownload, boolean download)
        throws IOException
    {
        // Created on each call; if creation fails, the later file write raises the IOException the
        // method declares.
        cacheDirectory.mkdirs();

        String[] urls;
        try
        {
            // A bad extension gives a single error result instead of an exception; a certificate
            // with no extension gives an empty array.
            urls = getDistributionPoints(certificate);
        }
        catch (Exception e)
        {
            return new CRLVerificationResult[] {new CRLVerificationResult(null, e)};
        }
        CRLVerificationResult[] results = new CRLVerificationResult[urls.length];
        for (int i = 0; i < urls.length; i++)
        {
            String url = urls[i];
            // Same URL, same file, so a new download overwrites the earlier copy.
            File file = new File(cacheDirectory, cacheFileName(url));
            X509CRL crl = null;
            try
            {
                // forceDownload skips the cache even when a file exists.
                if (!forceDownload && file.isFile())
                {
                    try
                    {
                        crl = parse(readAll(new FileInputStream(file)));
                        // A cached CRL without a next update, or whose next update is not strictly
                        // after date, is treated as stale: with next update equal to date it is
                        // dropped and a download is tried.
                        if (crl.getNextUpdate() == null || !crl.getNextUpdate().after(date))
                            crl = null;
                    }
                    catch (CRLException e)
                    {
                        // An unreadable cache file counts as missing rather than failing the URL.
                        crl = null;
                    }
                }
                byte[] downloaded = null;
                if (crl == null)
                {
                    // Without download permission, a missing or stale cache entry becomes this
                    // URL's error result.
                    if (!download)
                        throw new CRLException("No valid cached CRL for " + url);
                    try
                    {
                        downloaded = readAll(new URL(url).openStream());
                    }
                    catch (IOException e)
                    {
                        // Turned into CRLException so the outer IOException clause, which
                        // rethrows, never sees network failures; a malformed URL is an IOException
                        // too and lands here.
                        throw new CRLException("Cannot download the CRL " + url + ": " + e, e);
                    }
                    crl = parse(downloaded);
                }
                // Checked before caching, so a download with a bad signature is never written;
                // cached copies are checked again on every use.
                verify(crl, certificate, certificatePath, url);
                // Only fresh downloads are written; a reused cached file keeps its old
                // modification time, which is the age trimCache sorts by.
                if (downloaded != null)
                {
                    FileOutputStream out = new FileOutputStream(file);
                    try
                    {
                        out.write(downloaded);
                    }
                    finally
                    {
                        out.close();
                    }
                    // Trimming can delete any .crl file, including the one just written if it
                    // alone exceeds the limit.
                    trimCache();
                }
                results[i] = new CRLVerificationResult(crl, null);
            }
            catch (IOException e)
            {
                // the cache file could not be written
                throw e;
            }
            catch (Exception e)
            {
                // Any other failure is kept as this URL's result and the loop goes on to the next
                // URL.
                results[i] = new CRLVerificationResult(null, e);
            }
        }
        // Same length and order as the URL list, with no null entries.
        return results;
    }

    /** Checks the CRL's signature with the key of the certificate's issuer in the path. */
    private static void verify(X509CRL crl, X509Certificate certificate, Certificate[] certificatePath, String url)
        throws CRLException
    {
        X509Certificate issuer = null;
        // Takes the first certificate in the path whose subject equals the issuer name; a null or
        // empty path yields no issuer.
        for (int i = 0; certificatePath != null && i < certificatePath.length && issuer == null; i++)
        {
            X509Certificate candidate = (X509Certificate) certificatePath[i];
            if (candidate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal()))
                issuer = candidate;
        }
        if (issuer == null)
            throw new CRLException("No issuer certificate in the path to check the CRL " + url);
        try
        {
            // Any verify failure, including a wrong key or an unsupported algorithm, becomes a
            // CRLException with the cause kept.
            crl.verify(issuer.getPublicKey());
        }
        catch (Exception e)
        {
            throw new CRLException("Bad signature of the CRL " + url + ": " + e, e);
        }
    }

    private static X509CRL parse(byte[] data) throws CRLException
    {
        try
        {
            // A CRLException from the factory passes through unchanged; other failures, such as a
            // missing X.509 factory, are wrapped below.
            return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(data));
        }
        catch (CRLException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new CRLException("Not a CRL: " + e, e);
        }
    }

    /** The http, https and file URLs of the certificate's CRL distribution points. */
    private static String[] getDistributionPoints(X509Certificate certificate) throws Exception
    {
        Vector urls = new Vector();
        byte[] extension = certificate.getExtensionValue(CRL_DISTRIBUTION_POINTS);
        if (extension != null)
        {
            DistributionPoint[] points = CRLDistPoint.getInstance(X509ExtensionUtil.fromExtensionValue(extension))
                .getDistributionPoints();
            for (int i = 0; i < points.length; i++)
            {
                DistributionPointName name = points[i].getDistributionPoint();
                // Points given only relative to the CRL issuer, or with no name, are skipped.
                if (name == null || name.getType() != DistributionPointName.FULL_NAME)
                    continue;
                GeneralName[] names = GeneralNames.getInstance(name.getName()).getNames();
                for (int j = 0; j < names.length; j++)
                {
                    // Only URI general names are used; directory names and the other kinds are
                    // ignored.
                    if (names[j].getTagNo() != GeneralName.uniformResourceIdentifier)
                        continue;
                    String url = DERIA5String.getInstance(names[j].getName()).getString();
                    String lower = url.toLowerCase();
                    // The scheme test is case-insensitive but the URL is kept as written, so an
                    // upper-case HTTP: prefix is accepted and returned unchanged.
                    if (lower.startsWith("http:") || lower.startsWith("https:") || lower.startsWith("file:"))
                        urls.addElement(url);
                }
            }
        }
        String[] result = new String[urls.size()];
        urls.copyInto(result);
        return result;
    }

    private static String cacheFileName(String url)
    {
        try
        {
            // SHA-1 gives 20 bytes, hex-encoded to 40 characters, so every file name is 44
            // characters long with the suffix.
            return new String(Hex.encode(MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8")))) + ".crl";
        }
        catch (Exception e)
        {
            // Every Java platform must provide SHA-1 and UTF-8, so this wrap is reached only on a
            // nonconforming runtime.
            throw new RuntimeException(e.toString());
        }
    }

    /** Removes the oldest cached CRLs until the directory holds no more than cacheLimit bytes. */
    private void trimCache()
    {
        File[] files = cacheDirectory.listFiles();
        // listFiles returns null when the directory is missing or cannot be read, and nothing is
        // trimmed then.
        if (files == null)
            return;
        long total = 0;
        Vector cached = new Vector();
        for (int i = 0; i < files.length; i++)
        {
            // Only .crl files count toward the limit; other files in the directory are neither
            // summed nor deleted.
            if (files[i].isFile() && files[i].getName().endsWith(".crl"))
            {
                cached.addElement(files[i]);
                total += files[i].length();
            }
        }
        File[] sorted = new File[cached.size()];
        cached.copyInto(sorted);
        // Oldest modification time first, so the least recently written CRLs are removed first.
        Arrays.sort(sorted, new Comparator()
        {
            public int compare(Object a, Object b)
            {
                long ta = ((File) a).lastModified();
                long tb = ((File) b).lastModified();
                return ta < tb ? -1 : (ta > tb ? 1 : 0);
            }
        });
        // Example: files of 3, 5 and 4 KB, oldest first, with an 8 KB limit: the total is 12 KB,
        // deleting the 3 KB file leaves 9 KB, still over, so the 5 KB file goes too and 4 KB
        // remain.
        for (int i = 0; i < sorted.length && total > cacheLimit; i++)
        {
            long size = sorted[i].length();
            // A file that cannot be deleted leaves total unchanged and the loop moves on to the
            // next one.
            if (sorted[i].delete())
                total -= size;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            return out.toByteArray();
        }
        finally
        {
            // The stream is always closed, even when reading fails, so callers pass freshly opened
            // streams and never close them.
            in.close();
        }
    }
}
