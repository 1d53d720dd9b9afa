/*
 * Tests the CRL download thread with CRLs built at run time by Bouncy Castle and signed by a
 * self-signed EC test CA. Each test writes a CRL named crl into a fresh temporary folder, builds a
 * CRLContext on that path, starts the download and checks the loaded CRL and the status. The cases
 * cover a single load, a timed reload, rejection by signature, expiry or issuer name, a retry on a
 * missing file, and an early return when a download is already marked as running.
 */
package com.obrenor.cvm;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import com.obrenor.cert.X509CRL;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class CRLDownloadThreadTest {
	private static X500Name CA_NAME = new X500Name("CN=Test CA");
	private static KeyPair caKeys, otherKeys;
	private static X509Certificate caCert;
	/**
	 * This is an instance field, so every test starts with the CA's name, because JUnit creates a
	 * new instance for each test.
	 */
	private X500Name m_Issuer = CA_NAME;

	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	@BeforeClass
	public static void makeCA() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		caKeys = generator.generateKeyPair();
		otherKeys = generator.generateKeyPair();
		caCert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(CA_NAME, BigInteger.ONE, new Date(), new Date(), CA_NAME, caKeys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withECDSA").build(caKeys.getPrivate())));
	}

	/**
	 * thisUpdate is set a minute back so the CRL is already current, and nextUpdate is offset by
	 * the given milliseconds, negative for an expired list. Returns the written bytes for
	 * comparison.
	 */
	private byte[] writeCRL(KeyPair keys, long nextUpdateFromNow) throws Exception {
		long now = System.currentTimeMillis();
		byte[] crl = new X509v2CRLBuilder(m_Issuer, new Date(now - 60000)).setNextUpdate(new Date(now + nextUpdateFromNow))
				.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())).getEncoded();
		Files.write(m_Folder.getRoot().toPath().resolve("crl"), crl);
		return crl;
	}

	private CRLContext context(int[] retryPolicy, boolean notCheckCRL) {
		return new CRLContext("test", caCert, m_Folder.getRoot() + "/crl", retryPolicy, notCheckCRL);
	}

	/**
	 * Uses an empty retry policy and waits for the thread. Status must be 2 even when no CRL is
	 * accepted.
	 */
	private X509CRL load(boolean notCheckCRL) throws Exception {
		CRLContext context = context(new int[0], notCheckCRL);
		context.startDownload().join();
		assertEquals(2, context.getStatus());
		return context.getX509CRL();
	}

	@Test
	public void loadsCurrentCRLOnce() throws Exception {
		assertArrayEquals(writeCRL(caKeys, 3600000), load(false).getEncoded());
	}

	@Test(timeout = 20000)
	public void timedDownloadReloadsAtNextUpdate() throws Exception {
		// With nextUpdate two seconds ahead, the timed download is expected to reload shortly.
		writeCRL(caKeys, 2000);
		CRLContext context = context(new int[0], false);
		context.setTimingDownload(true);
		Thread thread = context.startDownload();
		while (context.getX509CRL() == null) {
			Thread.sleep(10);
		}
		// The file is replaced after the first load, and the loop ends only once the context holds
		// these newer bytes.
		byte[] newer = writeCRL(caKeys, 3600000);
		while (!Arrays.equals(newer, context.getX509CRL().getEncoded())) {
			Thread.sleep(10);
		}
		// Clearing the flag and interrupting the thread let it leave its timed wait so that join
		// returns.
		context.setTimingDownload(false);
		thread.interrupt();
		thread.join();
	}

	@Test
	public void refusesCRLOfOtherIssuerOrExpired() throws Exception {
		writeCRL(otherKeys, 3600000);
		assertNull(load(false));
		// With notCheckCRL set, the CRL signed by a foreign key is accepted.
		assertNotNull(load(true));
		writeCRL(caKeys, -1000);
		assertNull(load(false));
		// This CRL is signed with the CA key but names another issuer, so the signature verifies
		// and the name comparison fails.
		m_Issuer = new X500Name("CN=Other");
		writeCRL(caKeys, 3600000);
		assertNull(load(false));
	}

	@Test(timeout = 20000)
	public void retriesMissingFileAfterWait() throws Exception {
		CRLContext context = context(new int[] {1}, false);
		Thread thread = context.startDownload();
		// The TIMED_WAITING state shows the first read of the missing file has failed, and the
		// file is written only after that.
		while (thread.getState() != Thread.State.TIMED_WAITING) {
			Thread.sleep(10);
		}
		writeCRL(caKeys, 3600000);
		thread.join();
		assertNotNull(context.getX509CRL());
	}

	@Test
	public void returnsAtOnceWhileDownloading() throws Exception {
		CRLContext context = context(new int[0], false);
		// Setting status 1 before the start makes the thread return at once, leaving the status
		// unchanged.
		context.setDownloading();
		context.startDownload().join();
		assertEquals(1, context.getStatus());
	}
}
