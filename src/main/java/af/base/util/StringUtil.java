/*
 * Static, stateless string helpers: null-tolerant emptiness checks, byte-length counting, split
 * and join, a salted digest, a Blowfish encrypt/decrypt pair that round-trips through Base64,
 * character checks that reject input by throwing WebException, LIKE wildcard escaping, and
 * expansion of "${key}" placeholders. The two replace methods and getFakeWords share one scan:
 * NO_FAKE means "outside a placeholder", and any other value is the index just after "${".
 */
package af.base.util;

import af.base.exception.WebException;
import af.base.service.IFakeWordService;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public abstract class StringUtil {

	/**
	 * Sentinel for "no open placeholder"; a real key start is always at least 2, since it follows
	 * "$" and "{".
	 */
	private static final int NO_FAKE = -1;
	
	public static final String CRLF = "\r\n";

	public static final String EMPTY = "";

	public static boolean isEmpty(String srcString) {
		if (srcString == null || srcString.isEmpty()) {
			return true;
		}
		return false;
	}

	
	public static boolean isBlank(String srcString) {
		if (srcString == null || srcString.trim().isEmpty()) {
			return true;
		}
		return false;
	}

	public static String escapeNull(String srcString) {
		return Objects.toString(srcString, EMPTY);
	}

	public static int getByteLength(String srcString) {
		if (srcString == null) {
			return 0;
		}

		int len = 0;
		// Chars in the listed ranges count 1 and all others count 2, so "ab" gives 2; no charset
		// is consulted.
		for (char c : srcString.toCharArray()) {
			if ((c >= 0x0000 && c < 0x0381) || (c == 0xf8f0)
					|| (c >= 0xff61 && c < 0xffa0) || (c >= 0xf8f1 && c < 0xf8f4)) {
				len += 1;
			} else {
				len += 2;
			}
		}
		return len;
	}

	public static int getByteLength(String srcString, String charsetName) {
		if (srcString == null) {
			return 0;
		}
		return getBytes(srcString, charsetName).length;
	}

	public static byte[] getBytes(String srcString, String charsetName) {
		if (srcString == null) {
			return null;
		}
		try {
			return srcString.getBytes(charsetName);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public static List<String> split(String str, String with) {
		if (isBlank(str)) {
			return new ArrayList<String>();
		} else {
			// All spaces are removed before splitting, and with is a regular expression;
			// String.split drops trailing empty items, so "a,b," with "," gives [a, b]. The result
			// is fixed-size, unlike the blank case's ArrayList.
			str = str.replaceAll(" ", "");
			return Arrays.asList(str.split(with));
		}
	}

	public static String concat(List<String> lst, String with) {
		if (lst == null) {
			return EMPTY;
		}

		StringBuffer sb = new StringBuffer();
		boolean isFirst = true;

		for (String str : lst) {
			// Blank items are skipped and kept ones trimmed, so the separator goes only between
			// kept items: ["a", " ", "b "] with "," gives "a,b".
			if (isBlank(str)) {
				continue;
			} else {
				if (isFirst) {
					isFirst = false;
				} else {
					sb.append(with);
				}
				sb.append(str.trim());
			}
		}

		return sb.toString();
	}

	public static String digestMessage(String msg, String salt) {
		try {
			// 与えられた文字列をbyte配列に変換
			byte[] bytes = StringUtil.getBytes(salt + msg, "UTF-8");

			// ハッシュ生成前にjava.security.MessageDigestのインスタンスを生成
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");

			// byte配列を使用してダイジェストを更新
			byte[] digestBytes = messageDigest.digest(bytes);

			// MD5 gives 16 bytes, which Base64-encode to 24 characters.
			return Base64.getEncoder().encodeToString(digestBytes);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Blowfishで暗号化し、Base64で返します。
	 *
	 * @param msg
	 *            暗号化する値
	 * @return 暗号化後の値
	 */
	public static String encrypt(String msg, String key) {
		try {
			// The key is turned into bytes with the platform default charset, so decrypt needs the
			// same key string on a platform that encodes it alike.
			SecretKeySpec sksSpec = new SecretKeySpec(key.getBytes(), "Blowfish");
			Cipher cipher = Cipher.getInstance("Blowfish");
			cipher.init(Cipher.ENCRYPT_MODE, sksSpec);
			byte[] encrypted = cipher.doFinal(StringUtil.getBytes(msg, "UTF-8"));
			return Base64.getEncoder().encodeToString(encrypted);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Base64の値をBlowfishで復号化します。
	 *
	 * @param msg
	 *            復号化する値
	 * @return 復号化後の値
	 */
	public static String decrypt(String msg, String key) {
		try {
			SecretKeySpec sksSpec = new SecretKeySpec(key.getBytes(), "Blowfish");
			Cipher cipher = Cipher.getInstance("Blowfish");
			cipher.init(Cipher.DECRYPT_MODE, sksSpec);
			byte[] decrypted = cipher.doFinal(Base64.getDecoder().decode(msg));
			return new String(decrypted, "UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void CheckSqlInjection(String value) {
		if (value == null) {
			return;
		}
		// Any one listed character rejects the whole value, e.g. "a-b" throws; null passes.
		if (Pattern.compile("[+\\-;\\/\\(\\)\\[\\]\\{\\}%@\\*!\\'\\\"\\\\]").matcher(value).find()) {
			throw new WebException("SQLインジェクション");
		}
	}

	public static void CheckOsCommandInjection(String value) {
		if (value == null) {
			return;
		}
		// Same rule as CheckSqlInjection with a shell-oriented set, e.g. "a|b" throws.
		if (Pattern.compile("[;|&`$<>*?!\\(\\)\\[\\]\\{\\}]").matcher(value).find()) {
			throw new WebException("OSコマンド・インジェクション");
		}
	}

	/**
	 * LIKEワイルドカード（% _[）をエスケープします。
	 */
	public static String EscapeLikeWildcard(String val) {
		if (val == null) {
			return null;
		}

		Pattern p = Pattern.compile("[%_\\[]");
		Matcher m = p.matcher(val);
		// $0 is the whole match, so each wildcard gets its own brackets: "50%_" becomes
		// "50[%][_]".
		return m.replaceAll("[$0]");
	}

	public static String replace(String src, Map<String, String> replaceMap) {
		if (src == null) {
			return EMPTY;
		}
		
		StringBuffer sb = new StringBuffer();

		int fakeIndex = NO_FAKE;
		char chrs[] = src.toCharArray();

		for (int i = 0; i < chrs.length; i++) {
			if (fakeIndex == NO_FAKE) {
				// Opens a placeholder only when "{" follows "$"; a lone "$" or a trailing "$" is
				// copied as is.
				if ((chrs[i] == '$') && (i < (chrs.length - 1)) && (chrs[i + 1] == '{')) {
					i++; // jump over '{'
					fakeIndex = i + 1;
				} else {
					sb.append(chrs[i]);
				}
			} else {
				if (chrs[i] == '}') {
					// looking for matching key
					int fakeLength = i - fakeIndex;
					if (fakeIndex != NO_FAKE) {
						// Keys are trimmed, so "${ x }" looks up "x"; e.g. "a${x}b" with {x=Y}
						// gives "aYb", and a key not in the map leaves nothing.
						String fakeString = new String(chrs, fakeIndex, fakeLength).trim();
						if (replaceMap.containsKey(fakeString)) {
							sb.append(replaceMap.get(fakeString));
						}
					}
					fakeIndex = NO_FAKE;
				}
			}
		}

		// Dangling key
		if (fakeIndex != NO_FAKE) {
			// Subtracting 2 moves back to "$", so an unclosed "a${x" is kept as "a${x".
			sb.append(src.substring(fakeIndex - 2));
		}
		return sb.toString();
	}

	public static String replace(String src, IFakeWordService fakeWordReplace) {
		if (src == null) {
			return EMPTY;
		}
		
		StringBuilder sb = new StringBuilder();

		int fakeIndex = NO_FAKE;
		char chrs[] = src.toCharArray();

		for (int i = 0; i < chrs.length; i++) {
			if (fakeIndex == NO_FAKE) {
				if ((chrs[i] == '$') && (i < (chrs.length - 1)) && (chrs[i + 1] == '{')) {
					i++; // jump over '{'
					fakeIndex = i + 1;
				} else {
					sb.append(chrs[i]);
				}
			} else {
				if (chrs[i] == '}') {
					// looking for matching key
					int fakeLength = i - fakeIndex;
					if (fakeIndex != NO_FAKE) {
						String fakeString = new String(chrs, fakeIndex, fakeLength).trim();
						// Same scan as the map version, but a null answer from the service drops
						// the placeholder.
						String realString = fakeWordReplace.replaceFakeWord(fakeString);
						if (realString != null) {
							sb.append(realString);
						}
					}
					fakeIndex = NO_FAKE;
				}
			}
		}

		// Dangling key
		if (fakeIndex != NO_FAKE) {
			sb.append(src.substring(fakeIndex - 2));
		}
		return sb.toString();
	}

	public static Collection<String> getFakeWords(String src) {
		// A set, so repeated keys are returned once; unclosed placeholders are not reported.
		Collection<String> keys = new HashSet<>();
		
		if (src == null) {
			return keys;
		}
		
		int fakeIndex = NO_FAKE;
		char chrs[] = src.toCharArray();

		for (int i = 0; i < chrs.length; i++) {
			if (fakeIndex == NO_FAKE) {
				if ((chrs[i] == '$') && (i < (chrs.length - 1)) && (chrs[i + 1] == '{')) {
					i++; // jump over '{'
					fakeIndex = i + 1;
				}
			} else {
				if (chrs[i] == '}') {
					// looking for matching key
					int fakeLength = i - fakeIndex;
					if (fakeIndex != NO_FAKE) {
						String fakeString = new String(chrs, fakeIndex, fakeLength).trim();
						keys.add(fakeString);
					}
					fakeIndex = NO_FAKE;
				}
			}
		}

		return keys;
	}
	
	public static boolean isNullOrEmpty(String value) {
		if (value == null || value.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}
	
	public static String addSlashToEnd(String path) {
		// A path ending in "/", "\" or "." is left as is, so "dir" gives "dir/" while "dir/" and
		// "." are unchanged; a null path throws.
		boolean endWithSlash = path.endsWith("/") || path.endsWith(".") || path.endsWith("\\");
		return path + (endWithSlash ? StringUtil.EMPTY : "/");
	}

}
