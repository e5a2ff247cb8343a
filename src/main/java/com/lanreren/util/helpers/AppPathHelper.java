package com.lanreren.util.helpers;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.filefilter.RegexFileFilter;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Resolves the installation root and the per-user data folders, which all live below the local
 * application data folder.
 */
@NullMarked
public final class AppPathHelper
{

  /**
   * Used as the name of both the system property and the environment variable that can point to
   * the installation root.
   */
  public static final String   PROPERTY_BINARY_PATH           = "com.lanreren.root";
  private static final String  USER_DIRECTORY_NAME            = "LANREREN";
  private static final String  MODELS_DIRECTORY_NAME          = "models";
  private static final String  LLM_CACHE_DIRECTORY_NAME       = "requests.cache";
  private static final String  APPLICATION_DIRECTORY_NAME     = "LANREREN-Application";
  private static final String  RUNTIME_BIN_DIRECTORY_NAME     = "runtime/bin";

  private AppPathHelper() {
  }

  /**
   * Gets the root Lanreren path.
   *
   * @return The Lanreren root path.
   * @throws IOException
   *           Thrown if no Lanreren root path could be found.
   */
  public static String getRoot()
    throws IOException
  {
    // Same lookup as getNullableRoot, but a missing root becomes an IOException instead of null.
    String path = getNullableRoot();
    if (path == null) {
      throw new IOException(String.format("Missing system property %s.", AppPathHelper.PROPERTY_BINARY_PATH));
    }
    return path;
  }

  /**
   * Gets the root Lanreren path.
   *
   * @return The Lanreren root path.
   */
  public static @Nullable String getNullableRoot()
  {
    // The lookup order is system property, then environment variable, then a scan of local app
    // data. A value that names a path that does not exist is skipped, and the next source is
    // tried.
    String root = System.getProperty(AppPathHelper.PROPERTY_BINARY_PATH);
    if (root != null) {
      if (new File(root).exists()) {
        return new File(root).getAbsolutePath();
      }
    }

    // check if another root is defined in the shell configuration
    root = System.getenv(AppPathHelper.PROPERTY_BINARY_PATH);
    if (root != null) {
      if (new File(root).exists()) {
        return new File(root).getAbsolutePath();
      }
    }

    // check for an installation of lanreren in the local application data folder
    RegexFileFilter filter = new RegexFileFilter("^.*LANREREN.*$");
    // listFiles returns null when the folder is missing or cannot be listed. The filter is
    // case-sensitive and matches any name containing "LANREREN", for example "LANREREN" or
    // "LANREREN-Application".
    File[] folders = new File(OsHelper.getLocalAppData()).listFiles((FileFilter) filter);
    if (folders != null) {
      // There is no break, so when several folders hold an executable, the last one listed wins.
      // The listing order is not specified.
      for (File folder : folders) {
        if (new File(folder, "lanreren-gui.exe").exists() || new File(folder, "lanreren.exe").exists()) {
          // installation path found
          root = folder.getAbsolutePath();
        }
      }
    }
    // If no folder matched, root still holds the environment value that failed above, so this test
    // fails again and null is returned.
    if (root != null) {
      if (new File(root).exists()) {
        return new File(root).getAbsolutePath();
      }
    }

    return null;
  }

  /**
   * Return the default Lanreren user data root path.
   *
   * @return the default user data root path.
   */
  public static Path userFolder()
  {
    // The folder is not created here. Callers that need it to exist use userModels or
    // llmCacheFolder.
    String localAppData = OsHelper.getLocalAppData();
    return Path.of(localAppData, USER_DIRECTORY_NAME);
  }

  /**
   * Returns the local model directory.
   * <p>
   * The directory is created the first time it is requested.
   *
   * @return the local model directory.
   * @throws IOException
   *           Thrown if the model directory cannot be created.
   */
  public static Path userModels()
    throws IOException
  {
    Path models = userFolder().resolve(MODELS_DIRECTORY_NAME);
    // createDirectories does nothing for an existing directory. The check after it reports any
    // result that is not a directory with the path in the message.
    Files.createDirectories(models);
    if (!Files.isDirectory(models)) {
      throw new IOException("Lanreren user models path is not a directory: " + models);
    }
    return models;
  }

  /**
   * Returns the default LLM response cache directory.
   * <p>
   * The directory is created the first time it is requested.
   *
   * @return the LLM response cache directory.
   * @throws IOException
   *           Thrown if the cache directory cannot be created.
   */
  public static Path llmCacheFolder()
    throws IOException
  {
    return llmCacheFolder(userFolder());
  }

  /**
   * Returns the LLM response cache directory below the given user folder.
   *
   * @param pUserFolder
   *          User data root path.
   * @return the LLM response cache directory.
   * @throws IOException
   *           Thrown if the cache directory cannot be created.
   */
  static Path llmCacheFolder(Path pUserFolder)
    throws IOException
  {
    Path cache = pUserFolder.resolve(LLM_CACHE_DIRECTORY_NAME);
    Files.createDirectories(cache);
    if (!Files.isDirectory(cache)) {
      throw new IOException("Lanreren LLM cache path is not a directory: " + cache);
    }
    return cache;
  }

  /**
   * Returns the installed Lanreren application runtime binary directory.
   *
   * @return The installed application runtime binary directory.
   * @throws IOException
   *           Thrown if the runtime binary directory is missing.
   */
  public static Path appJreBin()
    throws IOException
  {
    // The folder is only checked, never created. Example: <local app
    // data>/LANREREN-Application/runtime/bin.
    Path runtimeBin = Path.of(OsHelper.getLocalAppData(), APPLICATION_DIRECTORY_NAME, RUNTIME_BIN_DIRECTORY_NAME);
    if (!Files.isDirectory(runtimeBin)) {
      throw new IOException("Missing Lanreren application runtime binary directory: " + runtimeBin);
    }
    return runtimeBin;
  }

  /**
   * Gets the root Lanreren path.
   *
   * @return The Lanreren root path.
   */
  public static @Nullable Path getNullableRootPath()
  {
    String root = AppPathHelper.getNullableRoot();
    return root == null ? null : Path.of(root);
  }
}
