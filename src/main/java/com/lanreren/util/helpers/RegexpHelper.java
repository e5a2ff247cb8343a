package com.lanreren.util.helpers;

import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Some helper functions for handling regular expressions
public class RegexpHelper {

	/**
	 * Written at the end of the candidate buffer before each round of trials; both trial loops
	 * overwrite it straight away.
	 */
	private static final char FIRSTCHAR = '\t';
	private static final Logger LOGGER = LoggerFactory.getLogger(RegexpHelper.class);

	/// Convert a GLob pattern expression to a regular expression
	///
	/// @param pPattern
	/// @return
	public static @NonNull String convertGlobToRegex(String pPattern) {
		// Wildcards do not match space, tab or non-breaking space, so "a*b" matches "axxb" but not
		// "a b".
		return glob2Regex(pPattern, "[^ \\t\\u00A0]");
	}

	/// Convert a simple text expression to an equivalent regular expression
	///
	/// @param pText
	///          The simple expression to convert to an equivalent regular expression
	/// @return The corresponding regular expression
	public static String convertTextToRegex(String pText) {
		// escape the escape character
		pText = pText.replace("\\", "\\\\");
		// escape the other special chars
		for (char lChar : REGEX_SPECIAL_CHARS) {
			// Backslashes were escaped before this loop and are skipped here, so the backslashes
			// this loop adds are not escaped again: "a.b\c" becomes "a\.b\\c".
			switch (lChar) {
			case '\\' :
			case '>' :
			case '<' :
				break;
			default :
				pText = pText.replace(Character.toString(lChar), "\\" + lChar);
				break;
			}
		}
		return pText;
	}

	/**
	 * convertTextToRegex prefixes each of these with a backslash, except '\\', which it handles
	 * before the loop. The order of the entries therefore does not matter.
	 */
	public static final char[] REGEX_SPECIAL_CHARS = { //
			'\'', //
			'[', //
			'.', //
			'-', //
			'^', //
			'$', //
			'?', //
			'*', //
			'+', //
			'{', //
			'}', //
			',', //
			'\\', //
			'(', //
			')', //
			'|', //
			':', //
			'!', //
			'=', //
			']', //
	};

	/// Try to find a valid string that matches the GLOB expression with a few wildcards.
	///
	/// @param pGlobExpression
	/// @return
	public static String reverseGlob(String pGlobExpression) {
		if (pGlobExpression == null) {
			return null;
		}
		if (pGlobExpression.isEmpty()) {
			return pGlobExpression;
		}
		// Dropping unescaped '*' gives the shortest fill, and each unescaped '?' needs exactly one
		// char, so "ab*c?" becomes "abcX" before the search.
		final String fix = pGlobExpression.replaceAll("(?<!\\\\)\\*", ""); // replace all wildcards * by an empty text
		final String fix2 = fix.replaceAll("(?<!\\\\)\\?", "X"); // replace all any char ? by a X
		final String regex = convertGlobToRegex(fix2);
		return reverseRegex(regex);
	}

	/// Try to find a valid string that matches the regex with a few wildcards.
	///
	/// @param pRegularExpression
	/// @return
	public static String reverseRegex(String pRegularExpression) {
		if (pRegularExpression == null) {
			return null;
		}
		if (pRegularExpression.isEmpty()) {
			return pRegularExpression;
		}
		// Only single-digit bounds are loosened: "a{2,3}" becomes "a*", but "a{10}" is left as is.
		// The loosened text only drives pruning and the char range; the original expression
		// decides the final match.
		final String fix2 = pRegularExpression.replaceAll("(?<!\\\\)\\{\\d(?:,\\d)?}", "*"); // replace any {num,num} rule by a * rule
		try {
			// fix2 is never empty here, because the replacement cannot empty a non-empty text.
			// Candidate chars run up to this highest code.
			final int maxChar = fix2.chars().max().getAsInt();
			int preferedChar = 'A';

			// use simple KISS brute-force approach to solve simple to medium regexp
			PrefixMatherHelper prefixMatchers = new PrefixMatherHelper(fix2);
			// The final check uses the original expression, so loosened quantifiers never yield a
			// wrong answer.
			Matcher trueMatcher = Pattern.compile(pRegularExpression).matcher("");
			// Breadth-first queue starting from the empty prefix, so shorter answers are found
			// before longer ones.
			LinkedList<String> childs = new LinkedList<String>();
			childs.add("");
			// A candidate longer than 255 chars raises an index exception, which the catch below
			// turns into a null result.
			char[] solve = new char[256];
			do {
				final String prefix = childs.removeFirst();
				final int end = prefix.length();
				prefix.getChars(0, end, solve, 0);
				solve[end] = FIRSTCHAR;

				// look first at prefered chars
				for (char c = 'A'; c >= FIRSTCHAR; c-- ) {
					solve[end] = c;
					// Only prefixes that can still be extended are queued; a complete match
					// returns at once.
					if (prefixMatchers.matchesPrefix(solve, end + 1)) {
						final String solveStr = new String(solve, 0, end + 1);
						if (trueMatcher.reset(solveStr).matches()) {
							return solveStr;
						}
						childs.add(solveStr);
					}
				}
				// look at hard chars
				for (int c = preferedChar + 1; c <= maxChar; c++) {
					solve[end] = (char) c;
					if (prefixMatchers.matchesPrefix(solve, end + 1)) {
						final String solveStr = new String(solve, 0, end + 1);
						if (trueMatcher.reset(solveStr).matches()) {
							return solveStr;
						}
						childs.add(solveStr);
					}
				}
			} while (!childs.isEmpty() && childs.size() < 10_000_000);
		} catch (Exception e) {
			// wrong formatted expression
		}
		// Reached when the queue empties, when it holds 10,000,000 entries, or when an exception
		// such as a syntax error is thrown.
		LOGGER.error("solveJavaRegexp failed on expression={}", fix2);
		return null;
	}

	/// Test whether a text matches a GLOB expression.
	///
	/// @param pGlobRegex
	///          a glob expression that is used to test the pText
	/// @param pText
	///          the text to test
	/// @return true if the pText match the glob expression
	public static boolean matchesGlob(String pGlobRegex, String pText) {
		// A null or empty glob, or a null text, gives false. An unmatched '{' or '[' throws
		// IllegalArgumentException from the conversion, and this catch does not cover it.
		if (pGlobRegex != null && !pGlobRegex.isEmpty() && pText != null) {
			try {
				final String converted = convertGlobToRegex(pGlobRegex);
				Matcher matcher = Pattern.compile(converted).matcher("");
				return matcher.reset(pText).matches();
			} catch (PatternSyntaxException e) {
			}
		}
		return false;
	}

	/// Try to find a valid string that matches the regular expression with a few wildcards.
	///
	/// @param pIsJavaRegexp
	/// @param pExpression
	/// @return A matching string, or pExpression if none was found
	public static String reverseRegex(boolean pIsJavaRegexp, String pExpression) {
		// Falls back to the expression itself when no match is found.
		String sol = pIsJavaRegexp ? reverseRegex(pExpression) : reverseGlob(pExpression);
		return sol != null ? sol : pExpression;
	}

	/// Convert a glob pattern expression to a regular expression
	/// change the default wildcard char to '.'
	///
	/// @param pPattern
	/// @return The regex
	public static @NonNull String glob2Regex(String pPattern) {
		return glob2Regex(pPattern, ".");
	}

	/// Convert a glob pattern expression to a regular expression
	///
	/// @param pPattern
	/// @param wildcardCharacter
	/// @return The regex
	private static @NonNull String glob2Regex(String pPattern, String wildcardCharacter) {
		// Braces become non-capturing groups with ',' as alternation, so "{a,b}" becomes
		// "(?:a|b)". Regex specials are escaped only outside brackets.
		StringBuilder sb = new StringBuilder(pPattern.length());
		int inGroup = 0;
		int inClass = 0;
		int firstIndexInClass = -1;
		char[] arr = pPattern.toCharArray();
		for (int i = 0; i < arr.length; i++ ) {
			char ch = arr[i];
			switch (ch) {
			case '\\' :
				// A trailing lone backslash is emitted as is. A backslash followed by ',' yields a
				// plain ',' that does not split a brace group.
				if (++i >= arr.length) {
					sb.append('\\');
				} else {
					char next = arr[i];
					switch (next) {
					case ',' :
						// escape not needed
						break;
					default :
						// Add the escape char
						sb.append('\\');
					}
					sb.append(next);
				}
				break;
			case '*' :
				if (inClass == 0) {
					sb.append(wildcardCharacter).append('*');
				} else {
					sb.append('*');
				}
				break;
			case '?' :
				if (inClass == 0) {
					sb.append(wildcardCharacter);
				} else {
					sb.append('?');
				}
				break;
			case '[' :
				inClass++;
				// Remembered so that '!' or '^' directly after '[' can be told apart: "[!a]"
				// becomes "[^a]", while "[^a]" becomes "[\^a]" so that '^' stays literal.
				firstIndexInClass = i + 1;
				sb.append('[');
				break;
			case ']' :
				inClass--;
				sb.append(']');
				break;
			case '.' :
			case '(' :
			case ')' :
			case '+' :
			case '|' :
			case '^' :
			case '$' :
			case '@' :
			case '%' :
				if (inClass == 0 || (firstIndexInClass == i && ch == '^')) {
					sb.append('\\');
				}
				sb.append(ch);
				break;
			case '!' :
				if (firstIndexInClass == i) {
					sb.append('^');
				} else {
					sb.append('!');
				}
				break;
			case '{' :
				inGroup++;
				sb.append("(?:");
				break;
			case '}' :
				inGroup--;
				sb.append(')');
				break;
			case ',' :
				if (inGroup > 0) {
					sb.append('|');
				} else {
					sb.append(',');
				}
				break;
			default :
				sb.append(ch);
			}
		}
		// Only unclosed openers are rejected here.
		if (inGroup > 0) {
			throw new IllegalArgumentException("Unmatched '{' in pattern: " + pPattern);
		}
		if (inClass > 0) {
			throw new IllegalArgumentException("Unmatched '[' in pattern: " + pPattern);
		}
		return sb.toString();
	}

	/// Convert a simple glob pattern expression to a regular expression
	///
	/// @param pPattern
	/// @return The regex
	public static String simpleGlob2Regex(String pPattern) {
		// No bracket classes here: '[' and ']' are escaped, so "a[1]*" becomes "a\[1\].*".
		StringBuilder sb = new StringBuilder(pPattern.length());
		int inGroup = 0;
		char[] arr = pPattern.toCharArray();
		for (int i = 0; i < arr.length; i++ ) {
			char ch = arr[i];
			switch (ch) {
			case '\\' :
				if (++i >= arr.length) {
					sb.append('\\');
				} else {
					char next = arr[i];
					switch (next) {
					case ',' :
						// escape not needed
						break;
					default :
						// Add the escape char
						sb.append('\\');
					}
					sb.append(next);
				}
				break;
			case '*' :
				sb.append(".*");
				break;
			case '?' :
				sb.append('.');
				break;
			case '.' :
			case '(' :
			case ')' :
			case '+' :
			case '|' :
			case '^' :
			case '$' :
			case '@' :
			case '%' :
			case '[' :
			case ']' :
				sb.append('\\').append(ch);
				break;
			case '{' :
				inGroup++;
				sb.append("(?:");
				break;
			case '}' :
				inGroup--;
				sb.append(')');
				break;
			case ',' :
				if (inGroup > 0) {
					sb.append('|');
				} else {
					sb.append(',');
				}
				break;
			default :
				sb.append(ch);
			}
		}
		if (inGroup > 0) {
			throw new IllegalArgumentException("Unmatched '{' in pattern: " + pPattern);
		}
		return sb.toString();
	}
}
