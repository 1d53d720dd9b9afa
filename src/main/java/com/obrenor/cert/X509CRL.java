/*
 * Wraps a JDK X.509 CRL parsed from a file and reports its encoding, its next update time and
 * whether the present moment lies in its validity window.
 */
package com.obrenor.cert;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateFactory;
import java.util.Date;

public class X509CRL {
	private java.security.cert.X509CRL m_CRL;

	private X509CRL(java.security.cert.X509CRL crl) {
		m_CRL = crl;
	}

	public static X509CRL getInstanceFromFile(String path) throws Exception {
		try (InputStream in = new FileInputStream(path)) {
			return new X509CRL((java.security.cert.X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in));
		}
	}

	public java.security.cert.X509CRL getCRL() {
		return m_CRL;
	}

	public Date getNextUpdate() {
		return m_CRL.getNextUpdate();
	}

	/**
	 * True only when thisUpdate <= now <= nextUpdate, with both ends inclusive, so a CRL without a
	 * nextUpdate is never current; for example, thisUpdate a minute ago and nextUpdate an hour
	 * ahead gives true.
	 */
	public boolean isOnValidPeriod() {
		Date now = new Date();
		return !now.before(m_CRL.getThisUpdate()) && getNextUpdate() != null && !now.after(getNextUpdate());
	}

	public byte[] getEncoded() throws CRLException {
		return m_CRL.getEncoded();
	}
}
