/*
 * Command-line demo that loads a CA certificate named by the first argument, runs one CRL download
 * for the file named by the second, then prints the next update or says that none loaded.
 */
import com.obrenor.cvm.CRLContext;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class Example {
	public static void main(String[] args) throws Exception {
		X509Certificate caCert;
		try (InputStream in = new FileInputStream(args[0])) {
			caCert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		CRLContext context = new CRLContext("example", caCert, args[1], new int[] {1, 2}, false);
		context.startDownload().join();
		System.out.println(context.getX509CRL() != null ? "CRL next update: " + context.getX509CRL().getNextUpdate() : "No valid CRL was loaded.");
	}
}
