/*
 * Gates every outgoing HTTP GET on a per-reason lock read from user preferences, then sends it
 * through one shared HttpClient that follows redirects. getHttpStreamResponse checks the lock
 * before connecting, so a locked reason fails without any network traffic. A response outside 2xx
 * has its body closed and becomes HttpStatusException.
 */
package com.lanreren.util.helpers;

import com.lanreren.util.lang.HttpStatusException;
import com.lanreren.util.lang.NetworkAccessLockedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.prefs.Preferences;

/**
 * Network access of the application. Access can be locked per functional reason, a number naming
 * the module that wants the network; the lock is a user preference, read afresh at every call.
 */
public final class ConnectionHelper
{
  /**
   * Key, in the preference node of this class's package, of the locked reason numbers separated
   * by commas, for example "3,7". Missing or blank means unlocked.
   */
  public static final String     NETWORK_LOCK_PREFERENCE   = "network.locked.reasons";

  /**
   * Shared by every call; the NORMAL policy follows redirects except from HTTPS to HTTP.
   */
  private static final HttpClient CLIENT = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

  private ConnectionHelper()
  {
  }

  /**
   * Sends a GET request, following redirects, once access is granted for pReason.
   *
   * @param pReason
   *          Network access module that wants to access the URL.
   * @param pUrl
   *          URL to read.
   * @return The response, whose body is a stream the caller must close.
   * @throws HttpStatusException
   *           Thrown for a status outside 2xx.
   * @throws NetworkAccessLockedException
   *           Thrown when access is locked for pReason.
   */
  public static HttpResponse<InputStream> getHttpStreamResponse(int pReason, String pUrl)
    throws IOException
  {
    // A malformed URL throws IllegalArgumentException here, before the lock is checked.
    final URI uri = URI.create(pUrl);
    checkNetworkAccess(pReason, uri);
    try {
      final HttpResponse<InputStream> response = CLIENT.send(HttpRequest.newBuilder(uri).GET().build(),
          HttpResponse.BodyHandlers.ofInputStream());
      if (response.statusCode() < 200 || response.statusCode() > 299) {
        // Closed here because the caller receives no response it could close.
        response.body().close();
        throw new HttpStatusException(response.statusCode(), uri);
      }
      return response;
    } catch (InterruptedException e) {
      // Restores the interrupt flag so that callers further up still see the interruption.
      Thread.currentThread().interrupt();
      throw new InterruptedIOException("Interrupted while connecting to " + pUrl);
    }
  }

  /**
   * @return {@code true} while network access is locked for at least one reason.
   */
  public static boolean isNetworkLocked()
  {
    // True when any reason is locked, including reasons other than the caller's.
    return getLockedReasons().length > 0;
  }

  /**
   * Returns when access is granted for pReason.
   *
   * @throws NetworkAccessLockedException
   *           Thrown when access is locked for pReason.
   */
  public static void checkNetworkAccess(int pReason, URI pUri)
  {
    if (Arrays.stream(getLockedReasons()).anyMatch(reason -> reason == pReason)) {
      throw new NetworkAccessLockedException(pReason);
    }
  }

  private static int[] getLockedReasons()
  {
    // Read on every call, so a changed preference takes effect at once; a missing key gives "".
    final String reasons = Preferences.userNodeForPackage(ConnectionHelper.class).get(NETWORK_LOCK_PREFERENCE, "");
    // Example: " 3, ,7" splits into " 3", " ", "7"; the blank part is dropped and trim gives [3,
    // 7]. An empty string gives []. A non-numeric part throws NumberFormatException.
    return Arrays.stream(reasons.split(","))
        .filter(reason -> !reason.isBlank())
        .mapToInt(reason -> Integer.parseInt(reason.trim()))
        .toArray();
  }
}
