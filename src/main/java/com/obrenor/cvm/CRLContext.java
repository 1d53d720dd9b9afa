/*
 * Holds one CA's settings for loading a CRL from a file, along with state that is shared across
 * threads. startDownload runs a CRLDownloadThread on this context. Status starts at 0, and the
 * package-private setters move it to 1 while downloading and to 2 when finished.
 */
package com.obrenor.cvm;

import com.obrenor.cert.X509CRL;

import java.security.cert.X509Certificate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CRLContext {
	private static Log log = LogFactory.getLog("OBRENOR-CVM");

	private String m_CaAlias;
	private X509Certificate m_CaCert;
	private String m_CrlFilePath;
	private int[] m_RetryPolicy;
	private boolean m_NotCheckCRL;

	/**
	 * Volatile, so a status, CRL or flag written on one thread is seen by another thread that
	 * polls the getters.
	 */
	private volatile int m_Status;
	private volatile X509CRL m_X509CRL;
	private volatile boolean m_TimingDownload;

	public CRLContext(String caAlias, X509Certificate caCert, String crlFilePath, int[] retryPolicy, boolean notCheckCRL) {
		m_CaAlias = caAlias;
		m_CaCert = caCert;
		m_CrlFilePath = crlFilePath;
		m_RetryPolicy = retryPolicy;
		m_NotCheckCRL = notCheckCRL;
	}

	public String getCaAlias() {
		return m_CaAlias;
	}

	public X509Certificate getCaCert() {
		return m_CaCert;
	}

	public String getCrlFilePath() {
		return m_CrlFilePath;
	}

	public int[] getRetryPolicy() {
		return m_RetryPolicy;
	}

	public boolean isNotCheckCRL() {
		return m_NotCheckCRL;
	}

	public int getStatus() {
		return m_Status;
	}

	void setDownloading() {
		m_Status = 1;
	}

	void setDownloaded() {
		m_Status = 2;
	}

	public X509CRL getX509CRL() {
		return m_X509CRL;
	}

	void setX509CRL(X509CRL crl) {
		m_X509CRL = crl;
	}

	public boolean isTimingDownload() {
		return m_TimingDownload;
	}

	public void setTimingDownload(boolean timingDownload) {
		m_TimingDownload = timingDownload;
	}

	/**
	 * Succeeds only if the CA's public key verifies the CRL signature and the CRL issuer equals
	 * the CA subject. A bad signature or any other exception is logged with the alias and yields
	 * false.
	 */
	boolean isCRLIssuedByLegalCA(X509CRL crl, X509Certificate caCert) {
		try {
			crl.getCRL().verify(caCert.getPublicKey());
			return crl.getCRL().getIssuerX500Principal().equals(caCert.getSubjectX500Principal());
		} catch (Exception e) {
			log.warn("(" + m_CaAlias + ")CRL签名验证失败：" + e.getMessage());
			return false;
		}
	}

	/**
	 * Returns the thread already started, so callers can join it or interrupt it.
	 */
	public Thread startDownload() {
		Thread thread = new CRLDownloadThread(this);
		thread.start();
		return thread;
	}
}
