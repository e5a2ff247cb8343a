package com.lanreren.util.helpers;

import com.lanreren.util.lang.NetworkAccessLockedException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper methods for diagnosing HTTPS certificate trust failures.
 */
public class CertificateHelper
{
  static final Logger            LOGGER                    = LoggerFactory.getLogger(CertificateHelper.class);
  private static final String    TRUST_DIRECTORY_NAME      = "trust";
  private static final String    CERTIFICATE_EXTENSION     = ".crt";

  /**
   * Diagnostic data collected from the HTTPS server certificate chain.
   *
   * @param serverSubject
   *          Subject of the server certificate.
   * @param serverIssuer
   *          Issuer of the server certificate.
   * @param probableMissingCertificate
   *          Certificate that is probably missing or not trusted.
   */
  public record CertificateTrustDiagnostic(
      String serverSubject,
      String serverIssuer,
      String probableMissingCertificate
  ) {
  }

  /**
   * Records the server certificate chain without validating it; only used to
   * read diagnostic data from the handshake.
   */
  private static final class DiagnosticTrustManager implements X509TrustManager
  {

    /**
     * Stays null until a handshake reaches checkServerTrusted.
     */
    private X509Certificate[] chain;

    @Override
    public void checkClientTrusted(X509Certificate[] pChain, String pAuthType)
        throws CertificateException
    {
      // This manager is only used on the client side of a connection, so a client-trust check is
      // rejected.
      throw new CertificateException("Client certificate authentication is not supported.");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] pChain, String pAuthType)
    {
      // Never throws, so the handshake runs far enough to record the server chain. The chain is
      // only read for diagnostics. The clone keeps the stored chain independent of the caller's
      // array.
      this.chain = pChain == null ? null : pChain.clone();
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
      // Empty, so the server is offered no list of accepted issuers.
      return new X509Certificate[0];
    }
  }

  /**
   * Checks whether the exception or one of its causes reports a PKIX/TLS trust
   * failure.
   *
   * @param pException
   *          Exception to inspect.
   * @return {@code true} when the exception is a likely HTTPS trust error.
   */
  public static boolean isCertificateTrustError(Throwable pException)
  {
    // Walks the whole cause chain. Any SSLHandshakeException counts, even one not caused by trust.
    Throwable cause = pException;
    while (cause != null) {
      final String message = cause.getMessage();
      // && binds tighter than ||, so the message tests only run when the message is not null.
      if (cause instanceof SSLHandshakeException
          || message != null
              && (message.contains("PKIX path building failed")
                  || message.contains("unable to find valid certification path")
                  || message.contains("certificate_unknown"))) {
        return true;
      }
      cause = cause.getCause();
    }
    return false;
  }

  /**
   * Loads Lanreren-specific CA certificates from {@code <root>/trust}.
   *
   * @param pKeyStore
   *          Trust store to extend.
   * @return The number of loaded certificates.
   */
  public static int loadApplicationTrustCertificates(KeyStore pKeyStore)
  {
    // Without an installation root there is no trust directory, and the store is left unchanged.
    final String rootPath = AppPathHelper.getNullableRoot();
    if (rootPath == null) {
      LOGGER.debug("Lanreren root path is not defined, no additional HTTPS certificate is loaded.");
      return 0;
    }

    return loadAdditionalCertificates(pKeyStore, Path.of(rootPath, TRUST_DIRECTORY_NAME));
  }

  /**
   * Copies the current default trust store into a writable in-memory store.
   *
   * @param pSourceKeyStore
   *          The JVM default trust store.
   * @return The newly created trust store.
   * @throws KeyStoreException
   *           On key store errors.
   */
  public static KeyStore copyToMemoryTrustStore(KeyStore pSourceKeyStore)
      throws KeyStoreException
  {
    try {
      KeyStore result = KeyStore.getInstance(KeyStore.getDefaultType());
      // Loading with null initializes an empty store. setCertificateEntry fails on a store that
      // was never loaded.
      result.load(null, null);
      Enumeration<String> aliases = pSourceKeyStore.aliases();
      while (aliases.hasMoreElements()) {
        String alias = aliases.nextElement();
        Certificate certificate = pSourceKeyStore.getCertificate(alias);
        // For a key entry, getCertificate returns the first certificate of its chain. Only
        // certificates are copied, never keys.
        if (certificate != null) {
          result.setCertificateEntry(alias, certificate);
        }
      }
      return result;
    } catch (Exception e) {
      // do not mask one of our own exceptions
      if (e instanceof KeyStoreException keyStoreException) {
        throw keyStoreException;
      }

      throw new KeyStoreException("Unable to copy trust store to memory.", e);
    }
  }

  static int loadAdditionalCertificates(KeyStore pKeyStore, Path pTrustDirectory)
  {
    if (!Files.isDirectory(pTrustDirectory)) {
      LOGGER.debug("Additional HTTPS certificate directory does not exist: {}", pTrustDirectory);
      return 0;
    }

    try (Stream<Path> files = Files.list(pTrustDirectory)) {
      // The result is the sum of the per-file counts. A file that fails adds 0 and does not stop
      // the other files. The extension test is done on the lower-cased name, so ".CRT" also
      // matches.
      return files.filter(Files::isRegularFile)
          // read only the certificates with the right extension, ignores other files
          .filter(path -> path.getFileName().toString()
              .toLowerCase()
              .endsWith(CERTIFICATE_EXTENSION))
          .mapToInt(path -> loadCertificateFile(pKeyStore, path))
          .sum();
    } catch (IOException e) {
      LOGGER.warn("Unable to list additional HTTPS certificate directory {}: {}", pTrustDirectory, e.toString());
      return 0;
    }
  }

  private static int loadCertificateFile(KeyStore pKeyStore, Path pCertificatePath)
  {
    try (InputStream stream = Files.newInputStream(pCertificatePath)) {
      CertificateFactory factory = CertificateFactory.getInstance("X.509");
      // One file may hold several certificates, for example a PEM bundle. Each one becomes its own
      // entry.
      Collection<? extends Certificate> certificates = factory.generateCertificates(stream);

      int count = 0;
      for (Certificate certificate : certificates) {
        // Example: "lanreren-corp.crt-0", then "lanreren-corp.crt-1". Loading the same file
        // again replaces these entries instead of adding duplicates.
        String alias = "lanreren-" + pCertificatePath.getFileName() + "-" + count;
        pKeyStore.setCertificateEntry(alias, certificate);
        count++;
      }

      LOGGER.info("Loaded {} additional HTTPS certificate(s) from {}.", count, pCertificatePath);
      return count;
    } catch (Exception e) {
      LOGGER.warn("Unable to load additional HTTPS certificate {}: {}", pCertificatePath, e.toString());
      return 0;
    }
  }

  /**
   * Logs the server certificate chain as diagnostic information.
   * <p>
   * The issuer of the server certificate is reported as the certificate that
   * probably must be installed into the JVM trust store.
   *
   * @param pReason
   *          Network access module that wants to access the URL.
   * @param pRestApi
   *          Rest API server URL.
   * @param timeOut
   *          The HTTPS handshake will stop if it takes longer than this number
   *          of milliseconds.
   */
  public static void logCertificateTrustDiagnostic(int pReason, String pRestApi, int timeOut)
  {
    // The collected data is discarded; only the log output remains.
    readCertificateTrustDiagnostic(pReason, pRestApi, timeOut);
  }

  /**
   * Reads and logs the server certificate chain as diagnostic information.
   * <p>
   * The issuer of the server certificate is reported as the certificate that
   * probably must be installed into the JVM trust store.
   *
   * @param pReason
   *          Network access module that wants to access the URL.
   * @param pRestApi
   *          Rest API server URL.
   * @param timeOut
   *          The HTTPS handshake will stop if it takes longer than this number
   *          of milliseconds.
   * @return The collected certificate trust diagnostic data or {@code null}
   *         when it could not be collected.
   */
  public static CertificateTrustDiagnostic readCertificateTrustDiagnostic(int pReason, String pRestApi, int timeOut)
  {
    try {
      final URI uri = new URI(pRestApi);
      final String host = uri.getHost();
      // Only https URLs with a host are probed. Anything else returns null without opening a
      // connection.
      if (host == null || !"https".equalsIgnoreCase(uri.getScheme())) {
        return null;
      }

      // The access check runs before any socket is opened. Its exception is rethrown below so that
      // a denied access is not reported as "no diagnostic".
      ConnectionHelper.checkNetworkAccess(pReason, uri);

      // URI reports -1 when no port is given, so the https default of 443 is used.
      final int port = uri.getPort() == -1 ? 443 : uri.getPort();
      final X509Certificate[] chain = readServerCertificateChain(host, port, timeOut);
      if (chain == null || chain.length == 0) {
        return null;
      }

      // chain[0] is the server's own certificate. Its issuer is the CA the JVM could not trust, so
      // it is reported both as the issuer and as the probable missing certificate.
      final X509Certificate server = chain[0];
      final String serverSubject = server.getSubjectX500Principal().getName();
      final String serverIssuer = server.getIssuerX500Principal().getName();
      LOGGER.warn("HTTPS server certificate: subject='{}', issuer='{}'.", serverSubject, serverIssuer);
      for (int i = 1; i < chain.length; i++) {
        LOGGER.warn("HTTPS certificate chain[{}]: subject='{}', issuer='{}'.",
            i,
            chain[i].getSubjectX500Principal().getName(),
            chain[i].getIssuerX500Principal().getName());
      }
      LOGGER.warn("The missing or untrusted certificate is probably '{}'.", serverIssuer);
      return new CertificateTrustDiagnostic(serverSubject, serverIssuer, serverIssuer);

    } catch (NetworkAccessLockedException e) {
      throw e;
    } catch (IOException | URISyntaxException | RuntimeException e) {
      LOGGER.debug("Unable to read HTTPS certificate chain for {}: {}", pRestApi, e.getMessage());
      return null;
    }
  }

  private static X509Certificate[] readServerCertificateChain(String pHost, int pPort, int timeOut)
      throws IOException
  {
    try {
      final DiagnosticTrustManager trustManager = new DiagnosticTrustManager();
      final SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, new TrustManager[]{trustManager}, new SecureRandom());

      // createSocket already connects. setSoTimeout then limits each blocking read during the
      // handshake.
      try (SSLSocket socket = (SSLSocket)context.getSocketFactory().createSocket(pHost, pPort)) {
        socket.setSoTimeout(timeOut);
        socket.startHandshake();
      }

      // Still null if the handshake ended before the server chain was checked.
      return trustManager.chain;

    } catch (Exception e) {
      // IOException, including SSLException, passes through. Setup errors from SSLContext are
      // wrapped in an IOException.
      if (e instanceof IOException ioException) {
        throw ioException;
      }

      throw new IOException("Unable to read HTTPS certificate chain", e);
    }
  }

  /**
   * The diagnostic is optional. Without it, the message names only the server URL.
   */
  public static String buildCertificateTrustErrorMessage(String pRestApi,
      @Nullable CertificateTrustDiagnostic pDiagnostic)
  {
    final StringBuilder message = new StringBuilder()
        .append("Unable to access the HTTPS server because its certificate is not trusted by the JVM.\n")
        .append("Server: ").append(pRestApi);
    if (pDiagnostic != null) {
      message.append("\nServer certificate: ").append(pDiagnostic.serverSubject())
          .append("\nCertificate issuer: ").append(pDiagnostic.serverIssuer())
          .append("\nMissing or untrusted certificate is probably: ").append(pDiagnostic.probableMissingCertificate());
    }
    message.append("\nPlease add the missing root/intermediate certificate to the Lanreren/JVM trust store.");
    return message.toString();
  }
}
