/*
 * Wraps a password string so it travels as its own type; EMPTY holds the empty password.
 */
package com.lanreren.util.project;

import org.jspecify.annotations.NullMarked;

/**
 * Type to keep a password.
 *
 */
@NullMarked
public final class PassString
{
	private String password;

	public static final PassString EMPTY = new PassString("");

	private PassString(String pString)
	{
		this.password = pString;
	}

	public static PassString of(String raw)
	{
		// The literal text "null" is refused, while a null reference is accepted and counts as
		// empty in isEmpty().
		if ((raw != null) && ("null".equals(raw)))
		{
			throw new IllegalStateException("A password must be provided");
		}
		return new PassString(raw);
	}

	public boolean isEmpty()
	{
		return (password == null || password.isEmpty());
	}

	@Override
	public String toString()
	{
		return password;
	}

	public static PassString of(char[] raw)
	{
		return of(new String(raw));
	}
}
