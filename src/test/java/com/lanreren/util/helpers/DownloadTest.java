/*
 * Runs downloads against a loopback HttpServer and checks ConnectionHelper's network lock, a list
 * of reason numbers kept in user Preferences. The lock must stop requests before they start and
 * abort transfers already running. start makes deterministic random content and records its
 * SHA-256 through FileHelper. It serves that content under /file, a slow stream under /slow and
 * 404 elsewhere. Each test sets or clears the lock itself, and restoreLock puts back the value
 * found when the class loaded. CertificateHelperTest shares lock and SAVED_LOCK.
 */
package com.lanreren.util.helpers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanreren.util.gui.DownloadFileGui;
import com.lanreren.util.gui.ProgressCmdline;
import com.lanreren.util.lang.NetworkAccessLockedException;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Downloads from a loopback server, through the network lock of ConnectionHelper.
 */
class DownloadTest {

	/**
	 * The reason number passed with every download here; a lock list containing 7 blocks them.
	 */
	static final int REASON = 7;
	/**
	 * Filled in start; large enough that the transfer is not a single tiny write.
	 */
	static final byte[] CONTENT = new byte[300_000];
	/**
	 * The node ConnectionHelper reads its lock from. Writes here change the real user preference,
	 * which is why the prior value is saved and restored.
	 */
	static final Preferences PREFERENCES = Preferences.userNodeForPackage(ConnectionHelper.class);
	/**
	 * The lock as the tests found it, restored after each one.
	 */
	static final String SAVED_LOCK = PREFERENCES.get(ConnectionHelper.NETWORK_LOCK_PREFERENCE, null);
	static HttpServer server;
	static String base;
	static String sha;

	@TempDir
	Path folder;

	@BeforeAll
	static void start() throws Exception {
		// Seed 1 gives the same bytes, and so the same hash, on every run.
		new Random(1).nextBytes(CONTENT);
		Path file = Files.createTempFile("content", ".bin");
		Files.write(file, CONTENT);
		// The expected hash comes from FileHelper itself by way of a temporary file that is
		// removed again.
		sha = FileHelper.sha256(file);
		Files.delete(file);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A cached pool lets the slow handler run beside other requests. Without an executor,
		// HttpServer handles exchanges on its single dispatcher thread.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.createContext("/file", exchange -> {
			// Declaring the exact length gives the client a known total.
			exchange.sendResponseHeaders(200, CONTENT.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(CONTENT);
			}
		});
		// A body trickling for at most 10 seconds, long enough to lock the network meanwhile.
		server.createContext("/slow", exchange -> {
			// Length 0 selects chunked transfer with no declared total.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				// 200 writes of 1024 bytes with 50 ms pauses give the 10-second maximum.
				for (int i = 0; i < 200; i++) {
					out.write(new byte[1024]);
					out.flush();
					Thread.sleep(50);
				}
			} catch (IOException | InterruptedException e) {
				// the client went away
			}
		});
		server.start();
		base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	@AfterEach
	void restoreLock() {
		lock(SAVED_LOCK);
	}

	/**
	 * Null removes the key, which means unlocked. Otherwise the text is stored as given, in the
	 * comma-separated form the tests use.
	 */
	static void lock(String pReasons) {
		if (pReasons == null) {
			PREFERENCES.remove(ConnectionHelper.NETWORK_LOCK_PREFERENCE);
		} else {
			PREFERENCES.put(ConnectionHelper.NETWORK_LOCK_PREFERENCE, pReasons);
		}
	}

	@Test
	void networkLockIsPerReason() {
		lock(null);
		assertFalse(ConnectionHelper.isNetworkLocked());
		assertDoesNotThrow(() -> ConnectionHelper.checkNetworkAccess(REASON, URI.create(base)));
		// Spaces around entries are tolerated. Reason 8 is not listed, so it is allowed, while 7
		// is refused and the exception reports it.
		lock(" 3, 7 ");
		assertTrue(ConnectionHelper.isNetworkLocked());
		assertDoesNotThrow(() -> ConnectionHelper.checkNetworkAccess(8, URI.create(base)));
		NetworkAccessLockedException locked = assertThrows(NetworkAccessLockedException.class,
				() -> ConnectionHelper.checkNetworkAccess(REASON, URI.create(base)));
		assertEquals(REASON, locked.getReason());
		assertThrows(NetworkAccessLockedException.class, () -> ConnectionHelper.getHttpStreamResponse(REASON, base + "/file"));
	}

	@Test
	void headlessResolveDownloadsVerifiesAndCleansUp() throws IOException {
		lock(null);
		Path app = folder.resolve("app");
		Path user = folder.resolve("user");
		// Neither folder exists yet, so the file is downloaded into the user folder under the
		// given name and returned as an absolute path.
		Path resolved = FileHelper.resolveRemoteFileHeadless(REASON, base + "/file", "data.bin", app, user, sha, "data");
		assertEquals(user.resolve("data.bin").toAbsolutePath(), resolved);
		assertArrayEquals(CONTENT, Files.readAllBytes(resolved));
		// Found in the user folder, then in the bundled folder: no download.
		assertEquals(resolved, FileHelper.resolveRemoteFileHeadless(REASON, base + "/none", "data.bin", app, user, "bad", "data"));
		Files.createDirectories(app);
		Files.writeString(app.resolve("data.bin"), "bundled");
		assertEquals(app.resolve("data.bin").toAbsolutePath(),
				FileHelper.resolveRemoteFileHeadless(REASON, base + "/none", "data.bin", app, user, "bad", "data"));

		IOException wrongHash = assertThrows(IOException.class,
				() -> FileHelper.resolveRemoteFileHeadless(REASON, base + "/file", "other.bin", null, user, "00" + sha.substring(2), "data"));
		assertTrue(wrongHash.getMessage().contains("Invalid SHA-256"));
		assertFalse(Files.exists(user.resolve("other.bin")));

		IOException missing = assertThrows(IOException.class,
				() -> FileHelper.resolveRemoteFileHeadless(REASON, base + "/missing", "missing.bin", null, user, null, "data"));
		assertTrue(missing.getMessage().contains("HTTP 404"), missing.getMessage());
		assertFalse(Files.exists(user.resolve("missing.bin")));
	}

	@Test
	void downloadFileHeadlessReplacesTargetOnlyWhenHashMatches() throws IOException {
		lock(null);
		Path target = folder.resolve("sub/model.bin");
		Files.createDirectories(target.getParent());
		Files.writeString(target, "old");
		// A hash mismatch must keep the old target content and leave no model.bin.tmp beside it.
		// Only a matching download replaces the file.
		assertThrows(IOException.class, () -> FileHelper.downloadFileHeadless(REASON, base + "/file", target, "ff" + sha.substring(2)));
		assertEquals("old", Files.readString(target));
		assertFalse(Files.exists(folder.resolve("sub/model.bin.tmp")));
		FileHelper.downloadFileHeadless(REASON, base + "/file", target, sha);
		assertArrayEquals(CONTENT, Files.readAllBytes(target));
	}

	@Test
	void lockDuringDownloadAbortsIt() throws Exception {
		lock(null);
		Path target = folder.resolve("plain.bin");
		// A plain command-line download first, to show the path works before the lock is tested.
		DownloadFileGui.performDownload(REASON, base + "/file", target, "plain", new ProgressCmdline());
		assertArrayEquals(CONTENT, Files.readAllBytes(target));

		Path slow = folder.resolve("slow.bin");
		// The slow download runs on another thread so the test can lock the network midway.
		CompletableFuture<Void> download = CompletableFuture.runAsync(() -> {
			try {
				DownloadFileGui.performDownload(REASON, base + "/slow", slow, "slow", new ProgressCmdline());
			} catch (IOException | URISyntaxException e) {
				throw new IllegalStateException(e);
			}
		});
		// After half a second the partial target exists. Locking with a list that includes REASON
		// then makes the transfer fail within 5 seconds with the lock exception as cause, and the
		// partial file is deleted.
		Thread.sleep(500);
		assertTrue(Files.exists(slow));
		lock("1," + REASON);
		ExecutionException aborted = assertThrows(ExecutionException.class, () -> download.get(5, TimeUnit.SECONDS));
		assertTrue(aborted.getCause() instanceof NetworkAccessLockedException, aborted.toString());
		assertFalse(Files.exists(slow));
	}

	@Test
	void downloadInProgressWindow() throws Exception {
		lock(null);
		Path offEdt = folder.resolve("off-edt.bin");
		// Called off the event thread, downloadBlocking returns only when the file is complete.
		DownloadFileGui.downloadBlocking(REASON, base + "/file", offEdt.toString(), "off the event thread");
		assertArrayEquals(CONTENT, Files.readAllBytes(offEdt));

		Path onEdt = folder.resolve("on-edt.bin");
		Exception[] failure = new Exception[1];
		// On the event thread the call still blocks until done. A 404 is rethrown as an
		// IOException and leaves no file. The array carries the exception out of the lambda.
		SwingUtilities.invokeAndWait(() -> {
			try {
				DownloadFileGui.downloadBlocking(REASON, base + "/missing", onEdt.toString(), "on the event thread");
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		assertTrue(failure[0] instanceof IOException && failure[0].getMessage().contains("HTTP 404"), String.valueOf(failure[0]));
		assertFalse(Files.exists(onEdt));
		SwingUtilities.invokeAndWait(() -> {
			try {
				DownloadFileGui.downloadBlocking(REASON, base + "/file", onEdt.toString(), "on the event thread");
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		assertArrayEquals(CONTENT, Files.readAllBytes(onEdt));

		// The windowed resolveRemoteFile, with no app folder, downloads into the user folder and
		// verifies the hash.
		Path resolved = FileHelper.resolveRemoteFile(REASON, base + "/file", "window.bin", null, folder.resolve("user"), sha, "window");
		assertArrayEquals(CONTENT, Files.readAllBytes(resolved));
	}
}
