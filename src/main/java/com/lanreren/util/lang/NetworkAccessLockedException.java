/*
 * Runtime exception carrying an integer reason code, which is both stored for getReason and
 * written into the message.
 */
package com.lanreren.util.lang;

public final class
NetworkAccessLockedException extends RuntimeException
{
  private static final long serialVersionUID = 1L;
  private final int reason;
  
  public NetworkAccessLockedException(int pReason)
  {
    super("Network access is locked for functional reason " + pReason + ".");
    reason = pReason;
  }
  
  public int getReason()
  {
    return reason;
  }
}
