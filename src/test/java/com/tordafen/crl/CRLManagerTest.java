/*
 * Exercises CRLManager.loadCRLs against CRLs served over a local HTTP server or from file URLs.
 * The tests cover cache-only lookups, reuse of a cached CRL, forced replacement of that CRL, and
 * trimming the cache directory to its size limit. They also check that an unusable CRL or a
 * missing issuer yields a result carrying an exception instead of a CRL. As the calls here show,
 * the fourth flag of loadCRLs forces a fresh download and the fifth allows any download at all.
 */
package com.tordafen.crl;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tordafen.test.TestPki;
import com.tordafen.test.TestPki.Party;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.Test;

public class CRLManagerTest
{
    static final Date NOW = new Date();

    private File tempDir() throws Exception
    {
        File dir = Files.createTempDirectory("crl").toFile();
        dir.deleteOnExit();
        return dir;
    }

    private static void write(File file, byte[] data) throws Exception
    {
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    @Test
    public void cacheReusedThenReplacedOnForcedUpdate() throws Exception
    {
        final Party ca = TestPki.root("CRL CA");
        // Held in a one-element array so the handler can be pointed at a new CRL while the server
        // runs.
        final byte[][] served = {TestPki.crl(ca, TestPki.FROM, TestPki.UNTIL, null, null).getEncoded()};
        // Counts the hits on the server so each step can prove whether a download took place.
        final int[] requests = {0};
        // Port 0 lets the system choose a free port, which the URL below reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ca.crl", new HttpHandler()
        {
            public void handle(HttpExchange exchange) throws java.io.IOException
            {
                requests[0]++;
                exchange.sendResponseHeaders(200, served[0].length);
                exchange.getResponseBody().write(served[0]);
                exchange.close();
            }
        });
        server.start();
        try
        {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ca.crl";
            Party signer = TestPki.issue(ca, "Signer", TestPki.FROM, TestPki.UNTIL, url, false, false);
            X509Certificate cert = signer.getCertificate();
            CRLManager manager = new CRLManager(tempDir(), 1000000);

            // With downloads disallowed and an empty cache there is nothing to return, so the
            // single result carries only an exception and the server is never contacted.
            CRLVerificationResult[] noCache = manager.loadCRLs(cert, signer.path, NOW, false, false);
            assertEquals(1, noCache.length);
            assertNull(noCache[0].getCRL());
            assertNotNull(noCache[0].getProcessCRLException());
            assertEquals(0, requests[0]);

            // The first permitted download fetches the non-revoking CRL, and the next cache-only
            // call finds it.
            assertNull(manager.loadCRLs(cert, signer.path, NOW, false, true)[0].getCRL().getRevokedCertificate(cert.getSerialNumber()));
            assertNotNull(manager.loadCRLs(cert, signer.path, NOW, false, false)[0].getCRL());
            // The served CRL now revokes the signer, but without forcing, the cached copy is still
            // used: the signer stays unrevoked and the request count stays at 1.
            served[0] = TestPki.crl(ca, TestPki.FROM, TestPki.UNTIL, new X509Certificate[] {cert}, TestPki.FROM).getEncoded();
            assertNull(manager.loadCRLs(cert, signer.path, NOW, false, true)[0].getCRL().getRevokedCertificate(cert.getSerialNumber()));
            assertEquals(1, requests[0]);

            // Forcing makes a second request, and the revoking CRL then replaces the cached one,
            // as the following cache-only call shows.
            CRLVerificationResult forced = manager.loadCRLs(cert, signer.path, NOW, true, true)[0];
            assertEquals(2, requests[0]);
            assertNotNull(forced.getCRL().getRevokedCertificate(cert.getSerialNumber()));
            assertNotNull(manager.loadCRLs(cert, signer.path, NOW, false, false)[0].getCRL().getRevokedCertificate(cert.getSerialNumber()));

            // no distribution point: no result
            assertEquals(0, manager.loadCRLs(ca.getCertificate(), ca.path, NOW, false, true).length);
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void limitRemovesOldestFile() throws Exception
    {
        Party ca = TestPki.root("Limit CA");
        File served = tempDir();
        File cache = tempDir();
        byte[] crl = TestPki.crl(ca, TestPki.FROM, TestPki.UNTIL, null, null).getEncoded();
        // The limit is two and a half CRLs. For example, with 400-byte CRLs it is 1000 bytes: two
        // cached files (800) fit and three (1200) do not.
        CRLManager manager = new CRLManager(cache, crl.length * 5 / 2);
        File[] cached = new File[3];
        for (int i = 0; i < 3; i++)
        {
            // Each party gets its own served file, so each load adds a distinct file to the cache.
            File file = new File(served, i + ".crl");
            write(file, crl);
            Party party = TestPki.issue(ca, "P" + i, TestPki.FROM, TestPki.UNTIL, file.toURI().toString(), false, false);
            assertNotNull(manager.loadCRLs(party.getCertificate(), party.path, NOW, false, true)[0].getCRL());
            File[] files = cache.listFiles();
            // Finds the file that this load added. On the first pass it is the only file; later it
            // is the one that is neither of the earlier ones.
            for (int j = 0; j < files.length; j++)
                if (i == 0 || !files[j].equals(cached[0]) && !files[j].equals(cached[1]))
                    cached[i] = files[j];
            // Gives the cached files strictly increasing modification times, 10 seconds apart, so
            // cached[0] is the oldest when the third load goes over the limit.
            cached[i].setLastModified(1000000000000L + i * 10000L);
        }
        assertFalse(cached[0].exists());
        assertTrue(cached[1].exists() && cached[2].exists());
    }

    @Test
    public void crlOfAnotherKeyOrUnusableIsTheResultError() throws Exception
    {
        Party ca = TestPki.root("Real CA");
        // A party named like the CA but holding its own key, so a CRL it signs must not pass as
        // the CA's.
        Party otherKey = TestPki.issue(null, "Real CA", TestPki.FROM, TestPki.UNTIL, null, true, false);
        File dir = tempDir();
        File cache = tempDir();
        File forged = new File(dir, "forged.crl");
        write(forged, TestPki.crl(otherKey, TestPki.FROM, TestPki.UNTIL, null, null).getEncoded());
        File junk = new File(dir, "junk.crl");
        write(junk, "not a CRL".getBytes());
        // Three kinds of failure: a CRL signed by the wrong key, bytes that are not a CRL, and a
        // file that does not exist.
        String[] urls = {forged.toURI().toString(), junk.toURI().toString(), new File(dir, "missing.crl").toURI().toString()};
        for (int i = 0; i < urls.length; i++)
        {
            Party signer = TestPki.issue(ca, "Signer", TestPki.FROM, TestPki.UNTIL, urls[i], false, false);
            // Each case uses a new manager on a shared cache directory. Every case must fail with
            // an exception and no CRL.
            CRLVerificationResult result = new CRLManager(cache, 1000000).loadCRLs(signer.getCertificate(), signer.path, NOW, false, true)[0];
            assertNull(urls[i], result.getCRL());
            assertNotNull(urls[i], result.getProcessCRLException());
        }
        Party signer = TestPki.issue(ca, "Signer", TestPki.FROM, TestPki.UNTIL, urls[0], false, false);
        // The path holds only the signer's certificate, so no issuer is found to check the CRL
        // against.
        CRLVerificationResult noIssuer = new CRLManager(tempDir(), 1000000).loadCRLs(signer.getCertificate(),
            new X509Certificate[] {signer.getCertificate()}, NOW, false, true)[0];
        assertTrue(noIssuer.getProcessCRLException().getMessage().startsWith("No issuer"));
    }
}
