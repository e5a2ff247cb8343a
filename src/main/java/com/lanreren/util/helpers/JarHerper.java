package com.lanreren.util.helpers;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.slf4j.LoggerFactory;

/**
 * Util class for .jar files.
 * Some methods might not work during debugging in IDE.
 */
public interface JarHerper {

    /**
     * Get the date when a .jar file was built (given in the jar-MANIFEST as "Build-Time").
     * @param pJarPath jar file
     * @return build date, or null if it cannot be found
     */
    public static Instant getJarBuildDate(final File pJarPath ) {

        // A missing file gives null without opening anything; a null argument throws
        // NullPointerException.
        if(!pJarPath.exists()) return null;

        JarFile      lJarfile  = null;
        Attributes lAttributes = null;
        try {
            lJarfile = new JarFile(pJarPath.getPath() );
            final Manifest lManifest = lJarfile.getManifest();
            if(lManifest == null) {
                return null;
            }
            lAttributes = lManifest.getMainAttributes();
            if(lAttributes == null) {
                return null;
            }
            // The finally block closes again; a second close on a closed JarFile has no effect.
            lJarfile.close();

            final String lDateStr = lAttributes.getValue("Build-Time");
            return DateHelper.dateToUTC(lDateStr);

        } catch (IOException io) {
            // An unreadable file, or one that is not a jar, also gives null.
            return null;
        }finally {
            try {
                if(lJarfile != null) {
                    lJarfile.close();
                }
            } catch (IOException e) {
                // A failing close is reported only when assertions are enabled; otherwise it is
                // ignored.
                assert false;
            }
        }
    }

    /**
     * Get the folder for a class.
     * <p>
     * ClassName.getResource(.)    returns for a class a path like:<br>
     * "file:/C:/xyz/project/target/classes/subfolder/MyClassName.class"<br>
     * or<br>
     * "jar:file:/C:/xyz/reports/.../MyJarName.jar!/subfolder/MyClassName.class."</p>
     * <p>
     * And this method:<br>
     * Class.getProtectionDomain().getCodeSource().getLocation();<br>
     * returns for a class a path like:<br>
     * "file:/C:/xyz/project/target/classes/" (without the class name)<br>
     * or <br>
     * ".../MyJarName.jar!/" (without the class name).</p>
     * @param pClass         class to evaluate
     * @return the path to the class without the className; for .jar files the folder containing the jar
     */
    public static File getJarDir(final Class<?> pClass) {
        URL lUrl;

        //  first ask the protection domain for the code source location
        try {
            // Only a SecurityException leads to the .class URL fallback.
            lUrl = pClass.getProtectionDomain().getCodeSource().getLocation();
        }catch (SecurityException lEx) {
            //  fallback: the URL of the .class file itself
            lUrl = pClass.getResource(pClass.getSimpleName() + ".class");
        }

        String lExtURL = lUrl.toExternalForm();
        // A jar code source like "file:/C:/lib/app.jar" becomes "file:/C:/lib".
        if (lExtURL.endsWith(".jar")) {
            //  cut off the jar's file name
            lExtURL = lExtURL.substring(0, lExtURL.lastIndexOf("/"));
        } else {
            // remove the class path part; for "jar:<url>/MyJar.jar!" also cut off the "jar:" prefix and the jar's name
            final String lSuffix = "/"+pClass.getName().replace(".", "/")+".class";
            // Every occurrence is removed, e.g. "jar:file:/C:/lib/app.jar!/com/x/Foo.class"
            // becomes "jar:file:/C:/lib/app.jar!", which the next step turns into "file:/C:/lib".
            // A classes folder like "file:/C:/p/target/classes/" has no such suffix and keeps its
            // trailing slash.
            lExtURL = lExtURL.replace(lSuffix, "");

            if (lExtURL.startsWith("jar:") && lExtURL.endsWith(".jar!")) {
                // Index 4 skips "jar:", and lastIndexOf("/") drops "/app.jar!".
                lExtURL = lExtURL.substring(4, lExtURL.lastIndexOf("/"));
            }
        }

        try {
            lUrl = new URI(lExtURL).toURL();
        } catch (final MalformedURLException | URISyntaxException ignore) {
            // keep the previous URL
        }

        //  fallback is to use getPath(), which keeps escaped characters like "%20"
        try {
            // toURI decodes escapes such as "%20". A URL still using the "jar:" scheme makes the
            // File constructor throw IllegalArgumentException, which is not caught.
            return new File(lUrl.toURI());
        } catch (final URISyntaxException lEX) {
            return new File(lUrl.getPath());
        }
        
    }


    /**
     * This is the path to the binaries of the app which usually must be in the PATH to find its dependencies.
     * @return the "app" folder below the application root, or the root itself if there is no such folder
     * @throws IOException if it isn't possible to compute the folder
     */
    public static String getBinaryPath() throws IOException {
        final String root = AppPathHelper.getRoot();
        // For example, root "C:/tool" is first checked as "C:/tool/app".
        String bin = Path.of(root, "app").toString();
        if(bin != null && new File(bin).exists()) {
            return new File(bin).getAbsolutePath();
        }
        // The parent of "<root>/app" is the root itself, so the exception is thrown only when the
        // root does not exist.
        bin = Path.of(bin).getParent().toString();
        if(bin != null && new File(bin).exists()) {
            return new File(bin).getAbsolutePath();
        }
        throw new IOException("Unable to compute library folder (app)");
    }



    
    /**
     * List directory contents for a resource folder. Not recursive.
     * This is basically a brute-force implementation.
     * Works for regular files and also JARs.
     *
     * Attention: Don't set pPath to something like "", because you will have problems with getResource("").openStream() etc
     *
     * @param pClazz    class used as a starting point in the class path to 'find files'
     * @param pPath     folder inside the class path to list; pPath has to end with '/'
     * @return the names of the entries in the folder; an empty array on errors
     */
    public static String[] getResourceListing(final Class<?> pClazz, final String pPath) {
        // Both checks run only with assertions enabled.
        assert pPath.endsWith("/");
        assert !pPath.startsWith("/");

        URL dirURL = pClazz.getClassLoader().getResource(pPath);
        if (dirURL != null && dirURL.getProtocol().equals("file")) {
            /* A file path: easy enough, just list the folder's content */
            try {
                // File.list() returns null when the path is not a directory or cannot be read, so
                // the result may be null here.
                return new File(dirURL.toURI()).list();
            }catch (final URISyntaxException e) {
                LoggerFactory.getLogger(JarHerper.class).error(e.getMessage());
                return new String[0];
            }
        }

        // If neither the folder nor the class file resolves, dirURL stays null and the protocol
        // check throws NullPointerException.
        if (dirURL == null) {
            /*  In case of a jar file, the folder itself may not be found as a resource,
                so use the class file of pClazz to locate the jar.
             */
            final String me = pClazz.getName().replace(".", "/")+ ".class";
            dirURL = pClazz.getClassLoader().getResource(me);
        }

        if (dirURL.getProtocol().equals("jar")) {
            /* A jar URL like 'jar:file:/xyz/MyJar.jar!/...' */

            final String jarPath = dirURL.getPath().substring(5, dirURL.getPath().indexOf("!")); //strip out only the JAR file
            final Set<String> result = new HashSet<>(); //avoid duplicates with a set

            // Decoding turns escapes like "%20" back into the file system name; a plus sign
            // stays one.
            try (JarFile jar = new JarFile(URLDecoder.decode(jarPath.replace("+", "%2B"), "UTF-8"))) {
                final Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                  final String name = entries.nextElement().getName();
                  // For pPath "img/", the entry "img/a.png" yields "a.png" and "img/sub/b.png"
                  // yields "sub". The folder entry "img/" itself yields "" and is skipped.
                  if (name.startsWith(pPath)) {
                    String entry = name.substring(pPath.length());
                    final int checkSubdir = entry.indexOf("/");
                    if (checkSubdir >= 0) {
                        // if it is a subdirectory, we just return the directory name
                        entry = entry.substring(0, checkSubdir);
                    }
                    if (entry.length() == 0) {
                        continue; //ignore empty results
                    }
                    result.add(entry);
                  }
                }
            } catch (final IOException e) {
                LoggerFactory.getLogger(JarHerper.class).error(e.getMessage());
                return new String[0];
            }
            // The order of names is unspecified because they come from a HashSet.
            return result.toArray(new String[result.size()]);
        }

        // Any other protocol ends here, as does a class file found outside a jar when the folder
        // itself was not found.
        throw new UnsupportedOperationException("Cannot list files for URL "+dirURL);
    }



}
