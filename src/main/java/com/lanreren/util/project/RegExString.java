package com.lanreren.util.project;

import org.jspecify.annotations.NonNull;

/**
 * Wrapper for regular expression strings.
 *
 * It is possible to encode a regular expression string with
 * a magic prefix, so that these values can be put into property
 * files.
 * In order to 'decode' the internal regular expression string, just use the
 * method {@link RegExString#ofEncoded( String )}.
 *
 */
public record RegExString(String expression) {
	
	private static final String MAGIC = "!#!REGEX!#!";

	private static final String MAGIC_OLD = "!#!RegExString_MAGIC!#!";

	/**
	 * A constant holding a RegExString instance with an empty expression.
	 */
	public static final RegExString EMPTY = new RegExString("");

	/**
	 * Creates a RegExString if the magic prefix is detected and
	 * leaves just the RegEx string following it.
	 *
	 * @param magicEncoded The magic encoded regular expression string instance
	 * @return The decoded RegExString instance
	 * @throws IllegalStateException if the value is <code>null</code> or has no known magic prefix
	 */
	public static RegExString ofEncoded(String magicEncoded) {
		if (magicEncoded == null) {
			throw new IllegalStateException("A magic encoded regular expression must be provided");
		}
		String value;
		// Both prefixes are accepted on read, but encode writes only MAGIC. Neither prefix starts
		// with the other, so the order of the checks does not change the result.
		if (magicEncoded.startsWith(MAGIC_OLD)) {
			value = magicEncoded.substring(MAGIC_OLD.length());
		} else if (magicEncoded.startsWith(MAGIC)) {
			value = magicEncoded.substring(MAGIC.length());
		} else {
			throw new IllegalStateException("Wrong magic for encoded regular expression");
		}
		return new RegExString(value);
	}

	/**
	 * Rejects text that already carries a prefix, so encoded values are never wrapped twice. The
	 * literal "null" is also rejected. A null argument is accepted and gives a null expression.
	 */
	public static @NonNull RegExString ofRaw(String raw) {
		if (raw != null &&
				(raw.startsWith(MAGIC) || raw.startsWith(MAGIC_OLD) || "null".equals(raw))) {
			throw new IllegalStateException("A non-encoded regular expression must be provided");
		}
		return new RegExString(raw);
	}

	/**
	 * Encodes the internal expression into a magic encoded string
	 *
	 * @return The magic encoded regular expression string
	 */
	public String encode() {
		// For example, expression "a.*" becomes "!#!REGEX!#!a.*", which ofEncoded turns back into
		// "a.*".
		return new StringBuilder(MAGIC).append(expression).toString();
	}

	public boolean isBlank() {
		// A null expression counts as blank.
		return expression == null || expression.isBlank();
	}

	public boolean check(String text) {
		if (text == null)  return false;
		if (expression == null) {
			throw new IllegalStateException("Cannot call matches on null regex.");
		}

		// String.matches needs the whole text to match. For example, expression "a" gives false
		// for "abc".
		return text.matches(expression);
	}

	@Override
	public String toString() {
		// Throws so that string concatenation cannot silently use the wrapper. Use expression() or
		// encode() instead.
		throw new UnsupportedOperationException("Use RegExString.expression() instead of toString().");
	}

}
