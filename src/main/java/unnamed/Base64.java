/*
 * Decodes Base64 text into bytes: decodeBase64To reads the text in four-character groups, turns
 * each character into six bits with decodeSextet, and writes up to three bytes per group, while
 * decodeBase64 collects that output in memory.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class Base64 {
	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
			.toCharArray();

	// Decoder

	public static final int decodeSextet(char ch) {
		int ret;
		if (ch >= 'A' && ch <= 'Z') {
			ret = ch - 'A';
		} else if (ch >= 'a' && ch <= 'z') {
			ret = ch - 'a' + 26;
		} else if (ch >= '0' && ch <= '9') {
			ret = ch - '0' + 26 + 26;
		} else {
			switch (ch) {
			case '+':
				ret = 62;
				break;
			case '/':
				ret = 63;
				break;
			case '=':
				// Padding counts as zero so a padded group still combines; the decode loop stops
				// writing at the padding.
				ret = 0;
				break;
			default:
				throw new RuntimeException("error: " + ch);
			}
		}
		return ret;
	}

	public static final byte[] decodeBase64(String s) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			decodeBase64To(s, baos);
		} catch (IOException e) {
			throw new RuntimeException();
		}
		return baos.toByteArray();
	}

	public static final void decodeBase64To(String s, OutputStream os)
			throws IOException {
		int i = 0, len = s.length();
		while (true) {
			// Whitespace and control characters are skipped only between groups, not inside one.
			while (i < len && s.charAt(i) <= ' ')
				i++;
			if (i == len)
				break;
			// For example, sextets 19, 22, 4 and 0 give 5071104, which writes bytes 77 and 97 and
			// stops at the padding.
			int tri = (decodeSextet(s.charAt(i)) << 18)
					+ (decodeSextet(s.charAt(i + 1)) << 12)
					+ (decodeSextet(s.charAt(i + 2)) << 6)
					+ (decodeSextet(s.charAt(i + 3)));
			os.write((tri >> 16) & 255);
			if (s.charAt(i + 2) == '=')
				break;
			os.write((tri >> 8) & 255);
			if (s.charAt(i + 3) == '=')
				break;
			os.write(tri & 255);
			i += 4;
		}
	}

}
