/*
 * Provides two static filters that walk a character sequence one char at a time to make text fit
 * for XML content. escape turns markup characters into named entities and everything above ASCII
 * into decimal character references, so its output is pure ASCII. escapeNonPrintable leaves markup
 * and non-ASCII characters as they are. Both keep tab, newline and carriage return, turn other
 * control characters, surrogate code units, 0xFFFE and 0xFFFF into a space, and return null for
 * null input.
 */
package com.lanreren.util.helpers;

/**
 * Helper class for XML.
 *
 */
public class XmlHelper {
    /**
     * Escapes XML special characters and non-ASCII characters.
     */
    public static String escape(CharSequence pText) {
        if (pText == null) {
            return null;
        }

        int len = pText.length();

        StringBuilder sb = new StringBuilder(len + len >> 2);

        for (int i = 0; i < len; i++) {
            char c = pText.charAt(i);

            switch (c) {
                case '\t':
                case '\n':
                case '\r':
                    sb.append(c);

                    break;
                case '<':
                    sb.append("&lt;");

                    break;
                case '>':
                    sb.append("&gt;");

                    break;
                case '&':
                    sb.append("&amp;");

                    break;
                case '"':
                    sb.append("&quot;");

                    break;
                case '\'':
                    sb.append("&apos;");

                    break;
                default:
                    // Control characters other than tab, newline and carriage return cannot appear
                    // in XML 1.0 even as references, so each becomes a space.
                    if (c < 0x20) {
                        sb.append(' ');
                    }
                    else if (c <= 0x7f) {
                        sb.append(c);
                    }
                    else if (c <= 0xd7ff) {
                        // The output stays ASCII: for example 'é' (0xE9) becomes "&#233;".
                        sb.append("&#").append(Integer.toString(c, 10)).append(';');
                    }
                    else if (c < 0xe000) {
                        // Surrogate halves (0xD800 to 0xDFFF) are replaced one by one, so a
                        // character outside the Basic Multilingual Plane, such as U+1F600, becomes
                        // two spaces.
                        sb.append(' ');
                    }
                    else if (c <= 0xfffd) {
                        // For example, 0xFFFD becomes "&#65533;".
                        sb.append("&#").append(Integer.toString(c, 10)).append(';');
                    }
                    else {
                        // Only 0xFFFE and 0xFFFF reach here.
                        sb.append(' ');
                    }

                    break;
            }
        }

        return sb.toString();
    }

    /**
     * Replaces non printable characters with spaces.
     */
    public static String escapeNonPrintable(CharSequence pText) {
        if (pText == null) {
            return null;
        }

        int len = pText.length();

        StringBuilder sb = new StringBuilder(len + len >> 2);

        for (int i = 0; i < len; i++) {
            char c = pText.charAt(i);

            switch (c) {
                case '\t':
                case '\n':
                case '\r':
                    sb.append(c);

                    break;
                default:
                    // Uses the same ranges as escape but copies allowed characters unchanged, so
                    // "<é>" comes out as "<é>".
                    if (c < 0x20) {
                        sb.append(' ');
                    }
                    else if (c <= 0xd7ff) {
                        sb.append(c);
                    }
                    else if (c < 0xe000) {
                        sb.append(' ');
                    }
                    else if (c <= 0xfffd) {
                        sb.append(c);
                    }
                    else {
                        sb.append(' ');
                    }

                    break;
            }
        }

        return sb.toString();
    }
}
