/*
 * Lets a plugin jar declare extra jar paths for its class loader, with static helpers that collect
 * such paths by file-name prefix. getJarsInApp scans the application's binary folder through
 * getJarsInFolder and falls back to its dependencies subfolder when nothing matches there.
 */
package com.lanreren.util.plugin;

import com.lanreren.util.helpers.JarHerper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public interface
PluginDependencyInterface
{
  /**
   * Plugin developers can declare additional classpaths by implementing this interface.
   */
  String[] getUrlArray() throws IOException;

  static String[]
  getJarsInFolder(
    String path
  , String ...prefixes
  )
  {
    final var dir = new File(path);
    if (!dir.isDirectory())
    {
      throw new IllegalArgumentException(String.format("Path %s must be valid",path));
    }

    // The .jar check ignores case but prefixes match case-sensitively: with prefix 'poi',
    // 'poi-ooxml.JAR' passes and 'Poi.jar' does not; with no prefixes, nothing passes.
    final File[] files = dir.listFiles((file,name) ->
    {
      if (!name.toLowerCase().endsWith(".jar"))
      {
        return false;
      }
      for (final String prefix : prefixes)
      {
        if (name.startsWith(prefix))
        {
          return true;
        }
      }
      return false;
    });

    if (files == null)
    {
      throw new IllegalArgumentException(String.format("Path %s must contain file that matche the prefix %s.",path,Arrays.toString(prefixes)));
    }

    return Arrays.stream(files)
      .map(f -> f.getAbsolutePath())
      .toArray(String[]::new);
  }

  static String[]
  getJarsInApp(String...prefixes)
    throws IOException
  {
    final String lBinaryPath = JarHerper.getBinaryPath();
    String[] lJars = PluginDependencyInterface.getJarsInFolder(lBinaryPath, prefixes);
    // The dependencies subfolder is tried only when the binary folder yields no match; the two
    // results are never merged.
    if (lJars.length == 0)
    {
      final File lDependencies = new File(lBinaryPath,"dependencies");
      if (lDependencies.isDirectory())
      {
        lJars = PluginDependencyInterface.getJarsInFolder(lDependencies.getPath(),prefixes);
      }
    }
    return lJars;
  }
}
