/*
 * Builds diagnostic IOExceptions for plugin jars that fail because a class cannot be found.
 * PluginLoader.loadJar first calls findMissingDependency to dig the lookup failure out of a
 * wrapped exception chain. It then calls missingDependencyException to name the missing class and
 * search the plugin folder for a jar that provides it.
 */
package com.lanreren.util.plugin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

interface MissingDependency
{
  static IOException
  missingDependencyException(
    final File pJarFile
  , final Throwable pCause
  , File jarDirectory
  )
  {
    final String missingClassName;
    String causeMessage = pCause.getMessage();
    if (causeMessage == null || causeMessage.isBlank())
    {
      missingClassName = null;
    }
    else
    {
      // JVM messages name the class in internal form, so 'org/x/Foo' becomes 'org.x.Foo', the
      // dotted form JarInfo stores.
      missingClassName = causeMessage.replace('/', '.');
    }
    final var lMessage = new StringBuilder();
    lMessage.append(
      String.format(
          PluginLoader.ERR_DEP,
          pJarFile.getName(),
          pCause.getMessage()));

    if (missingClassName != null)
    {
      File candidateJar = null;
      try
      {
        final File[] lFiles = PluginLoader.listJarFiles(jarDirectory, null);
        for (final File lFile : lFiles)
        {
          // The failing jar itself is skipped, and the first other jar in sorted name order that
          // contains the class is proposed.
          if (
            !lFile.getCanonicalPath().equals(pJarFile.getCanonicalPath())
          && JarInfo.Cache.of(lFile).containsClass(missingClassName))
          {
            candidateJar = lFile;
            break;
          }
        }
      }
      catch (IOException e)
      {
        // A listing or scan failure only loses the hint; the message is still built and reports no
        // candidate.
        PluginLoader.LOGGER.debug(e.getMessage(), e);
      }
      lMessage.append(System.lineSeparator());
      lMessage.append("Missing class: ").append(missingClassName);
      lMessage.append(System.lineSeparator());
      if (candidateJar == null)
      {
        lMessage.append("No candidate JAR was found in plugin folder.");
      }
      else
      {
        lMessage.append("Candidate dependency found: ");
        lMessage.append(candidateJar.getName());
        lMessage.append(". Declare it in PluginDependencyInterface#getUrlArray().");
      }
    }
    return new IOException(lMessage.toString(), pCause);
  }

  /**
   * Returns the first NoClassDefFoundError or ClassNotFoundException along the cause chain,
   * stepping into InvocationTargetException targets, or null when the chain ends without one.
   */
  static Throwable
  findMissingDependency(Throwable pThrowable)
  {
    var lThrowable = pThrowable;
    while (lThrowable != null)
    {
      if (lThrowable instanceof NoClassDefFoundError || lThrowable instanceof ClassNotFoundException)
      {
        return lThrowable;
      }
      if (lThrowable instanceof InvocationTargetException lInvocation)
      {
        lThrowable = lInvocation.getTargetException();
        continue;
      }

      lThrowable = lThrowable.getCause();
    }
    return null;
  }

}
