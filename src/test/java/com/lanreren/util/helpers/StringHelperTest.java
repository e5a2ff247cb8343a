package com.lanreren.util.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * StringHelper, XmlHelper and LambdaChar.
 */
class StringHelperTest {

	@Test
	void bullets() {
		assertTrue(StringHelper.isBullet('-', ' '));
		assertFalse(StringHelper.isBullet('-', 'x'));
		assertTrue(StringHelper.isBullet("  \u2022 item"));
		assertFalse(StringHelper.isBullet("-x"));
		assertTrue(StringHelper.isBullet("o"));
		assertEquals('\u2022', StringHelper.getBullet(" \u2022"));
		assertEquals(0, StringHelper.getBullet("-x"));
		assertTrue(StringHelper.isBulletLine("  - item"));
		assertTrue(StringHelper.isBulletLine("o  item"));
		assertFalse(StringHelper.isBulletLine("o - x"), "after an o bullet comes a letter or digit");
		assertFalse(StringHelper.isBulletLine("\t-\tx\ty"), "more than one tab");
		assertFalse(StringHelper.isBulletLine("-"));
	}

	@Test
	void blanksAndTrimming() {
		assertTrue(StringHelper.isBlank('\u00A0'));
		assertFalse(StringHelper.isBlank('\u0001'));
		assertTrue(StringHelper.isTrimEmpty(" \u0001\u00A0"));
		assertFalse(StringHelper.isBlank((String) "\u0001"));
		assertTrue(StringHelper.isBlank((CharSequence) null));
		assertTrue(StringHelper.isSpace('\u00A0'));
		StringBuilder untouched = new StringBuilder("abc");
		assertSame(untouched, StringHelper.trim(untouched));
		assertEquals("a b", StringHelper.trim((CharSequence) new StringBuilder("\u00A0 a b\t\u0001")).toString());
		assertEquals("", StringHelper.trim((String) null));
		assertEquals("x", StringHelper.trim("\u00A0x\n"));
		assertEquals("a\nb ", StringHelper.trimRightLines("a \r\n\nb "));
	}

	@Test
	void regionsCompareSpaceAndNonBreakingSpaceAlike() {
		assertTrue(StringHelper.regionMatches("xa b", 1, "a\u00A0b", 0, 3));
		assertFalse(StringHelper.regionMatches("xa b", 2, "a b", 0, 3), "past the end");
		assertFalse(StringHelper.regionMatches("xa b", -1, "a b", 0, 1));
		assertTrue(StringHelper.regionMatchesNoCase("xA\u00A0B", 1, "a b", 0, 3));
		assertFalse(StringHelper.regionMatchesNoCase("xA C", 1, "a b", 0, 3));
		assertTrue(StringHelper.startsWith("say hello", "hello", 4));
		assertFalse(StringHelper.startsWith("say hello", "hello", 5));
	}

	@Test
	void naturalOrder() {
		List<String> names = new ArrayList<>(List.of("file10", "file9", "file1", "a01", "a1", "b", "a"));
		names.sort(new StringHelper.NaturalComparator());
		assertEquals(List.of("a", "a1", "a01", "b", "file1", "file9", "file10"), names);
	}

	@Test
	void conversions() {
		assertEquals("ab", StringHelper.cleanUTF8("a\uF8E7b"));
		assertEquals("<html><u>u</u> <b>b</b> <i>i</i><br>x</html>", StringHelper.toHtml(" __u__ *b* _i_\nx\n"));
		assertEquals("<HTML>kept</HTML>", StringHelper.toHtml("<HTML>kept</HTML>"));
		assertEquals("abc-def-g", StringHelper.chunkAndJoin("abcdefg", 3, "-"));
		assertEquals("", StringHelper.chunkAndJoin("", 3, "-"));

		assertEquals("&lt;a href=&apos;x&apos;&gt;&#233;  &quot;&amp;\t&lt;/a&gt;", XmlHelper.escape("<a href='x'>\u00e9\u0001\uD83D\"&\t</a>"));
		assertEquals("a <\u00e9  \uFFFD", XmlHelper.escapeNonPrintable("a\u0001<\u00e9\uD83D\uFFFE\uFFFD"));
		assertNull(XmlHelper.escape(null));

		LambdaChar none = new LambdaChar();
		assertFalse(none.hasValue());
		none.set('x');
		assertTrue(none.hasValue());
		assertEquals("x", none.toString());
	}
}
