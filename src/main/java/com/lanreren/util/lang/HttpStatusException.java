package com.lanreren.util.lang;

import java.io.IOException;
import java.net.URI;

/**
 * This exception is used when loading a resource located at a URL fails. It retains the status id of the response.
 */
public final class
HttpStatusException extends IOException
{
  /**
   * Stays null when the message-only constructor is used, so getUri() can return null.
   */
  private final URI uri;
  private final int statusCode;

  /**
   * Instantiates an exception with the specified message and status code.
   * @param newStatusCode HTTP status code.
   * @param message Error message.
   */
  public HttpStatusException(int newStatusCode, String message)
  {
    super(message);
    statusCode = newStatusCode;
    uri = null;
  }

  /**
   * Instantiates an exception with a standard message and status code.
   * @param newStatusCode HTTP status code
   * @param newUrl URL that generated the error message.
   */
  public HttpStatusException(int newStatusCode, URI newUrl) {
    // A null URI throws NullPointerException here. toASCIIString() escapes non-ASCII characters,
    // so the message is plain ASCII.
    super(String.format("HTTP error %d for %s", newStatusCode, newUrl.toASCIIString()));
    statusCode = newStatusCode;
    uri = newUrl;
  }

  /**
   * Instantiates an exception with the given message and status code.
   * @param newStatusCode HTTP status code
   * @param newUrl URL that generated the error message.
   * @param message Error message.
   */
  public HttpStatusException(int newStatusCode, URI newUrl, String message)
  {
    super(message);
    statusCode = newStatusCode;
    uri = newUrl;
  }
  /**
   * Returns the URL that generated the exception.
   * @return URI
   */
  public URI getUri() {
    // Null after the two-argument message constructor, or when a null URI was passed to the
    // three-argument one.
    return uri;
  }

  /**
   * Returns the HTTP status of the response received from the URL.
   * @return integer
   */
  public int getStatusCode()
  {
    return statusCode;
  }
}
