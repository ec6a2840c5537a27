package com.galdarix.internet.smartairV1.app.utils;

/**
 * String checks for user input that goes into the request XML.
 */
public class StringUtils {

	/**
	 * True for null or "".
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * True when s can be put between XML tags as it is: no &lt; &gt; &amp; ' " and no control
	 * characters. null holds nothing unsafe and gives true.
	 */
	public static boolean isValidXmlContent(String s) {
		if (s == null) {
			return true;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '<' || c == '>' || c == '&' || c == '\'' || c == '"' || c < 0x20 || c == 0x7f) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Escapes the five XML special characters; null stays null.
	 */
	public static String encodeString(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Display width of s: a character from U+2E80 on (CJK ideographs, kana, Hangul, full-width
	 * forms) counts 2, any other 1. "空调1" gives 5.
	 */
	public static int getWordCount(String s) {
		int count = 0;
		for (int i = 0; i < s.length(); i++) {
			count += s.charAt(i) >= 0x2E80 ? 2 : 1;
		}
		return count;
	}
}
