/*
 * Pins down how globs and plain text are turned into Java regular expressions, how a regex is
 * reversed into a sample string it matches, and how PrefixMatherHelper decides whether a partial
 * input can still grow into a match. Each result is checked either against an exact expected
 * pattern or by feeding the produced string back through Pattern.matches or matchesGlob.
 */
package com.lanreren.util.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class RegexpHelperTest {

	@Test
	void globsBecomeRegularExpressions() {
		// In this form * becomes a run of anything but space, tab and no-break space, the dot is
		// escaped, and the braces become a non-capturing alternation.
		assertEquals("[^ \\t\\u00A0]*\\.(?:jpg|png)", RegexpHelper.convertGlobToRegex("*.{jpg,png}"));
		assertTrue(RegexpHelper.matchesGlob("*.{jpg,png}", "photo.png"));
		assertFalse(RegexpHelper.matchesGlob("*.{jpg,png}", "my photo.png"), "wildcards do not match blanks");
		// [!a] negates the class, ? takes any one character and the backslash makes the comma
		// literal, so bx,c fits and ax,c fails only at the first class.
		assertTrue(RegexpHelper.matchesGlob("[!a]?\\,c", "bx,c"));
		assertFalse(RegexpHelper.matchesGlob("[!a]?\\,c", "ax,c"));
		assertTrue(RegexpHelper.matchesGlob("[^a]", "^"), "a leading ^ stays literal in a glob class");
		assertFalse(RegexpHelper.matchesGlob(null, "x"));
		assertThrows(IllegalArgumentException.class, () -> RegexpHelper.matchesGlob("{a,b", "a"));
		assertThrows(IllegalArgumentException.class, () -> RegexpHelper.glob2Regex("[ab"));
		assertEquals("a.c", RegexpHelper.glob2Regex("a?c"));
		// simpleGlob2Regex escapes brackets instead of reading a class, and its * becomes .*,
		// which also spans blanks, unlike the convertGlobToRegex form.
		assertEquals("a\\[1\\].*(?:x|y)", RegexpHelper.simpleGlob2Regex("a[1]*{x,y}"));
	}

	@Test
	void textBecomesALiteralExpression() {
		String text = "a.b\\c (1+2)*[x]? {y} $^|";
		assertEquals("a\\.b\\\\c", RegexpHelper.convertTextToRegex("a.b\\c"));
		assertTrue(Pattern.matches(RegexpHelper.convertTextToRegex(text), text));
	}

	@Test
	void reverseFindsAMatchingString() {
		for (String regex : new String[] { "[a-c]{2}x\\d", "(foo|ba+r)-[^A-Z]", "^x\\w@(com|org)$", "a{10}" }) {
			String found = RegexpHelper.reverseRegex(regex);
			assertTrue(found != null && Pattern.matches(regex, found), regex + " gave " + found);
		}
		String glob = "ab*c?[0-9]";
		assertTrue(RegexpHelper.matchesGlob(glob, RegexpHelper.reverseGlob(glob)));
		assertNull(RegexpHelper.reverseRegex("a(?=b)"), "unsupported syntax");
		// With the leading true flag the unsupported expression comes back unchanged instead of
		// null.
		assertEquals("a(?=b)", RegexpHelper.reverseRegex(true, "a(?=b)"));
		assertEquals("", RegexpHelper.reverseRegex(""));
	}

	@Test
	void prefixMatcher() {
		PrefixMatherHelper matcher = new PrefixMatherHelper("ab(c|d)*e$");
		// A prefix matches when the first n chars could begin a full match; abcdc still awaits its
		// closing e.
		assertTrue(matcher.matchesPrefix("abcdc".toCharArray(), 5));
		assertTrue(matcher.matchesPrefix("abdxx".toCharArray(), 3), "only the given length is read");
		assertFalse(matcher.matchesPrefix("abx".toCharArray(), 3));
		assertFalse(matcher.matchesPrefix("abee".toCharArray(), 4), "nothing follows $");
		assertTrue(new PrefixMatherHelper("[^\\d\\s]{2,3}").matchesPrefix("ab".toCharArray(), 2));
		assertFalse(new PrefixMatherHelper("[^\\d\\s]{2,3}").matchesPrefix("a1".toCharArray(), 2));
		// Three a's exceed the upper bound of two, so no continuation can match.
		assertFalse(new PrefixMatherHelper("a{1,2}").matchesPrefix("aaa".toCharArray(), 3));
		// Refused are an unclosed bound, unbalanced groups, an empty class, a lazy quantifier, a
		// back-reference, a word boundary and reversed bounds or ranges.
		for (String refused : new String[] { "a{2", "(a", "a)", "[]", "a*?", "\\1", "\\bword", "a{3,1}", "[z-a]" }) {
			assertThrows(IllegalArgumentException.class, () -> new PrefixMatherHelper(refused), refused);
		}
	}
}
