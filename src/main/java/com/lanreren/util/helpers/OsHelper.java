package com.lanreren.util.helpers;

import com.lanreren.util.helpers.impl.WindowsLocalAppDataResolver;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.StringJoiner;

import org.jspecify.annotations.NonNull;

/**
 * Automation of different Operating Systems:<br>
 * - Browsing a file with the default program,<br>
 * - executing a program,<br>
 * - default charset,<br>
 * - opening a browser,<br>
 * - the LocalApplicationData-folder.<br>
 */
public class OsHelper {

    /**
     * Disallow ambiguous command lines when starting processes.
     */
    static { System.setProperty("jdk.lang.Process.allowAmbiguousCommands", "false"); }

    /**
     * Run a task.
     * @param pProcess      the task to execute
     * @return Output text, or {@code null} if error occurred
     */
    public static String run(final ProcessBuilder pProcess) {
        Process p = null;
        String s;
        try {
            // Output is decoded with the console code page of OsCharset.
            final Charset charset = OsCharset.getCharset();
            // Only standard output is read. Error output that is neither merged nor redirected is
            // discarded, so a process cannot block on a full pipe.
            if (pProcess.redirectError() == ProcessBuilder.Redirect.PIPE)
                pProcess.redirectError(ProcessBuilder.Redirect.DISCARD);
            p = pProcess.start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), charset))) {
                // Lines are joined with the platform separator and the final line break is
                // dropped, e.g. "a\nb\n" becomes "a" + separator + "b".
                final StringJoiner sj = new StringJoiner(System.lineSeparator());
                reader.lines().forEach(sj::add);
                // This runs after output reaches end of stream, so a process that closes its
                // output but keeps running blocks here.
                p.waitFor();
                s = sj.toString();
            }            

        } catch (SecurityException | IOException | InterruptedException e) {
            // Any failure, including interruption, gives null.
            return null;
        }finally {
            // This also ends a process whose output could not be read; after a normal exit it has
            // no effect.
            if(p != null) p.destroy();
        }
        return s;
    }	
	
    /**
     * Get the default charset of the running Operating System:<br>
     * {@code UTF-8}, {@code CP850}, {@code CP437}, {@code CP1252} for Windows,<br>
     * {@code UTF-8} for Unix/Linux.<br>
     * <br>
     * Fallback for unknown Windows code pages: {@link Charset#defaultCharset()};
     * if the code page cannot be detected: {@code Windows-1252}.
     */
    public static final class OsCharset {

    	/**
    	 * default of the OS (and executed only once)
         * Detected automatically from the active code page of the operating system.<br>
         * <pre>
         *   UTF-8
         *   IBM437
         *   CP850
         *   CP1252
         * </pre>
    	 */
        private final Charset charset;
        
        private OsCharset() {
        	charset = detectSystemCharset();
		}

		/**
		 * The holder is initialized on the first getCharset() call, so chcp runs lazily and only
		 * once, and class initialization makes this thread-safe.
		 */
		private final static class SingletonHolder {
			private static final OsCharset INSTANCE = new OsCharset();
		}

    	/**
    	 * Get the default charset of the running Operating System.
    	 * @return the default system charset of the operating system.
    	 */
    	public static Charset getCharset() {
    		return SingletonHolder.INSTANCE.charset;
    	}        

        private Charset detectSystemCharset() {
            String os = System.getProperty("os.name").toLowerCase();

            // Every non-Windows system gets UTF-8 regardless of locale.
            if (!os.contains("win")) {
                return StandardCharsets.UTF_8; // Unix/Linux typically uses UTF-8
            }

            // Windows: Extract the active code page
            try {
                Process chcpProcess = new ProcessBuilder("cmd", "/c", "chcp").start();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(chcpProcess.getInputStream(), StandardCharsets.UTF_8))) {
                    // Only the first line of the chcp output is read.
                    String line = reader.readLine();
                    chcpProcess.waitFor();

                    if (line != null) {
                        // Extract codepage number from the output (e.g., "Active code page: 850")
                        String codePageStr = line.replaceAll("\\D+", "");
                        int codePage = Integer.parseInt(codePageStr);
                        return mapWindowsCodePageToCharset(codePage);
                    }
                }
            } catch (IOException | InterruptedException | NumberFormatException e) {
                e.printStackTrace();
            }

            // Fallback: Windows-1252
            return Charset.forName("Windows-1252");
        }

        private Charset mapWindowsCodePageToCharset(int codePage) {
            return switch (codePage) {
                case 65001 -> StandardCharsets.UTF_8; // UTF-8
                case 850 -> Charset.forName("Cp850");             // CP850
                case 437 -> Charset.forName("IBM437");            // CP437
                case 1252 -> Charset.forName("Windows-1252");     // CP1252
                // Unknown code pages use the JVM default, not the Windows-1252 used when detection
                // fails.
                default -> Charset.defaultCharset();          // JAVA default
            };
        }
    }	
	 

	/**
	 * Open a path in a browser.
	 * @param url   Path to open
	 * @return TRUE, if the path could be opened in a browser
	 */
	public static boolean openPage(String url) {
		if(url == null || url.isEmpty())
			return false;

		// Only spaces and plus signs are escaped, so "a b+c" becomes "a%20b%2Bc" and the "+" is
		// not read as a space. Existing "%" escapes pass unchanged.
		final String safeUrl = url.replace(" ", "%20").replace("+", "%2B");

		URI uri = null;
		try {
			// Other characters that are illegal in a URI make create throw, which gives false.
			uri = URI.create(safeUrl);
		}catch(IllegalArgumentException ex) {
			// not a valid URI
			return false;				
		}

		return openPage(uri);
	}

    /**
     * Open the specified page uri in the default browser.
     * @param uri   path to open in a browser (e.g. html-file)
     * @return TRUE, if the page could be opened in a browser
     */
    public static boolean openPage( final URI uri ) {

        if(uri == null)
            return false;

        // A headless environment, or a desktop without BROWSE, gives false without trying.
        if (Desktop.isDesktopSupported()) {
            final Desktop desk = Desktop.getDesktop();
            if (desk.isSupported(Desktop.Action.BROWSE)) {
                try {
                    desk.browse(uri);
                    return true;
                } catch(final IOException e) {
                    return false;
                }
            }
        }
        return false;
    }
 
   
    /**
     * Get the path for the local application data folder (AppData/Local).<br>
     * This is a folder for the *user* to save application content.
     * @return the local application data folder for the current user
     * @throws IllegalStateException if the folder cannot be determined
     */
    public static @NonNull String getLocalAppData() {
        String localAppData = System.getenv("LOCALAPPDATA");

        // LOCALAPPDATA is used only when it names an existing directory.
        if (localAppData != null && Files.isDirectory(Path.of(localAppData))) {
            // On Windows, resolve the real path of the folder
            return System.getProperty("os.name", "").startsWith("Windows")
                    ? WindowsLocalAppDataResolver.resolve(localAppData) : localAppData;
        }

        // Continue if LOCALAPPDATA is invalid or not a directory
        // Fallback to USERPROFILE with AppData\Local
        String userProfile = System.getenv("USERPROFILE");
        if (userProfile != null) {
            // This path is not checked for existence.
            return Path.of(userProfile, "AppData", "Local").toString();
        }

        // This is reached when LOCALAPPDATA is unusable and USERPROFILE is unset.
        throw new IllegalStateException("Unable to determine the local application data folder");
    }
   



	
	
    /**
     * Launch the OS-default program to edit the specified file.
     * @param pFile     text-file (or a resource) to edit
     * @throws NoSuchFileException
     *         There is no such file
     * @throws UnsupportedOperationException
     *         File-handling or text editing isn't supported
     */
    public static void openDefaultEditor( final File pFile)
    		throws NoSuchFileException, UnsupportedOperationException {
        // A null file is ignored without an exception.
        if (pFile == null)
            return;

        if (!pFile.exists()) {
            throw new NoSuchFileException(pFile.getAbsolutePath());
        }
        
        // launch OS's default program for the specified file
        try {
        	if (Desktop.isDesktopSupported()) {
        	    // AWT launches the default program for the file type
        		Desktop.getDesktop().open(new File(pFile.getAbsolutePath()));
        		return;
        	}
		} catch (IOException e) {
            // try the Windows file protocol handler below
        }
        
        // This is reached on any OS when Desktop is unsupported or opening failed; where rundll32
        // is absent, start throws IOException. Success only means the process started.
        try {
        	// Windows: open the file with its associated program
        	new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", pFile.getAbsolutePath()).start();
        	return;
        } catch (IOException e) {
        	// fallback  
		}
        throw new UnsupportedOperationException("Cannot open "+pFile.getName()+" with default editor.");
    }


    public static boolean isWindowsX64() {
        String os = System.getProperty("os.name").toLowerCase();
        String arch = System.getProperty("os.arch").toLowerCase();

        // os.arch reports the JVM's architecture, so a 32-bit JVM on 64-bit Windows gives false.
        return os.contains("win") && (arch.contains("amd64") || arch.contains("x86_64"));
    }	
	
}
