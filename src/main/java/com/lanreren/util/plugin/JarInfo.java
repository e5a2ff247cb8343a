package com.lanreren.util.plugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.jspecify.annotations.NullMarked;

/**
 * Lists the loadable class names of one jar, scanned once when the instance is built.
 */
@NullMarked
public final class
JarInfo
{
  /**
   * Holds precompiled information about all jar files. It allows to cache necessary
   * information that is based on a lengthy scan of all jar contents and can be reused.
   */
  public static class
  Cache
  {
    // Jars are static components that do not change. In order to make processing faster, jar 
    // information are stored for later reuse. We may have the same jar for document processing 
    // and we should avoid rescan it twice.
    private static Map<String,JarInfo> staticCache = new HashMap<>();

    /**
     * Keyed by canonical path, so different spellings of one file share an entry. Entries are
     * never refreshed until clear() is called.
     */
    public static JarInfo
    of(File pJarFile) throws IOException
    {
      // Return an existing instance for the given jar file path from the cache,
      // otherwise archive a new instance with fresh information.
      final var lPath = pJarFile.getCanonicalPath();
      // The scan runs while the lock is held, so callers for any jar wait on it.
      synchronized(Cache.staticCache)
      {
        var lInfo = Cache.staticCache.get(lPath);
        if (lInfo != null)
        {
          return lInfo;
        }

        // If the scan throws, nothing is cached and the next call scans again.
        lInfo = new JarInfo(pJarFile);
        Cache.staticCache.put(lPath,lInfo);
        return lInfo;
      }
    }

    //----< clear >-----------------------------------------------------------------

    public static void
    clear()
    {
      synchronized(Cache.staticCache)
      {
        Cache.staticCache.clear();
      }
    }
  }

  //############################################################################################
  // F I E L D S
  //############################################################################################

  private final ArrayList<String> classNames = new ArrayList<>();

  boolean
  containsClass(final String pClassName)
  {
    // Linear search over the list. Names use dots, as produced by the constructor.
    return this.classNames.contains(pClassName);
  }

  JarInfo(final File pJarFile) throws IOException
  {
    try (var lJarObject = new JarFile(pJarFile.getAbsolutePath()))
    {
      final Enumeration<JarEntry> lEnum = lJarObject.entries();
      while(lEnum.hasMoreElements())
      {
        String lJarItemName = lEnum.nextElement().toString();
        if (lJarItemName.endsWith(".class"))
        {
          // Skips metadata entries, including anything under META-INF/, and module and package
          // descriptors, which are not classes to load.
          if (lJarItemName.startsWith("META-INF/")
          || lJarItemName.endsWith("module-info.class")
          || lJarItemName.endsWith("package-info.class"))
          {
            continue;
          }

          // 6 is the length of ".class", so com/x/Foo$Bar.class becomes com.x.Foo$Bar. Nested
          // classes keep their '$'.
          lJarItemName = lJarItemName.substring(0,lJarItemName.length()-6);
          this.classNames.add(lJarItemName.replace('/','.'));
        }
      }
    }
  }

  public Iterable<String>
  classNames()
  {
    // Returns the internal list itself, in jar entry order.
    return this.classNames;
  }
}
