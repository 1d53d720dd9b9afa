/*
 * Background thread that keeps one CA's CRL current by loading it from a configured file, checking
 * it, and storing it in the shared CRLContext. run drives rounds of downloadCRLInPolicy, which
 * makes one attempt plus one retry per retry-policy entry and sleeps between them. After a
 * successful round, run sleeps until the CRL's next-update time. The context is marked downloading
 * at the start of each round, and marked downloaded on success and when run exits.
 */
package com.obrenor.cvm;

import com.obrenor.cert.X509CRL;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CRLException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class CRLDownloadThread extends Thread {
	private static Log log = LogFactory.getLog("OBRENOR-CVM");
	
	private CRLContext m_CRLContext = null;
	
	public CRLDownloadThread(CRLContext crlContext) {
		m_CRLContext = crlContext;
	}

	private X509CRL downloadCRLInPolicy() {
		String alias = m_CRLContext.getCaAlias();
		
		m_CRLContext.setDownloading();
		
		int[] retryPolicy = m_CRLContext.getRetryPolicy();
		int retryPolicyLength = retryPolicy.length;

		// The loop runs length+1 times: a policy of {5,10} gives three attempts, sleeping 5 then
		// 10 seconds, with no sleep after the last attempt.
		for (int i = 0; i <= retryPolicyLength; i++) {
			log.info("(" + alias + ")一共尝试"+(retryPolicyLength+1)+"次，这是第" + (i+1) + "次下载。");
			
			X509CRL crl = downloadCRL();
			
			if (crl != null) {
				log.info("(" + alias + ")下载CRL成功。");
				
				m_CRLContext.setX509CRL(crl);
				m_CRLContext.setDownloaded();
				return crl;
			}
			
			if(i < retryPolicyLength) {
				int sleepSeconds = 0;
				try { 
					log.info("(" + alias + ")"+retryPolicy[i]+"秒后会重新尝试下载。");
					sleepSeconds = retryPolicy[i];
					// Policy values are seconds, so they are scaled to milliseconds; an interrupt
					// is only logged and the next attempt still runs.
					Thread.sleep(sleepSeconds * 1000); 
				}
				catch (InterruptedException e) {
					log.warn("(" + alias + ")CRL重试更新线程被中断，间隔时间为" + retryPolicy[i] + "秒。异常:" + e.getMessage());
				}
			}
		}
		
		return null;
	}

	@Override
	public void run() {
		// A status of 1 returns before the try, so the finally block does not mark the context
		// downloaded.
		if(1 == m_CRLContext.getStatus()) {
			return;
		}
		
		String alias = m_CRLContext.getCaAlias();
		try {
			while (m_CRLContext.isTimingDownload()) {
				X509CRL crl = downloadCRLInPolicy();
				
				if(crl != null) {
					long timeToWait = 0;
					Date curTime = new Date();
					
					timeToWait = crl.getNextUpdate().getTime() - curTime.getTime();
					
					// 等待至CRL的下次更新时间
					try {
						log.info("(" + alias + ")将于["+crl.getNextUpdate().toString()+"]再进行下载。");
						Thread.sleep(timeToWait);
					} catch (InterruptedException e) {
						
						log.error("(" + alias + ")CRL更新线程被中断，间隔时间为" + (timeToWait / 1000) + "秒。异常:" + e.getMessage());
					}
				}
				
				log.debug("本轮重试下载失败，进入下一轮重试下载。");
			}
			
			// Once timed downloading is off, one more full policy round runs before the thread
			// ends.
			if(downloadCRLInPolicy() == null) {
				log.warn("(" + alias + ")经过多次尝试，均没能下载到有效的CRL！下载线程终止，等待下次激活。");
			}
		} finally {
			// The finally block marks the context downloaded even if an exception escapes the
			// loop.
			m_CRLContext.setDownloaded();
		}
	}

	private X509CRL downloadCRL() {
		X509CRL crl = null;
		String alias = m_CRLContext.getCaAlias();
		String crlFilePath = m_CRLContext.getCrlFilePath();
		if(crlFilePath != null) {
			try {
				crl = X509CRL.getInstanceFromFile(crlFilePath);
				
				// The issuer check can be turned off, but the validity-period check below applies
				// to any CRL that is still non-null.
				if(!m_CRLContext.isNotCheckCRL()) {
					if(!m_CRLContext.isCRLIssuedByLegalCA(crl, m_CRLContext.getCaCert()))
					{
						log.warn("(" + m_CRLContext.getCaAlias() + ")加载的CRL不是由指定CA颁发的。");
						crl = null;
					}
				}
				
				if (crl != null && !crl.isOnValidPeriod()) {
					log.warn("(" + alias + ")从" + crlFilePath + "加载的CRL已过期！");
					crl = null;
				}
				
				log.info("从(" + crlFilePath + ")加载CRL成功。");
			}
			catch(Exception e)
			{
				// The exception is logged and not rethrown, so a failed read counts as one failed
				// attempt.
				log.warn("(" + m_CRLContext.getCaAlias() + ")读取CRL文件错误：[" + e.getMessage() + "]"+crlFilePath);
			}
		} else {
			log.warn("crlFilePath 为null！");
		}

		return crl;
	}

	private void saveCRLToFile(X509CRL crl, String crlFilePath) throws IOException, CRLException, InterruptedException {
		// The CRL's encoded bytes replace the contents of the file at crlFilePath.
		byte[] crlcl = crl.getEncoded();
		FileOutputStream fos = new FileOutputStream(crlFilePath);
		fos.write(crlcl);
		fos.close();
	}
}
