package com.lanreren.util.helpers;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Stateless helpers; the nested comparator is implicitly public and static.
 */
public interface StringHelper {

	/**
	 * A bullet char counts only when the next char is blank, so "- " qualifies but "-x" does not.
	 */
	public static boolean isBullet(char pChar1, char pChar2) {
		return StringHelper.isBullet(pChar1) && StringHelper.isBlank(pChar2);
	}

	/**
	 * Letter 'o' and the dashes '-', en dash and minus sign are included, so ordinary text can
	 * match. isBulletLine adds an extra check for 'o'.
	 */
	public static boolean isBullet(char pChar) {
		// list of bullet characters
		switch (pChar) {
		case '*' :           // Asterisk
		case '-' :           // Hyphen
		case 'o' :           // lower case letter O
		case '\u2022' :      // 	• - BULLET
		case '\u2023' :      // 	‣ - TRIANGULAR BULLET
		case '\u204C' :      // 	⁌ - BLACK LEFTWARDS BULLET
		case '\u204D' :      // 	⁍ - BLACK RIGHTWARDS BULLET
		case '\u2219' :      // 	∙ - BULLET OPERATOR
		case '\u25CF' :      // 	● - BLACK CIRCLE
		case '\u25D8' :      // 	◘ - INVERSE BULLET
		case '\u25D9' :      // 	◙ - INVERSE WHITE CIRCLE
		case '\u25E6' :      // 	◦ - WHITE BULLET
		case '\u2043' :      // 	⁃ - HYPHEN BULLET
		case '\uF0B7' :      // 	 - HIGH BULLET
		case '\uF0A7' :      //  - HIGH BULLET 2
		case '\u00B7' :      // 	· - MIDDLE DOT
		case '\u0387' :      // 	· - GREEK ANO TELEIA
		case '\u16EB' :      // 	᛫ - RUNIC SINGLE PUNCTUATION
		case '\u2024' :      // 	․ - ONE DOT LEADER
		case '\u25AA' :      // 	▪ - BLACK SMALL SQUARE
		case '\u25A0' :      // 	■ - BLACK SQUARE
		case '\u2212' :      // 	− - MINUS SIGN
		case '\u29BE' :      // 	⦾ - CIRCLED WHITE BULLET
		case '\u29BF' :      // 	⦿ - CIRCLED BULLET
		case '\u25BA' :      // 	► - BLACK RIGHT-POINTING POINTER
		case '\uF02D' :      // 	 - SYMBOL *
		case '\u25AB' :      // 	▫ - WHITE SMALL SQUARE
		case '\u25AC' :      // 	▬ - BLACK RECTANGLE
		case '\u25FC' :      // 	◼ - BLACK MEDIUM SQUARE
		case '\u25FB' :      // 	◻ - WHITE MEDIUM SQUARE
		case '\u25FD' :      // 	◽ - WHITE MEDIUM SMALL SQUARE
		case '\u25FE' :      // 	◾ - BLACK MEDIUM SMALL SQUARE
		case '\u2192' :      // 	→ - RIGHTWARDS ARROW
		case '\u25A1' :      // 	□ - WHITE SQUARE
		case '\u25A2' :      // 	▢ - WHITE SQUARE WITH ROUNDED CORNERS
		case '\u2218' :      // 	∘ - RING OPERATOR
		case '\u21D2' :      // 	⇒ - RIGHTWARDS DOUBLE ARROW
		case '\u25B6' :      // 	▶ - BLACK RIGHT-POINTING TRIANGLE
		case '\u25B3' :      // 	△ - WHITE UP-POINTING TRIANGLE
		case '\u25B7' :      // 	▷ - WHITE RIGHT-POINTING TRIANGLE
		case '\u25BC' :      // 	▼ - BLACK DOWN-POINTING TRIANGLE
		case '\u25BD' :      // 	▽ - WHITE DOWN-POINTING TRIANGLE
		case '\u25B4' :      // 	▴ - BLACK UP-POINTING SMALL TRIANGLE
		case '\u25B9' :      // 	▹ - WHITE RIGHT-POINTING SMALL TRIANGLE
		case '\u25BE' :      // 	▾ - BLACK DOWN-POINTING SMALL TRIANGLE
		case '\u25BF' :      // 	▿ - WHITE DOWN-POINTING SMALL TRIANGLE
		case '\u25B2' :      // 	▲ - BLACK UP-POINTING TRIANGLE
		case '\u25B5' :      // 	▵ - WHITE UP-POINTING SMALL TRIANGLE
		case '\u25B8' :      // 	▸ - BLACK RIGHT-POINTING SMALL TRIANGLE
		case '\u25BB' :      // 	▻ - WHITE RIGHT-POINTING POINTER
			// DIAMOND BULLET
		case '\u25C8' :      // 	◈ - WHITE DIAMOND CONTAINING BLACK SMALL DIAMOND
		case '\u25C6' :      // 	◆ - BLACK DIAMOND
		case '\u25C7' :      // 	◇ - WHITE DIAMOND
		case '\u25CA' :      // 	◊ - LOZENGE
		case '\u2666' :      // 	♦ - BLACK DIAMOND SUIT
			// CIRCLE BULLET
		case '\u25CB' :      // 	○ - WHITE CIRCLE
		case '\u25CC' :      // 	◌ - DOTTED CIRCLE
		case '\u25C9' :      // 	◉ - FISHEYE
		case '\u25CE' :      // 	◎ - BULLSEYE
		case '\u2B24' :      // 	⬤ - BLACK LARGE CIRCLE
		case '\u2013' :      // 	– - EN DASH
			return true;
		}
		return false;
	}

	public static boolean isBullet(CharSequence pChar) {
		// With one char, that char alone decides. With more, leading blanks are skipped and the
		// bullet must be followed by a blank or the end, so "  -" and "  - x" qualify but "-x"
		// does not.
		switch (pChar.length()) {
		case 0 :
			return false;
		case 1 :
			return isBullet(pChar.charAt(0));
		default :
			// spaces * spaces
			int first = 0;
			while (first < pChar.length() && isBlank(pChar.charAt(first))) {
				first++;
			}
			if (first < pChar.length() && isBullet(pChar.charAt(first))) {
				if (first + 1 < pChar.length()) {
					if (!isBlank(pChar.charAt(first + 1))) {
						return false;
					}
				}
				return true;
			}
			return false;
		}
	}

	public static boolean isBulletLine(String pLine) {
		if (pLine == null || pLine.isEmpty()) {
			return false;
		}
		// spaces * spaces
		int len = pLine.length();
		// More than one tab anywhere in the line rejects it.
		int tabs = 0;
		int first = 0;
		for (int i = 0; i < len; i++ ) {
			char c = pLine.charAt(i);
			if (c == '\t') {
				tabs++;
				if (tabs > 1) {
					return false;
				}
			}
			// first stops growing at the first non-blank, so it ends as the length of the leading
			// blank run.
			if (first == i && isBlank(c)) {
				first++;
			}
		}
		// The bullet needs at least one char after it, and that char must be blank.
		if (first < len && (first + 1) < len) {
			if (isBullet(pLine.charAt(first), pLine.charAt(first + 1))) {
				// After 'o' and its blanks, the next char must be a letter or digit, or the line
				// must end: "o item" passes, "o - x" fails.
				if (pLine.charAt(first) == 'o') {
					for (first += 2; first < len; first++) {
						if (!isBlank(pLine.charAt(first))) {
							break;
						}
					}
					return !(first < len && !Character.isLetterOrDigit(pLine.charAt(first)));
				}
				return true;
			}
		}
		return false;
	}

	public static char getBullet(CharSequence pChar) {
		// Same rule as isBullet(CharSequence); returns the bullet char, or 0 when there is none.
		switch (pChar.length()) {
		case 0 :
			return 0;
		case 1 :
			return isBullet(pChar.charAt(0)) ? pChar.charAt(0) : 0;
		default :
			// spaces * spaces
			int first = 0;
			while (first < pChar.length() && isBlank(pChar.charAt(first))) {
				first++;
			}
			if (first < pChar.length() && isBullet(pChar.charAt(first))) {
				if (first + 1 < pChar.length()) {
					if (!isBlank(pChar.charAt(first + 1))) {
						return 0;
					}
				}
				return pChar.charAt(first);
			}
			return 0;
		}
	}

	/// Check charaters ' ', '\t', '\n', '\r', 0xA0 as being blank
	///
	/// @param c
	/// @return true if it is a blank, false otherwise
	public static boolean isBlank(char c) {
		// Among chars up to ' ', only space, tab, LF and CR are blank; other control chars are
		// not. This differs from trim and isTrimEmpty, which treat every char up to ' ' as blank.
		return c <= ' ' ? //
				(c == ' ' || c == '\t' || c == '\n' || c == '\r') : //
				(c == '\u00A0');
	}

	public static final char NBSPACE_CHAR = '\u00A0';
	public static final char SPACE_CHAR = ' ';
	public static final char BULLET_CHAR = '\u2022';

	/// Check blank character like (' ', '\u00a0')
	///
	/// @return true for blank char
	public static boolean isSpace(char c) {
		return c == SPACE_CHAR || c == NBSPACE_CHAR;
	}

	/// Check a CharSequence is empty ("") or only contains characters lower or
	/// equal to a space or non-breaking spaces.
	///
	/// @param pObject
	///          the CharSequence to check, must not be null
	/// @return true if the CharSequence is empty ("") or only contains such
	/// characters.
	public static boolean isTrimEmpty(CharSequence pObject) {
		// The assertion only runs with assertions enabled; otherwise a null fails on length().
		assert pObject != null;
		int len = pObject.length();
		int k = 0;
		while (--len >= 0) {
			char c = pObject.charAt(k++);
			if (c != NBSPACE_CHAR && c > SPACE_CHAR) {
				return false;
			}
		}
		return true;

	}

	/// Remove the leading and trailing characters that are lower or equal to a
	/// space, or non-breaking spaces.
	///
	/// @param pText
	///          text source
	/// @return the trimmed text, or pText itself if nothing was removed
	public static CharSequence trim(CharSequence pText) {
		// All-blank input yields an empty subsequence. When nothing is removed, the same instance
		// is returned.
		int length = pText.length();
		// Skip beginning non-letter characters starts with SPACE
		int st = 0;
		int len = length;
		while (st < len) {
			char charAt = pText.charAt(st);
			if (charAt <= SPACE_CHAR || charAt == NBSPACE_CHAR) {
				st++;
			} else {
				break;
			}
		}
		while (st < len) {
			char charAt = pText.charAt(len - 1);
			if (charAt <= SPACE_CHAR || charAt == NBSPACE_CHAR) {
				len--;
			} else {
				break;
			}
		}
		return st > 0 || len < length ? pText.subSequence(st, len) : pText;
	}

	/// Tests if two string regions are equal.
	/// A substring of this <code>StringBuffer</code> object is compared to a
	/// substring of the argument other. The result is <code>true</code> if these
	/// substrings represent identical character sequences. The substring of this
	/// <code>StringBuffer</code> object to be compared begins at index
	/// <code>off</code> and has length <code>len</code>. The substring of other to
	/// be compared begins at index
	/// <code>pInOtherOffset</code> and has length <code>len</code>. The result is
	/// <code>false</code> if and only if at least one of the following is true:
	/// <ul>
	/// <li><code>pInOtherOffset</code> is negative.
	/// <li>off is negative.
	/// <li><code>pInOtherOffset+len</code> is greater than the length of the
	/// <code>other</code> argument.
	/// <li><code>off+len</code> is greater than the length of this object.
	/// <li>There is some nonnegative integer <i>k</i> less than <code>len</code>
	/// such that:
	/// <blockcode>
	/// <code>this.charAt(off+<i>k</i>) != other.charAt(pInOtherOffset+<i>k</i>)</code>
	/// </blockcode>
	/// </ul>
	///
	/// @param pInText
	///          the text that represent the substring of the target text to be compared
	/// @param pInOffset
	///          the starting offset of the subregion in this string.
	/// @param pOther
	///          the text that represent the substring of the the text to be compared
	/// @param pOtherOffset
	///          the starting offset of the subregion in the string argument.
	/// @param pLen
	///          the number of characters to compare.
	/// @return <code>true</code> if the specified subregion of this string
	/// exactly matches the specified subregion of the string argument;
	/// <code>false</code> otherwise.
	public static boolean regionMatches(CharSequence pInText, int pInOffset, CharSequence pOther, int pOtherOffset, int pLen) {
		int len = pLen;
		// Bounds are checked as offset > length - len so that offset + len cannot overflow. Space
		// and non-breaking space compare equal.
		if (pInOffset < 0 || pOtherOffset < 0 || pInOffset > pInText.length() - len || pOtherOffset > pOther.length() - len) {
			return false;
		}
		while (len-- > 0) {
			char c1 = pInText.charAt(pInOffset++);
			char c2 = pOther.charAt(pOtherOffset++);
			if (!((c1 == NBSPACE_CHAR && c2 == SPACE_CHAR) //
					|| (c1 == SPACE_CHAR && c2 == NBSPACE_CHAR) //
					|| c1 == c2)) {
				return false;
			}
		}
		return true;
	}

	/// Tests if this string starts with the specified prefix beginning a specified
	/// index.
	///
	/// @param pObject
	///          the text that represent the substring of the target text to be compared
	/// @param pPrefix
	///          the prefix.
	/// @param pOffset
	///          where to begin looking in the string.
	/// @return <code>true</code> if the character sequence represented by the
	/// argument is a prefix of the substring of this object starting at index
	/// <code>pOffset</code>; <code>false</code> otherwise. The result is
	/// <code>false</code> if <code>pOffset</code> is negative or greater than the
	/// length of this <code>String</code> object.
	/// @exception NullPointerException
	///              if <code>pPrefix</code> is <code>null</code>.
	public static boolean startsWith(CharSequence pObject, String pPrefix, int pOffset) {
		int lPo = 0;
		int len = pPrefix.length();
		// An empty prefix matches at any offset from 0 to the length. Space and non-breaking space
		// compare equal.
		if (pOffset < 0 || pOffset > pObject.length() - len) {
			return false;
		}
		while (--len >= 0) {
			char c1 = pObject.charAt(pOffset++);
			char c2 = pPrefix.charAt(lPo++);
			if (!((c1 == NBSPACE_CHAR && c2 == SPACE_CHAR) //
					|| (c1 == SPACE_CHAR && c2 == NBSPACE_CHAR) //
					|| c1 == c2)) {
				return false;
			}
		}
		return true;
	}

	/// Tests if two string regions are equal, ignoring the case.
	/// A substring of this <code>StringBuffer</code> object is compared to a
	/// substring of the argument other. The result is <code>true</code> if these
	/// substrings represent character sequences that are the same, ignoring case.
	/// The substring of this <code>StringBuffer</code> object to be compared begins
	/// at index <code>off</code> and has length <code>len</code>. The substring of
	/// other to be compared begins at index
	/// <code>pInOtherOffset</code> and has length <code>len</code>. The result is
	/// <code>false</code> if and only if at least one of the following is true:
	/// <ul>
	/// <li><code>pInOtherOffset</code> is negative.
	/// <li>off is negative.
	/// <li><code>pInOtherOffset+len</code> is greater than the length of the
	/// <code>other</code> argument.
	/// <li><code>off+len</code> is greater than the length of this object.
	/// <li>There is some nonnegative integer <i>k</i> less than <code>len</code>
	/// such that:
	/// <code>Character.toLowerCase(this.charAt(off+<i>k</i>)) !=
	/// Character.toLowerCase(other.charAt(pInOtherOffset+<i>k</i>))</code>
	/// and:
	/// <code> Character.toUpperCase(this.charAt(off+<i>k</i>)) !=
	/// Character.toUpperCase(other.charAt(pInOtherOffset+<i>k</i>))</code>
	/// </ul>
	///
	/// @param pInText
	///          the text that represent the substring of the target text to be compared
	/// @param pInOffset
	///          the starting offset of the subregion in this string.
	/// @param pOther
	///          the text that represent the substring of the the text to be compared
	/// @param pOtherOffset
	///          the starting offset of the subregion in the string argument.
	/// @param pLen
	///          the number of characters to compare.
	/// @return <code>true</code> if the specified subregion of this string matches
	/// the specified subregion of the string argument, ignoring case;
	/// <code>false</code> otherwise.
	public static boolean regionMatchesNoCase(CharSequence pInText, int pInOffset, CharSequence pOther, int pOtherOffset, int pLen) {
		int len = pLen;
		if (pInOffset < 0 || pOtherOffset < 0 || pInOffset > pInText.length() - len || pOtherOffset > pOther.length() - len) {
			return false;
		}
		while (len-- > 0) {
			char c1 = pInText.charAt(pInOffset++);
			char c2 = pOther.charAt(pOtherOffset++);
			// Space and non-breaking space are equal first. Other chars are compared by upper case
			// and then by the lower case of that, because some case mappings are not symmetric.
			if (!((c1 == NBSPACE_CHAR && c2 == SPACE_CHAR) //
					|| (c1 == SPACE_CHAR && c2 == NBSPACE_CHAR) //
					|| (c1 == c2))) {
				// try case insensitives
				// 1. convert to upper case
				char u1 = Character.toUpperCase(c1);
				char u2 = Character.toUpperCase(c2);
				if (!(u1 == u2) ) {
					if ( Character.toLowerCase(u1) != Character.toLowerCase(u2)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/// Remove the leading and trailing characters that are lower or equal to a
	/// space, or non-breaking spaces.
	///
	/// @param pText
	///          text source
	/// @return the trimmed text, "" if pText is null
	public static @NonNull String trim(@Nullable String pText) {
		// Unlike the CharSequence overload, a null gives "" instead of an exception.
		if (pText == null) {
			return "";
		}
		int len = pText.length();
		int st = 0;
		char[] val = pText.toCharArray();
		while (st < len) {
			if (val[st] <= SPACE_CHAR || val[st] == NBSPACE_CHAR) {
				st++;
			} else {
				break;
			}
		}
		while ((st < len) && (val[len - 1] <= SPACE_CHAR || val[len - 1] == NBSPACE_CHAR)) {
			len--;
		}
		return st > 0 || len < val.length ? pText.substring(st, len) : pText;
	}

	/**
	 * Compares char by char. At the first pair of differing digits, the whole digit runs are
	 * compared as numbers, so "file9" sorts before "file10".
	 */
	class NaturalComparator implements Comparator<String> {

		@Override
		public int compare(String pText1, String pText2) {
			int n1 = pText1.length();
			int n2 = pText2.length();

			// use the min length
			int min = Math.min(n1, n2);
			// compare each char to each other
			for (int i = 0; i < min; i++) {
				char c1 = pText1.charAt(i);
				char c2 = pText2.charAt(i);

				// if some differences found
				if (c1 != c2) {
					// if they are both numbers try numerical comparaison
					if (c1 >= '0' && c1 <= '9' && c2 >= '0' && c2 <= '9') {
						// search for first non digit
						while (--i >= 0) {
							// Chars before i are equal in both texts, so the walk back finds a
							// digit run start shared by both. i ends one before that start, or at
							// -1 if the text starts with digits.
							char c = pText1.charAt(i);
							if (c < '0' || c > '9') {
								break;
							}
						}
						// decode first number
						int i1 = pText1.charAt(i + 1) - '0';
						for (int k = i + 2; k < n1; k++) {
							char c = pText1.charAt(k);
							if (c < '0' || c > '9') {
								break;
							}
							i1 = i1 * 10 + (c - '0');
						}

						// Equal values written differently, such as "a01" and "a1", fall back to
						// length, so "a1" sorts first, then to the differing chars.
						int i2 = pText2.charAt(i + 1) - '0';
						for (int k = i + 2; k < n2; k++) {
							char c = pText2.charAt(k);
							if (c < '0' || c > '9') {
								break;
							}
							i2 = i2 * 10 + (c - '0');
						}
						if (i1 == i2) {
							// we cannot distinguish them
							return n1 != n2 ? n1 - n2 : c1 - c2;
						} else {
							// return the results of numerical comparaison
							return i1 - i2;
						}
					}
					// if they are not digit, simply returns the char diff
					return c1 - c2;
				}
			}
			// A text that is a prefix of the other sorts first.
			return n1 - n2;
		}

	}

	static byte[] REPLACEMENT_CHAR_BYTES = new byte[] { (byte) 0xEF, (byte) 0xA3, (byte) 0xA7 }; // ï£§

	@NonNull
	static String cleanUTF8(@NonNull String pDirtyText) {
		// Removal only shrinks the bytes, so a buffer of the input size is always large enough.
		byte[] originalBytes = pDirtyText.getBytes(StandardCharsets.UTF_8);
		ByteBuffer cleanedByteBuffer = ByteBuffer.allocate(originalBytes.length); // Allocate enough space

		int i = 0;
		while (i < originalBytes.length) {
			// Check for the UTF-8 sequence of REPLACEMENT_CHAR_BYTES (U+F8E7)
			// The sequence is 0xEF 0xA3 0xA7

			if (i + REPLACEMENT_CHAR_BYTES.length <= originalBytes.length && //
					originalBytes[i] == REPLACEMENT_CHAR_BYTES[0] && //
					originalBytes[i + 1] == REPLACEMENT_CHAR_BYTES[1] && //
					originalBytes[i + 2] == REPLACEMENT_CHAR_BYTES[2]) {
				i += REPLACEMENT_CHAR_BYTES.length; // Skip the entire 3-byte sequence
			} else {
				cleanedByteBuffer.put(originalBytes[i]);
				i++;
			}
		}

		// Create a new byte array of the exact size required and extract the data
		byte[] cleanedBytes = new byte[cleanedByteBuffer.position()];
		// flip switches the buffer from writing to reading, so get copies exactly the bytes
		// written.
		cleanedByteBuffer.flip();
		cleanedByteBuffer.get(cleanedBytes);

		// Decode the clean byte array back into a string
		return new String(cleanedBytes, StandardCharsets.UTF_8);
	}

	/// Convert a simple markup text (__underline__, *bold*, _italic_ and new
	/// lines) to HTML.
	///
	/// @param text
	///          the text to convert
	/// @return a String representing the HTML text.
	static @NonNull String toHtml(String text) {
		if (text == null) {
			return "";
		}
		// add <html> tag if not there
		String t = text.trim();
		// The check ignores case and needs the trimmed text to start with all six chars of
		// "<html>"; otherwise the text is wrapped.
		if (!t.regionMatches(true, 0, "<html>", 0, 6)) {
			t = "<html>" + t + "</html>";
		}
		// deal with HTML
		t = t.replaceAll("__([^_]+)__", "<u>$1</u>");
		t = t.replaceAll("\\*(.*?)\\*", "<b>$1</b>");
		t = t.replaceAll("_([^_]+)_", "<i>$1</i>");
		// break lines
		t = t.replace("\n", "<br>");
		// Newlines are converted after trim, so leading and trailing line breaks produce no <br>.
		return t;
	}

	public static final String[] TOC_DELIMITER = { //
			"........", //
			". . . . ", //
			"________", //
	};

	/**
	 * A null or empty text counts as blank. Chars use isBlank(char), so a NUL char makes the text
	 * non-blank, although isTrimEmpty would accept it.
	 */
	public static boolean isBlank(String s) {
		if (s == null || s.isEmpty()) {
			return true;
		}
		for (int i = 0, len = s.length(); i < len; i++ ) {
			if (!isBlank(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public static boolean isBlank(CharSequence s) {
		if (s == null || s.length() == 0) {
			return true;
		}
		for (int i = 0, len = s.length(); i < len; i++ ) {
			if (!isBlank(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Blanks before each '\n' are dropped, including earlier '\n' and '\r', so "a \r\n\nb" becomes
	 * "a\nb". Blanks after the last '\n' stay.
	 */
	public static String trimRightLines(CharSequence pText) {
		StringBuilder out = new StringBuilder(pText.length());
		for (int i = 0; i < pText.length(); i++ ) {
			char c = pText.charAt(i);
			if (c == '\n') {
				// trim end spaces
				while (out.length() > 0 && isBlank(out.charAt(out.length() - 1))) {
					out.setLength(out.length() - 1);
				}
			}
			out.append(c);
		}
		return out.toString();
	}

	/**
	 * chunkSize must be positive; with 0, pos never advances. "abcdefg" with 3 and "-" gives
	 * "abc-def-g", and an empty text gives "".
	 */
	static String chunkAndJoin(String text, int chunkSize, String chunkSeparator) {
		int pos = 0;
		// split and join
		StringBuilder splittedUri = new StringBuilder(text.length() + 30);
		while (pos < text.length()) {
			if (splittedUri.length() > 0) {
				splittedUri.append(chunkSeparator);
			}
			if (pos + chunkSize <= text.length()) {
				splittedUri.append(text.substring(pos, pos + chunkSize));
			} else {
				splittedUri.append(text.substring(pos));
			}
			pos += chunkSize;
		}
		return splittedUri.toString();
	}
}
