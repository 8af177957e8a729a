/*
 * Pins down the StringUtil helpers and the open flag of the exception classes through direct calls
 * with literal expectations. The cases cover null, empty and blank checks, byte lengths, splitting
 * and joining, LIKE-wildcard escaping, a salted digest, and encryption that reverses only with its
 * key. They also cover injection checks that reject values holding listed characters, and ${...}
 * replacement from a map or a SimpleFakeWordService. The exception cases show how isOpen is set by
 * constructors, inherited from a wrapped BaseException or set afterwards.
 */
package af.base.util;

import static org.junit.jupiter.api.Assertions.*;

import af.base.exception.BaseException;
import af.base.exception.EntityCrudException;
import af.base.exception.JsonException;
import af.base.exception.ReportException;
import af.base.exception.WebException;
import af.base.service.SimpleFakeWordService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class StringUtilTest {

	@Test
	void textHelpers() {
		assertTrue(StringUtil.isEmpty(null) && StringUtil.isEmpty("") && !StringUtil.isEmpty(" "));
		assertTrue(StringUtil.isBlank(null) && StringUtil.isBlank(" \t") && !StringUtil.isBlank(" a"));
		assertTrue(StringUtil.isNullOrEmpty("") && !StringUtil.isNullOrEmpty(" "));
		assertEquals("", StringUtil.escapeNull(null));
		assertEquals("a", StringUtil.escapeNull("a"));

		assertEquals(0, StringUtil.getByteLength(null));
		// Without a charset the count is 3 for ab1, 4 for 日本 and 2 for the two half-width kana;
		// with UTF-8, 日本 takes 6 bytes.
		assertEquals(3 + 4 + 2, StringUtil.getByteLength("ab1日本ｱｲ"));
		assertEquals(3 + 6, StringUtil.getByteLength("ab1日本", "UTF-8"));

		// Parts are trimmed, and an all-blank input gives an empty list.
		assertEquals(List.of("a", "b", "c"), StringUtil.split(" a, b ,c", ","));
		assertEquals(List.of(), StringUtil.split("  ", ","));
		// Null and blank parts are dropped and the rest trimmed before joining.
		assertEquals("a;b", StringUtil.concat(Arrays.asList(" a ", null, " ", "b"), ";"));
		assertEquals("", StringUtil.concat(null, ";"));

		// Each of %, _ and [ is wrapped in brackets so that a LIKE pattern matches it literally.
		assertEquals("100[%] [_]x[[]", StringUtil.EscapeLikeWildcard("100% _x["));
		assertEquals("dir/", StringUtil.addSlashToEnd("dir"));
		// A trailing backslash already counts as a separator, so nothing is added.
		assertEquals("dir\\", StringUtil.addSlashToEnd("dir\\"));
		assertEquals("abc", StringUtils1.replaceChar("a/b/c", '/'));
		assertEquals("a/bc", StringUtils1.replaceChar("a/b-c", '-'));
	}

	@Test
	void digestAndBlowfish() {
		assertEquals("5qHn67IBCwV2+ZOzih/dRg==", StringUtil.digestMessage("pässword", "s4lt"));
		String secret = StringUtil.encrypt("Grüße, 世界", "key-one");
		assertNotEquals("Grüße, 世界", secret);
		assertEquals("Grüße, 世界", StringUtil.decrypt(secret, "key-one"));
		// Decrypting with another key may throw or give other text; either way the original text
		// must not come back.
		String wrongKey;
		try {
			wrongKey = StringUtil.decrypt(secret, "key-two");
		} catch (RuntimeException e) {
			wrongKey = null;
		}
		assertNotEquals("Grüße, 世界", wrongKey);
	}

	@Test
	void injectionChecksRefuseAValueHoldingAListedCharacter() {
		for (String refused : new String[] { "x; DROP TABLE T", "' OR '1'='1", ";" }) {
			assertEquals("SQLインジェクション", assertThrows(WebException.class, () -> StringUtil.CheckSqlInjection(refused)).getMessage());
		}
		assertEquals("OSコマンド・インジェクション",
				assertThrows(WebException.class, () -> StringUtil.CheckOsCommandInjection("a.txt; rm -rf /")).getMessage());
		// null and text without any listed character pass without an exception.
		for (String passes : new String[] { null, "plain text_1.txt" }) {
			StringUtil.CheckSqlInjection(passes);
			StringUtil.CheckOsCommandInjection(passes);
		}
	}

	@Test
	void placeholders() {
		Map<String, String> words = Map.of("name", "Ann", "city", "Oslo");
		// Spaces inside ${ } are trimmed, and unknown names become empty text.
		assertEquals("Ann lives in Oslo.", StringUtil.replace("${ name } lives in ${city}${unknown}.", words));
		// An unclosed ${ is left as written.
		assertEquals("Hi Ann ${rest", StringUtil.replace("Hi ${name} ${rest", words));
		assertEquals("", StringUtil.replace((String) null, words));

		SimpleFakeWordService service = new SimpleFakeWordService();
		service.setDicReplace(words);
		assertEquals("Ann: Oslo! ${x", StringUtil.replace("${name}: ${city}${nope}! ${x", service));
		// Names are collected only from closed placeholders, unknown ones included.
		assertEquals(Set.of("name", "city", "nope"), StringUtil.getFakeWords("${name}: ${city}${nope}! ${x"));
		assertEquals(Set.of(), StringUtil.getFakeWords(null));
	}

	@Test
	void openFlagOfExceptions() {
		assertFalse(new ReportException("m").isOpen());
		assertTrue(new ReportException("m", true).isOpen());
		BaseException open = new EntityCrudException("m", true);
		// A wrapped BaseException passes its open flag on, while a cause of another type leaves
		// the flag false.
		assertTrue(new JsonException(open).isOpen());
		assertTrue(new ReportException("wrapped", open).isOpen());
		assertFalse(new EntityCrudException(new IllegalStateException("x")).isOpen());
		assertFalse(new EntityCrudException("m", new IllegalStateException("x")).isOpen());
		// An explicit false overrides the true flag of the wrapped exception.
		assertFalse(new ReportException("m", open, false).isOpen());
		BaseException set = new WebException("m");
		set.setOpen(true);
		assertTrue(set.isOpen());
	}
}
