package com.lanreren.util.helpers;

import com.lanreren.util.gui.DownloadFileGui;
import com.lanreren.util.gui.ProgressCmdline;
import com.lanreren.util.lang.NetworkAccessLockedException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class FileHelper
{
  /**
   * Opens the file directly. If that throws FileNotFoundException, for example because the file is
   * locked, it copies the file to a temp file and opens that copy instead. The caller must close
   * the returned stream. The copy is only deleted when the JVM exits.
   */
  public static FileInputStream safeOpenInputStream(File pFilePath)
      throws IOException
  {
    if (!pFilePath.exists()) {
      throw new FileNotFoundException();
    }

    FileInputStream is;
    try {
      // fast mode
      is = new FileInputStream(pFilePath.getPath());
    } catch (FileNotFoundException e) {

    // safe mode by working on a temporary local copy
    final Path tempPath = Files.createTempFile("lanreren.", ".temp");
    final File tempFile = tempPath.toFile();
    tempFile.deleteOnExit();

    try (final FileOutputStream out = new FileOutputStream(tempFile)) {
      Files.copy(pFilePath.toPath(), out);
      out.flush();
    }

    is = new FileInputStream(tempFile);
    }

    return is;
  }

  /**
   * Waits until a file is readable, up to a maximum timeout.
   *
   * @param path
   *          Path of the file to check
   * @param maxWaitMs
   *          Maximum waiting time in milliseconds
   * @return {@code true} if the file is readable before the timeout,
   *         otherwise {@code false}
   */
  public static boolean waitUntilFileReadable(Path path, long maxWaitMs)
  {
    // Polls every 200 ms, so the last sleep can overrun the deadline by up to 200 ms. Example:
    // 1000 ms allows about five attempts. A maxWaitMs of zero or less returns false without
    // checking the file.
    final long deadline = System.currentTimeMillis() + maxWaitMs;
    long sleepMs = 200;
    while (System.currentTimeMillis() < deadline) {
      // Successfully opening the file is the real test. An open that fails is retried after the
      // sleep.
      if (Files.exists(path) && Files.isReadable(path)) {
        try (final InputStream in = Files.newInputStream(path)) {
          return in != null;
        } catch (IOException e) {
        }
      }
      try {
        Thread.sleep(sleepMs);
      } catch (final InterruptedException ie) {
        // Restores the interrupt flag for the caller and gives up waiting.
        Thread.currentThread().interrupt();
        return false;
      }
    }

    return false;
  }

  /**
   * Resolves an application resource from a bundled directory or the user data
   * directory.
   * <p>
   * The file is downloaded only when it is confirmed missing from both
   * locations. A downloaded file is verified before use when an expected
   * SHA-256 is supplied.
   *
   * @param pLocalFileName
   *          Expected local file name.
   * @param pAppDirectory
   *          Optional bundled resource directory.
   * @param pUserDirectory
   *          Writable user data directory used as fallback and download target.
   * @param pExpectedSha256
   *          SHA-256 of the file after download.
   * @param pFileDescription
   *          Description shown by the blocking download progress dialog.
   * @return The absolute path of the verified resource.
   * @throws IOException
   *           Thrown if the download or verification failed.
   */
  public static Path resolveRemoteFile(
      final int pReason,
      final String pUrl,
      final String pLocalFileName,
      final @Nullable Path pAppDirectory,
      final Path pUserDirectory,
      final @Nullable String pExpectedSha256,
      final String pFileDescription)
    throws IOException
  {
    // The GUI variant shows a blocking download dialog.
    return resolveRemoteFile(
        pReason,
        pUrl,
        pLocalFileName,
        pAppDirectory,
        pUserDirectory,
        pExpectedSha256,
        pFileDescription,
        false);
  }

  /**
   * Resolves an application resource from a bundled directory, the user data
   * directory or a download reporting its progress on the command line.
   *
   * @param pReason
   *          Reason used to obtain a network access lock for the download.
   * @param pUrl
   *          Download URL used when the resource is missing.
   * @param pLocalFileName
   *          Expected local file name.
   * @param pAppDirectory
   *          Optional bundled resource directory.
   * @param pUserDirectory
   *          Writable user data directory used as fallback and download target.
   * @param pExpectedSha256
   *          SHA-256 of the downloaded file.
   * @param pFileDescription
   *          Description of the downloaded file.
   * @return The absolute path of the verified resource.
   * @throws IOException
   *           Thrown if the download or verification failed.
   */
  public static Path resolveRemoteFileHeadless(
      final int pReason,
      final String pUrl,
      final String pLocalFileName,
      final @Nullable Path pAppDirectory,
      final Path pUserDirectory,
      final @Nullable String pExpectedSha256,
      final String pFileDescription)
    throws IOException
  {
    return resolveRemoteFile(
        pReason,
        pUrl,
        pLocalFileName,
        pAppDirectory,
        pUserDirectory,
        pExpectedSha256,
        pFileDescription,
        true);
  }

  private static Path resolveRemoteFile(
      final int pReason,
      final String pUrl,
      final String pLocalFileName,
      final @Nullable Path pAppDirectory,
      final Path pUserDirectory,
      final @Nullable String pExpectedSha256,
      final String pFileDescription,
      final boolean pHeadless)
    throws IOException
  {
    // Lookup order is bundled directory, then user directory, then download. Files that already
    // exist are returned without a checksum check; only a fresh download is verified.
    final Path appFile = pAppDirectory == null ? null : pAppDirectory.resolve(pLocalFileName);
    if (appFile != null && Files.exists(appFile)) {
      return appFile.toAbsolutePath();
    }

    final Path userFile = pUserDirectory.resolve(pLocalFileName);
    if (Files.exists(userFile)) {
      return userFile.toAbsolutePath();
    }

    Files.createDirectories(pUserDirectory);
    try {
      if (pHeadless) {
        DownloadFileGui.performDownload(pReason, pUrl, userFile, pFileDescription, new ProgressCmdline());
      } else {
        DownloadFileGui.downloadBlocking(pReason, pUrl, userFile.toString(), pFileDescription);
      }
      verifySha256(userFile, pExpectedSha256);
      return userFile.toAbsolutePath();
    } catch (NetworkAccessLockedException e) {
      // Rethrown without deleting userFile, so it bypasses the cleanup below.
      throw e;
    } catch (Exception e) {
      try {
        // Removes a partial or mismatched download, so the next call downloads again instead of
        // returning it from the userFile check.
        Files.deleteIfExists(userFile);
      } catch (IOException deleteException) {
        // Ignore cleanup failure, the original exception is more useful.
      }
      if (e instanceof IOException ioException) {
        throw ioException;
      }
      throw new IOException(e);
    }
  }

  /**
   * Computes the SHA-256 checksum of a file.
   *
   * @param pFile
   *          File to hash.
   * @return The lower-case hexadecimal SHA-256.
   * @throws IOException
   *           Thrown if the file cannot be read.
   */
  public static String sha256(final Path pFile)
    throws IOException
  {
    try {
      final MessageDigest digest = MessageDigest.getInstance("SHA-256");
      try (InputStream input = new DigestInputStream(Files.newInputStream(pFile), digest)) {
        // Reading through the DigestInputStream feeds every byte to the digest. The bytes
        // themselves are discarded.
        input.transferTo(OutputStream.nullOutputStream());
      }
      // SHA-256 yields 32 bytes, which gives 64 lower-case hex characters.
      return toHex(digest.digest());
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("SHA-256 is not available.", e);
    }
  }

  /**
   * Verifies the SHA-256 checksum of a file.
   *
   * @param pFile
   *          File to verify.
   * @param pExpectedSha256
   *          Expected lower-case or upper-case SHA-256.
   * @throws IOException
   *           Thrown if the checksum does not match or the file cannot be read.
   */
  public static void verifySha256(final Path pFile, final @Nullable String pExpectedSha256)
    throws IOException
  {
    // A null or blank expected value skips verification.
    if (pExpectedSha256 == null || pExpectedSha256.isBlank()) {
      return;
    }

    final String actual = sha256(pFile);
    if (!actual.equalsIgnoreCase(pExpectedSha256)) {
      throw new IOException(String.format(
          "Invalid SHA-256 for %s. Expected %s but got %s.",
          pFile,
          pExpectedSha256,
          actual));
    }
  }

  /**
   * Downloads a file without user interface and verifies its SHA-256 before
   * committing the final file.
   *
   * @param pReason
   *          Reason used to obtain a network access lock for the download.
   * @param pUrl
   *          Download URL.
   * @param pTarget
   *          Final target path.
   * @param pExpectedSha256
   *          Expected SHA-256 of the downloaded file.
   * @throws IOException
   *           Thrown if the download or verification failed.
   */
  public static void downloadFileHeadless(
      final int pReason,
      final String pUrl,
      final Path pTarget,
      final @Nullable String pExpectedSha256)
    throws IOException
  {
    final Path target = pTarget.toAbsolutePath().normalize();
    final Path parent = target.getParent();
    if (parent != null) {
      Files.createDirectories(parent);
    }

    // Example: "model.bin" downloads to "model.bin.tmp" in the same folder. The target is only
    // replaced after the checksum matches.
    final Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
    // Removes a temp file left over from an earlier failed run.
    Files.deleteIfExists(temporary);
    try {
      final HttpResponse<InputStream> response = ConnectionHelper.getHttpStreamResponse(pReason, pUrl);
      try (
          InputStream input = new BufferedInputStream(response.body());
          OutputStream output = new BufferedOutputStream(Files.newOutputStream(temporary))) {
        input.transferTo(output);
      }
      verifySha256(temporary, pExpectedSha256);
      Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      Files.deleteIfExists(temporary);
      throw e;
    }
  }

  /**
   * Extracts selected files from a ZIP archive into a flat target directory.
   *
   * @param pZip
   *          ZIP archive.
   * @param pTarget
   *          Target directory.
   * @param pFileNameFilter
   *          Predicate selecting entries by their file name.
   * @throws IOException
   *           Thrown if extraction failed.
   */
  public static void extractZip(
      final Path pZip,
      final Path pTarget,
      final Predicate<@NonNull String> pFileNameFilter)
    throws IOException
  {
    Files.createDirectories(pTarget);
    try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(Files.newInputStream(pZip)))) {
      ZipEntry entry;
      while ((entry = zip.getNextEntry()) != null) {
        if (entry.isDirectory()) {
          continue;
        }
        // Only the last name element is kept, so directory parts, including "..", are dropped and
        // every file lands directly in pTarget. Entries with the same name in different folders
        // overwrite each other; the last one wins.
        final Path fileName = Path.of(entry.getName()).getFileName();
        if (fileName != null && pFileNameFilter.test(fileName.toString())) {
          // Copying from the ZipInputStream reads only the current entry.
          Files.copy(zip, pTarget.resolve(fileName.toString()), StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  /**
   * Recursively copies a directory-tree.
   *
   * @param pSource
   *          Source directory.
   * @param pTarget
   *          Target directory.
   * @param pExcluded
   *          Files that should not be copied.
   * @throws IOException
   *           Thrown if the operation failed.
   */
  public static void copyDirectory(
      final Path pSource,
      final Path pTarget,
      final Predicate<Path> pExcluded)
    throws IOException
  {
    try (Stream<Path> stream = Files.walk(pSource)) {
      // Files.walk lists a directory before its contents, so each target directory is created
      // before its files are copied. pExcluded is tested for each path, so excluding a directory
      // does not exclude its contents, and a copied file creates its folder.
      for (final Path source : stream.toList()) {
        if (pExcluded.test(source)) {
          continue;
        }
        final Path target = pTarget.resolve(pSource.relativize(source));
        if (Files.isDirectory(source)) {
          Files.createDirectories(target);
        } else {
          Files.createDirectories(target.getParent());
          Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        }
      }
    }
  }

  /**
   * Deletes a directory recursively and recreates it empty.
   *
   * @param pDirectory
   *          Directory to clean.
   * @throws IOException
   *           Thrown if the operation failed.
   */
  public static void cleanDirectory(Path pDirectory)
    throws IOException
  {
    if (Files.exists(pDirectory)) {
      try (Stream<Path> stream = Files.walk(pDirectory)) {
        // In reverse order, a path sorts after its children, so files and subfolders are deleted
        // before the folder that contains them.
        for (final Path path : stream.sorted(Comparator.reverseOrder()).toList()) {
          Files.delete(path);
        }
      }
    }
    Files.createDirectories(pDirectory);
  }

  private static String toHex(final byte[] pBytes)
  {
    final StringBuilder result = new StringBuilder(pBytes.length * 2);
    for (final byte value : pBytes) {
      // A byte formatted with %02x is treated as unsigned. For example, (byte) -1 becomes "ff",
      // which gives exactly two digits per byte.
      result.append(String.format("%02x", value));
    }
    return result.toString();
  }
}
