/*
 * Discovers plugin implementations in the jar files of a folder and instantiates them.
 * Construction lists matching jars in name order, and for each jar loadJar builds a URLClassLoader
 * and widens it with the paths from the jar's dependency provider. It then scans the jar through
 * the JarInfo cache and adds one instance of each concrete class of the requested type to the list
 * that iteration returns. Any jar failure aborts construction with an IOException formatted from
 * the templates below.
 */
package com.lanreren.util.plugin;

import com.lanreren.util.helpers.JarHerper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class
PluginLoader<T> implements Iterable<T>
{
  private static final String ERR_MIS
    = "The plug-in %s has a missing class inside the jar. Please contact support. Details : %s";

  private static final String ERR_CON
    = "The plug-in %s has no default constructor. Please contact support. Details : %s";

  private static final String ERR_INS
    = "The plug-in %s cannot be instantiated. Please contact support. Details : %s";

  static final String ERR_DEP
    = "The plugin %s requires a dependency that is not registered in the PluginDependencyInterface implementation. Please contact support. Details:%s";

  private static final String ERR_DIR
    = "The plugin folder %s does not exist or cannot be read.";

  static final Logger LOGGER
    = LoggerFactory.getLogger(PluginLoader.class);

  /**
   * Filled only during construction; of() checks it to decide whether to fall back to the binary
   * folder.
   */
  protected ArrayList<T> array = new ArrayList<>();
  private File jarDirectory;
  
  private final Class<T> pluginType;

  //############################################################################################
  // C O N S T R U C T O R S
  //############################################################################################
  
  public
  PluginLoader(
    String             pPath
  , String             pFilter
  ) throws IOException
  {
    // The requested type here is PluginInterface itself, so every concrete PluginInterface class
    // in the folder's jars is loaded.
    this(pPath,pFilter,(Class<T>)PluginInterface.class);
  }

  private
  PluginLoader(
    final String pPath
  , final String pFilter
  , final Class<T> pPluginType
  ) throws IOException
  {
    this.pluginType = Objects.requireNonNull(pPluginType);
    this.jarDirectory = new File(pPath).getCanonicalFile();
    // Jars load in the sorted order from listJarFiles, and the first jar that fails stops
    // construction with its exception.
    for (final File f : PluginLoader.listJarFiles(this.jarDirectory, pFilter))
    {
      this.loadJar(f);
    }
  }

  public static <T> PluginLoader<T>
  of(
    final Class<?> pCallerClass
  , final String pFilter
  , final Class<T> pPluginType
  ) throws IOException
  {
    Objects.requireNonNull(pCallerClass);
    Objects.requireNonNull(pPluginType);

    final var lFolder = JarHerper.getJarDir(pCallerClass);
    // Falls back to the binary path with the default .jar pattern when the caller's folder is
    // missing, not a directory, or yields no plugins. An exception from the first attempt is not
    // caught, so it prevents the fallback.
    if (lFolder != null && lFolder.isDirectory())
    {
      final var lLoader = new PluginLoader<>(lFolder.getPath(), pFilter, pPluginType);
      if (!lLoader.array.isEmpty())
      {
        return lLoader;
      }
    }
    return new PluginLoader<>(JarHerper.getBinaryPath(),null,pPluginType);
  }

  //############################################################################################
  // M E T H O D S   p r i v a t e
  //############################################################################################

  private void loadJar(File pJarFile) throws IOException
  {
    try
    {
      final URL[] urls = new URL[1];
      urls[0] = pJarFile.toURI().toURL();
      URLClassLoader lUrlClassLoader = new URLClassLoader(urls);

      LOGGER.debug("Loading plugin {}",pJarFile.getPath());

      // check for a dependency provider
      List<Class<?>> lClasses = this.findAllInJar(pJarFile,lUrlClassLoader,PluginDependencyInterface.class, false);
      // Only the first provider in the jar's entry order is used; any others are ignored.
      Class<?> lPluginUrlProvider
        = (lClasses.isEmpty() ? null : lClasses.get(0));
      if (lPluginUrlProvider != null)
      {
        PluginDependencyInterface lPluginURL = (PluginDependencyInterface)lPluginUrlProvider
                                                                            .getDeclaredConstructor()
                                                                            .newInstance();

        // create a new classloader that handle also jars declared in the plugin dependencies
        String[] lSpecific = (Objects.requireNonNull(lPluginURL)).getUrlArray();
        URL[] lArray = new URL[lSpecific.length+1];
        lArray[0] = pJarFile.toURI().toURL(); // add current jar
        // Slot 0 keeps the plugin jar, so declared path i-1 goes to slot i; a declared path that
        // does not exist aborts the jar with FileNotFoundException.
        for (int i=1;i<lSpecific.length+1; i++)
        {
          final File lFile = new File(lSpecific[i-1]);
          if (!lFile.exists())
          {
            throw new FileNotFoundException(lFile.toString());
          }
          lArray[i] = lFile.toURI().toURL();
        }
        lUrlClassLoader.close();
        lUrlClassLoader = new URLClassLoader(lArray);
      }

      // Now search the concrete interface types 
      final List<Class<?>> lPluginClasses 
        = this.findAllInJar(pJarFile,lUrlClassLoader,this.pluginType,true);
      
      // A jar without plugin classes is skipped silently, and its loader closed.
      if (lPluginClasses.isEmpty())
      {
        lUrlClassLoader.close();
        return;
      }

      if (lPluginClasses.size()>1)
      {
        LOGGER.info(
          "Plugin {} contains {} implementations of {}."
        , pJarFile.getPath()
        , lPluginClasses.size()
        , this.pluginType.getName());
      }

      // Each implementation gets exactly one instance; if one fails, instances already added from
      // this jar stay in the list while the handlers below rethrow.
      for (final Class<?> lPluginAccess : lPluginClasses)
      {
        this.loadPluginClass(lPluginAccess);
      }
    }
    catch (NoClassDefFoundError e)
    {
      // NoClassDefFoundError is an Error, so it needs this separate handler; the catch for
      // Exception below would not see it.
      throw MissingDependency.missingDependencyException(pJarFile, e, this.jarDirectory);
    }
    catch (Exception e)
    {
      // The cause chain is searched first, so a constructor that failed on a missing class inside
      // an InvocationTargetException is reported as a missing dependency, not a failed
      // instantiation.
      Throwable lMissingDependency = MissingDependency.findMissingDependency(e);
      if (lMissingDependency != null)
      {
        throw MissingDependency.missingDependencyException(pJarFile,lMissingDependency,this.jarDirectory);
      }
      // A missing or inaccessible constructor is reported with the missing-constructor message.
      if (e instanceof NoSuchMethodException || e instanceof IllegalAccessException)
      {
        throw new IOException(String.format(ERR_CON,pJarFile.getName(),e.getMessage()),e);
      }
      if (e instanceof ClassNotFoundException)
      {
        throw new IOException(String.format(ERR_MIS,pJarFile.getName(),e.getMessage()),e);
      }
      PluginLoader.LOGGER.error(e.getMessage(),e);
      throw new IOException(String.format(ERR_INS,pJarFile.getName(),e.getMessage()),e);
    }
  }

  private void loadPluginClass(Class<?> pPluginAccess)
              throws ReflectiveOperationException
  {
    // One-argument Class.forName uses PluginLoader's own defining loader, so a class also visible
    // there is instantiated from that copy. The jar's class is used only when that lookup throws
    // ClassNotFoundException; other reflective failures propagate to loadJar.
    try
    {
      // first try to load the class through the default class loader
      final T lPlugin = this.pluginType.cast(Class.forName(pPluginAccess.getName())
                                          .getDeclaredConstructor()
                                          .newInstance());
      this.array.add(lPlugin);
    }
    catch (ClassNotFoundException e)
    {
      // getDeclaredConstructor also finds a non-public no-argument constructor, but newInstance
      // then fails with IllegalAccessException when it is not accessible from here.
      final Constructor<?> lDeclaredConstructor = pPluginAccess.getDeclaredConstructor();
      final T lPlugin = this.pluginType.cast(lDeclaredConstructor
                                          .newInstance());
      this.array.add(lPlugin);
    }
  }

  //############################################################################################
  // M E T H O D S   p u b l i c
  //############################################################################################

  @Override
  public final Iterator<T>
  iterator()
  {
    return this.array.iterator();
  }

  //############################################################################################
  // M E T H O D S   s t a t i c
  //############################################################################################

  static File[]
  listJarFiles(
    final File pDirectory
    , final String pFilter
  ) throws IOException
  {
    // The filter is a regular expression that must match the whole name, as String.matches
    // requires; null means any name ending in lowercase .jar.
    final String lFilterPattern = pFilter == null ? ".*\\.jar" : pFilter;
    FilenameFilter lFilter =  new FilenameFilter()
    {
      @Override
      public boolean accept(File dir, String pName)
      {
          // Javadoc and source jars are excluded by substring, e.g. 'lib-1.0-sources.jar', even
          // when the pattern matches.
          return pName.matches(lFilterPattern)
          &&  !pName.contains("javadoc")
          &&  !pName.contains("sources")
          ;
      }
    };

    final File[] files = pDirectory.listFiles(lFilter);
    // listFiles returns null when the path is not a readable directory, which is reported with the
    // folder message.
    if (files == null)
    {
      throw new IOException(String.format(ERR_DIR,pDirectory.getPath()));
    }

    // Sorting ignores case, so 'a.jar', 'B.jar' and 'c.jar' load in that order, whatever order the
    // file system returns.
    Arrays.sort(files, (pLeft,pRight) -> pLeft.getName().compareToIgnoreCase(pRight.getName()));
    return files;
  }

  private List<Class<?>>
  findAllInJar(
    @NonNull final File pJar
  , URLClassLoader pLoader
  , Class<?> pRequestedInterface
  , boolean pRequirePluginInterface
  ) throws ClassNotFoundException, IOException
  {
    ArrayList<Class<?>> lResult = new ArrayList<>();
    // Class names come from the JarInfo cache, so a jar scanned once, for example again by a
    // missing-dependency search, is not reopened.
    for (final String lClassName : JarInfo.Cache.of(pJar).classNames())
    {
      Class<?> lClass = null;
      try
      {
        // Passing false skips static initializers while scanning; classes that fail to link are
        // skipped, while a ClassNotFoundException propagates to loadJar.
        lClass = Class.forName(lClassName, false, pLoader);
      }
      catch (SecurityException | NoClassDefFoundError e)
      {
        continue;
      }
      if (PluginLoader.isPluginClass(lClass, pRequestedInterface, pRequirePluginInterface))
      {
        lResult.add(lClass);
      }
    }
    return lResult;
  }

  private static boolean
  isPluginClass(
    final Class<?> pClass
  , final Class<?> pRequestedInterface
  , final boolean pRequirePluginInterface
  )
  {
    final int lModifiers = pClass.getModifiers();
    if (pClass.isInterface()
    || pClass.isAnnotation()
    || pClass.isEnum()
    || Modifier.isAbstract(lModifiers))
    {
      return false;
    }
    if (!pRequestedInterface.isAssignableFrom(pClass))
    {
      return false;
    }
    // Dependency providers are searched with the flag off; plugin searches also require
    // PluginInterface, so a requested type outside it finds nothing.
    return !pRequirePluginInterface || PluginInterface.class.isAssignableFrom(pClass);
  }
}
