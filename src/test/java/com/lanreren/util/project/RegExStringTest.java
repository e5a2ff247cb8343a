/*
 * Checks RegExString, a regular expression kept as text behind a marker prefix in its encoded
 * form, and the password wrapper PassString; both refuse the literal text null.
 */
package com.lanreren.util.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RegExStringTest {

	@Test
	void encodedRegularExpressions() {
		RegExString regex = RegExString.ofRaw("a+b");
		// encode puts the marker before the expression; ofEncoded also accepts a second, longer
		// marker, and refuses text with no marker or null.
		assertEquals("!#!REGEX!#!a+b", regex.encode());
		assertEquals(regex, RegExString.ofEncoded(regex.encode()));
		assertEquals("x|y", RegExString.ofEncoded("!#!RegExString_MAGIC!#!x|y").expression());
		assertThrows(IllegalStateException.class, () -> RegExString.ofEncoded("a+b"));
		assertThrows(IllegalStateException.class, () -> RegExString.ofEncoded(null));
		// A raw expression may not already carry the marker.
		assertThrows(IllegalStateException.class, () -> RegExString.ofRaw("!#!REGEX!#!a"));
		assertThrows(IllegalStateException.class, () -> RegExString.ofRaw("null"));
		// check matches the whole text and gives false for null input, but a RegExString holding
		// null throws when checked.
		assertTrue(regex.check("aab"));
		assertFalse(regex.check("aabc"), "the whole text must match");
		assertFalse(regex.check(null));
		assertThrows(IllegalStateException.class, () -> RegExString.ofRaw(null).check("x"));
		assertTrue(RegExString.ofRaw(" ").isBlank());
		assertThrows(UnsupportedOperationException.class, regex::toString);
	}

	@Test
	void passwords() {
		assertEquals("secret", PassString.of("secret".toCharArray()).toString());
		assertTrue(PassString.EMPTY.isEmpty());
		assertFalse(PassString.of("x").isEmpty());
		assertThrows(IllegalStateException.class, () -> PassString.of("null"));
	}
}
