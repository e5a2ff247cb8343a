package com.lanreren.util.gui;

import com.lanreren.util.helpers.ConnectionHelper;
import com.lanreren.util.helpers.FileHelper;
import com.lanreren.util.lang.HttpStatusException;
import com.lanreren.util.lang.NetworkAccessLockedException;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * `DownloadFileGui` is a utility class to download file from the remote server.
 */
public final class DownloadFileGui {

    private static Logger LOGGER = LoggerFactory.getLogger(DownloadFileGui.class);

    private DownloadFileGui() {
        // Utility class
    }

    /**
     * Blocks the caller until the download ends. On the event dispatch thread the work runs on a
     * separate thread while a modal dialog keeps the event loop running.
     */
    public static void downloadBlocking(int pReason, String fileUrl, String saveTo, String pFileDescription) throws URISyntaxException, IOException {

        Image img = Toolkit.getDefaultToolkit().getImage(DownloadFileGui.class.getResource("/cloud-download.png"));

        final ProgressDialogGui ui = new ProgressDialogGui("Downloading…", img);

        if (SwingUtilities.isEventDispatchThread()) {

            // empty modal blocker dialog (no text)
            JDialog blocker = new JDialog((JFrame) null, "Downloading…", Dialog.ModalityType.APPLICATION_MODAL);
            blocker.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            // A zero-size dialog stays invisible but is still modal, so setVisible below blocks
            // and input to other windows is cut off.
            blocker.setSize(0, 0);
            blocker.setLocationRelativeTo(null);

            // A one-element array carries the worker's exception out of the lambda. It is written
            // before the dispose is queued, so it is set by the time setVisible returns.
            final Exception[] ex = new Exception[1];

            Thread worker = new Thread(() -> {
                try {
                    performDownload(pReason, fileUrl, Path.of(saveTo), pFileDescription, ui);
                }
                catch (Exception e) {
                    ex[0] = e;
                }
                finally {
                    // Disposing the blocker is what makes setVisible(true) return; both calls must
                    // run on the event dispatch thread.
                    SwingUtilities.invokeLater(() -> {
                        ui.hide();
                        blocker.dispose();
                    });
                }
            }, "download-worker");
            worker.start();

            // Show blocking dialog (EDT stays responsive but nothing else is clickable because the dialog is modal)
            blocker.setVisible(true);

            if (ex[0] != null) {
                // IOException thrown e.g. if creating the local file fails
                if (ex[0] instanceof IOException) {
                    throw (IOException) ex[0];
                }
                else if (ex[0] instanceof URISyntaxException) {
                    throw (URISyntaxException) ex[0];
                }
                else if (ex[0] instanceof NetworkAccessLockedException) {
                    throw (NetworkAccessLockedException) ex[0];
                }
                // Every other failure type is wrapped, because this method declares only the two
                // checked types.
                throw new IllegalStateException(ex[0]);
            }
        }
        else {
            try {
                // Off the event dispatch thread the download runs on the calling thread itself.
                performDownload(pReason, fileUrl, Path.of(saveTo), pFileDescription, ui);
            }
            finally {
                SwingUtilities.invokeLater(ui::hide);
            }
        }
    }

    /**
     * Downloads the file located at the specified `remote` URI and stores the results at `local`. `pFileDescription` is
     * the user message for describing the content of the file being downloaded.
     */
    public static void performDownload(int pReason, String remote, Path local, String pFileDescription, ProgressManager ui) throws URISyntaxException, IOException {

        URI remoteUri = new URI(remote);
        ui.note("Server: " + remoteUri.getScheme() + "://" + remoteUri.getAuthority());
        ui.note("File: " + pFileDescription);
        ui.note("Target: " + local.toAbsolutePath().normalize().getParent());

        // Holds a forced abort caused by the network-lock watcher thread
        // The catch block consults this first and rethrows it instead
        // of the generic IOException from closing the stream mid-read,
        // so callers can distinguish an aborted download from a plain HTTP failure.
        AtomicReference<NetworkAccessLockedException> lockException = new AtomicReference<>();

        try {
            Path parent = local.getParent();
            // A relative path with a single name, such as "file.bin", has no parent.
            if (parent == null) {
                throw new IOException(String.format("Failed to locate parent directory of %s", local));
            }
            Files.createDirectories(parent);

            ui.note("Connecting…", 0);

            HttpResponse<InputStream> resp = null;

            try {
                resp = ConnectionHelper.getHttpStreamResponse(pReason, remote);
            }
            catch (HttpStatusException e) {
                // Status failures become IOException with the status code, and the partial-file
                // cleanup below then applies.
                throw new IOException(String.format("Failed to download %s from %s (HTTP %d)", local, remote, e.getStatusCode()));
            }

            // A missing header gives -1, and a length of 0 is also treated as unknown, so only the
            // byte count is shown.
            long length = resp.headers().firstValueAsLong("Content-Length").orElse(-1);
            boolean determinate = length > 0;

            // Current download progress
            ui.noteOnSameLine(0, "Downloading...");

            try (InputStream in = resp.body(); OutputStream out = new BufferedOutputStream(Files.newOutputStream(local))) {

                // Watch for network lock concurrently
                // If it results in being blocked, the inputstream read must be aborted
                Thread lockWatcher = Thread.ofVirtual().name("download-lock-watcher").start(() -> {
                    while (!Thread.currentThread().isInterrupted()) {
                        if (ConnectionHelper.isNetworkLocked()) {
                            try {
                                ConnectionHelper.checkNetworkAccess(pReason, remoteUri); // throws: just what we want!
                                // Access was granted for this reason, so the watcher stops and no
                                // further lock checks happen during this download.
                                return;
                            }
                            catch (NetworkAccessLockedException e) {
                                lockException.set(e); // with this, we know that this was not an IOException from the download itself
                                IOUtils.closeQuietly(in); // unblocks in.read, thus we're not needed anymore
                                return;
                            }
                        }
                        try {
                            Thread.sleep(100);
                        }
                        catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                });

                byte[] buf = new byte[65536];
                long readTotal = 0;
                int r;
                long lastUi = System.nanoTime();
                try {
                    while (true) {
                        NetworkAccessLockedException exception = lockException.get();
                        if (exception != null) { // network locked during download: throw network-lock exception instead of IOException
                            throw exception;
                        }
                        r = in.read(buf);
                        if (r == -1) {
                            break;
                        }

                        // Test immediately (closing Stream in the other thread must not result in buffer-write)
                        exception = lockException.get();
                        if (exception != null) { // network locked during download: throw network-lock exception instead of IOException
                            throw exception;
                        }

                        out.write(buf, 0, r);
                        readTotal += r;

                        // Throttle UI updates to one every ~30 ms
                        long now = System.nanoTime();
                        if (now - lastUi > 30_000_000) {
                            if (determinate) {
                                // Multiplying before dividing keeps precision in long arithmetic:
                                // 52,428,800 of 104,857,600 bytes gives 50. The min caps the value
                                // at 100 if the server sends more than announced.
                                int percent = (int) Math.min(100, (readTotal * 100) / length);
                                // An effectively final copy is needed for the lambda, because
                                // readTotal keeps changing.
                                long rt = readTotal;
                                post(() -> {
                                    ui.setProgress(percent);
                                    ui.noteOnSameLine(percent, "Downloaded: " + humanSize(rt) + " / " + humanSize(length));
                                });
                            }
                            else {
                                // Indeterminate: show total downloaded
                                long rt = readTotal;
                                post(() -> ui.noteOnSameLine("Downloaded: " + humanSize(rt) + "…"));
                            }
                            lastUi = now;
                        }
                    }
                }
                finally {
                    // Interrupting makes the watcher's sleep throw, so it exits on both normal end
                    // and failure.
                    lockWatcher.interrupt();
                }
            }

            // Posted even when the length was unknown, so the bar always ends at 100.
            post(() -> {
                ui.setProgress(100);
                ui.note("Done", 100);
            });

            // Wait until the local path is readable
            FileHelper.waitUntilFileReadable(local, 10_000);
        }
        catch (NetworkAccessLockedException ex) {
            try {
                Files.deleteIfExists(local);
            }
            catch (IOException ignored) {
                // ignore
            }
            throw ex;
        }
        catch (Exception ex) {

            // If the exception was set during a lock of the network, we want this exception to be the thrown one
            NetworkAccessLockedException exception = lockException.get();
            if (exception != null) {
                try {
                    Files.deleteIfExists(local);
                }
                catch (IOException ignored) {
                    // ignore
                }
                throw exception;
            }

            LOGGER.error(ex.getMessage());
            try {
                Files.deleteIfExists(local);
            }
            catch (IOException ignored) {
                // ignore
            }
            ui.note(ex.getMessage(), Color.RED);
            // Any checked non-IO failure is wrapped so only declared types leave the method.
            throw(ex instanceof IOException) ? (IOException) ex : new IOException(ex);
        }
    }

    /**
     * Execute the given Runnable on the UI thread.
     */
    private static void post(Runnable r) {
        // Runs inline on the event dispatch thread so updates there keep their order without being
        // queued.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    /**
     * Divides by 1024 up to TB, for example 1,572,864 gives "1.5 MB". Larger values stay in TB,
     * and the decimal separator follows the default locale.
     */
    private static String humanSize(long bytes) {
        String[] u = {"B","KB","MB","GB","TB"};
        double v = bytes;
        int i = 0;
        while (v >= 1024 && i < u.length - 1) {
            v /= 1024;
            i++;
        }
        return String.format("%.1f %s", v, u[i]);
    }
}
