/*
 * Checks how HTTPS trust failures are recognised and explained, how the network lock blocks the
 * certificate probe, and how application certificates are added to a trust store. Setup runs once:
 * keytool makes a PKCS12 key pair in the class-wide temporary folder. An SSLContext built from it
 * serves a loopback HttpsServer on a free port, and url is recorded for every test. The network
 * lock is set through DownloadTest's preference helpers, and restoreLock returns it to
 * DownloadTest's saved value after each test. The last test reuses the same key store to export
 * the server certificate into an application trust folder.
 */
package com.lanreren.util.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanreren.util.lang.NetworkAccessLockedException;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * HTTPS trust diagnostics against a loopback server with a self-signed certificate.
 */
class CertificateHelperTest {

	/**
	 * The store and key password, given to keytool as -storepass and to KeyStore and
	 * KeyManagerFactory when loading.
	 */
	static final char[] PASSWORD = "changeit".toCharArray();

	/**
	 * Static, so the key store made in start is still there for the trust-store test.
	 */
	@TempDir
	static Path folder;

	static Path keyStoreFile;
	static HttpsServer server;
	static String url;

	/**
	 * Runs the keytool that ships in java.home, so nothing depends on PATH. The arguments are
	 * shifted one place after the executable. inheritIO sends its output to the build log, and a
	 * non-zero exit fails setup at once.
	 */
	static void keytool(String... pArguments) throws Exception {
		String[] command = new String[pArguments.length + 1];
		command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		System.arraycopy(pArguments, 0, command, 1, pArguments.length);
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	@BeforeAll
	static void start() throws Exception {
		keyStoreFile = folder.resolve("server.p12");
		// The same distinguished name becomes subject and issuer because the certificate is
		// self-signed, which the diagnostic assertions rely on.
		keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=loopback test,O=Lanreren",
				"-storetype", "PKCS12", "-keystore", keyStoreFile.toString(), "-storepass", "changeit");
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(keyStoreFile.toFile(), PASSWORD), PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		// Null trust managers and random source select the defaults; the server only needs its key
		// managers.
		context.init(keys.getKeyManagers(), null, null);
		// Port 0 lets the system pick a free port, and a backlog of 0 leaves the queue length at
		// the system default.
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", exchange -> {
			// Status 204 with length -1 sends no body.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		// The real port is read back after start. The /api path is served by the root context.
		url = "https://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/api";
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	@Test
	void untrustedServerIsDiagnosed() {
		// The lock is cleared so the request reaches the server, where the client's default trust
		// rejects the self-signed certificate.
		DownloadTest.lock(null);
		IOException failure = assertThrows(IOException.class, () -> ConnectionHelper.getHttpStreamResponse(1, url));
		assertTrue(CertificateHelper.isCertificateTrustError(failure));
		// Detection looks into an exception's causes for a PKIX message, so a wrapped failure
		// counts and a plain refused connection does not.
		assertTrue(CertificateHelper.isCertificateTrustError(new IOException("wrapped", new Exception("PKIX path building failed"))));
		assertFalse(CertificateHelper.isCertificateTrustError(new IOException("Connection refused")));

		// The probe still reads the certificate the untrusted server presents. Subject and issuer
		// come back identical, as for any self-signed certificate.
		CertificateHelper.CertificateTrustDiagnostic diagnostic = CertificateHelper.readCertificateTrustDiagnostic(1, url, 5_000);
		assertEquals("CN=loopback test,O=Lanreren", diagnostic.serverSubject());
		assertEquals("CN=loopback test,O=Lanreren", diagnostic.serverIssuer());
		String message = CertificateHelper.buildCertificateTrustErrorMessage(url, diagnostic);
		// The message names the server url and the issuer after "probably:".
		assertTrue(message.contains("Server: " + url) && message.contains("probably: CN=loopback test,O=Lanreren"), message);
		// With no diagnostic, the message leaves the issuer part out.
		assertFalse(CertificateHelper.buildCertificateTrustErrorMessage(url, null).contains("issuer"));
		// Only https URLs with a host are probed.
		assertNull(CertificateHelper.readCertificateTrustDiagnostic(1, url.replace("https", "http"), 5_000));
	}

	@AfterEach
	void restoreLock() {
		DownloadTest.lock(DownloadTest.SAVED_LOCK);
	}

	@Test
	void lockedReasonIsRefusedBeforeConnecting() {
		// A lock listing reason 1 matches the probe's reason, so it is refused before any
		// connection is made.
		DownloadTest.lock("1");
		assertThrows(NetworkAccessLockedException.class, () -> CertificateHelper.readCertificateTrustDiagnostic(1, url, 5_000));
	}

	@Test
	void applicationCertificatesJoinAMemoryCopyOfTheTrustStore() throws Exception {
		// The property later points at the parent of this trust folder, so the helper looks for
		// certificates in the trust subfolder of the binary path.
		Path root = Files.createDirectories(folder.resolve("root/trust"));
		keytool("-exportcert", "-rfc", "-alias", "server", "-keystore", keyStoreFile.toString(), "-storepass", "changeit", "-file",
				root.resolve("server.CRT").toString());
		// An unparsable .crt and a non-certificate file must not be counted: only the exported
		// certificate adds to the total of 1. The upper-case .CRT extension still matches.
		Files.writeString(root.resolve("broken.crt"), "not a certificate");
		Files.writeString(root.resolve("notes.txt"), "ignored");

		KeyStore copy = CertificateHelper.copyToMemoryTrustStore(KeyStore.getInstance(keyStoreFile.toFile(), PASSWORD));
		// The key entry of the source store turns into a plain certificate entry in the copy.
		assertTrue(copy.isCertificateEntry("server"), "a key entry is copied as its certificate");
		String previous = System.getProperty(AppPathHelper.PROPERTY_BINARY_PATH);
		System.setProperty(AppPathHelper.PROPERTY_BINARY_PATH, root.getParent().toString());
		try {
			assertEquals(1, CertificateHelper.loadApplicationTrustCertificates(copy));
		} finally {
			AppPathHelperTest.restoreRoot(previous);
		}
		// The loaded certificate is stored under an alias built from its file name and an index.
		// It is the same certificate as the copied server entry.
		assertTrue(copy.isCertificateEntry("lanreren-server.CRT-0"));
		assertEquals(copy.getCertificate("server"), copy.getCertificate("lanreren-server.CRT-0"));
	}
}
