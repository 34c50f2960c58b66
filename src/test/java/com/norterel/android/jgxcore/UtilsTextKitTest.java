/*
 * Pins TextKit's string helpers to worked examples: splitting URLs and resolving links against
 * them, break points for line wrapping, file names and extensions from URLs, cache slots and cache
 * names, and percent-encoding with the "msg.bad.uri" error for bad input.
 */
package com.norterel.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** TextKit: URL parts, line breaking, file and cache names, URI encoding. */
public class UtilsTextKitTest {
	@Test
	public void urlPartsAndGenURL() {
		// path keeps the URL up to and including the last slash, and a URL with no path gets "/"
		// added.
		TextKit.URLCompoents c = TextKit.parseURL("http://www.game.example/ui/page.jml");
		assertEquals("http", c.protocol);
		assertEquals("www.game.example", c.host);
		assertEquals("http://www.game.example", c.domain);
		assertEquals("http://www.game.example/ui/", c.path);
		c = TextKit.parseURL("https://game.example");
		assertEquals("https", c.protocol);
		assertEquals("game.example", c.host);
		assertEquals("https://game.example/", c.path);

		String base = "http://www.game.example/ui/page.jml";
		// An absolute link is kept as is, a link starting with "/" resolves against domain, and a
		// bare name resolves against path.
		assertEquals("https://cdn.example/a.png", TextKit.genURL(base, "https://cdn.example/a.png"));
		assertEquals("http://www.game.example/img/a.png", TextKit.genURL(base, "/img/a.png"));
		assertEquals("http://www.game.example/ui/a.png", TextKit.genURL(base, "a.png"));
	}

	@Test
	public void breakableCharsAndReplace() {
		// Worked cases: no break between two letters or from a letter to a digit. A break is
		// allowed after a space (index 2 of "a b"), from a digit to a letter, at a comma, and
		// before a CJK ideograph. In "hello world" the result 5 is the index of the space.
		assertFalse(TextKit.isBreakableChar("ab", 0));
		assertFalse(TextKit.isBreakableChar("ab", 1));
		assertFalse(TextKit.isBreakableChar("a1", 1));
		assertTrue(TextKit.isBreakableChar("a b", 2));
		assertTrue(TextKit.isBreakableChar("1a", 1));
		assertTrue(TextKit.isBreakableChar("a,", 1));
		assertTrue(TextKit.isBreakableChar("a\u4e2d", 1));
		assertEquals(5, TextKit.breakalbeString("hello world", 1, 11));
		assertEquals("a--b--c", TextKit.replace("a-b-c", "-", "--"));
	}

	@Test
	public void fileNamesAndCacheNames() {
		// Query, fragment and ";" parameters are removed first; a name with no dot has extension
		// "".
		assertEquals("f.png", TextKit.getFileNameWithoutPath("http://h.example/d/f.png?x=1#top"));
		assertEquals("png", TextKit.getFileExt("http://h.example/d/f.png;sid=1"));
		assertEquals("", TextKit.getFileExt("f"));
		assertEquals("", TextKit.getFileExt("http://h.example/d/file"));

		// The slot is the URL's hashCode masked with 31, so always 0 to 31. A fragment does not
		// change it, and for the .jml URL neither does a query.
		int slot = TextKit.getCacheSlotNum("http://h.example/a.png");
		assertTrue(slot >= 0 && slot < 32);
		assertEquals("http://h.example/a.png".hashCode() & 31, slot);
		assertEquals(slot, TextKit.getCacheSlotNum("http://h.example/a.png#top"));
		assertEquals(TextKit.getCacheSlotNum("http://h.example/a.jml"),
				TextKit.getCacheSlotNum("http://h.example/a.jml?v=2"));

		// ':', '/', '.' and '?' become '_' while '=' is kept. For .jml the query and fragment are
		// dropped, but for .php the query stays as "_id=2". A null prefix adds no "app_" part.
		assertEquals("app_http___h_example_a_jml", TextKit.getURLCacheName("http://h.example/a.jml?v=2#top", "app"));
		assertEquals("http___h_example_p_php_id=2", TextKit.getURLCacheName("http://h.example/p.php?id=2", null));
	}

	@Test
	public void uriEncodeDecodeAndErrors() throws Exception {
		// With false, '/' is escaped too and hex is lower case over UTF-8 bytes; with true, '/',
		// '?' and '=' stay as they are.
		assertEquals("a%20b%2fc%e4%b8%ad%f0%9f%98%80", TextKit.encode("a b/c\u4e2d\ud83d\ude00", false));
		assertEquals("a%20b/c?x=1", TextKit.encode("a b/c?x=1", true));
		assertEquals("a b/c\u4e2d\ud83d\ude00", TextKit.decode("a%20b%2Fc%E4%B8%AD%f0%9f%98%80", false));
		// Decoding takes either hex case. With true, %2F is left encoded, and the overlong %C0%80
		// decodes to U+FFFD rather than failing.
		assertEquals("a b%2Fc", TextKit.decode("a%20b%2Fc", true));
		assertEquals("\ufffd", TextKit.decode("%C0%80", false));
		// Unpaired surrogates, whether alone, at the end or followed by a normal char, throw
		// "msg.bad.uri".
		for (String bad : new String[] {"\udc00", "a\ud83d", "\ud83dx"}) {
			try {
				TextKit.encode(bad, false);
				fail(bad);
			} catch (Exception e) {
				assertEquals("msg.bad.uri", e.getMessage());
			}
		}
		// Truncated escapes, non-hex digits, a stray continuation byte, an incomplete or broken
		// multi-byte sequence, and the byte FF all throw.
		for (String bad : new String[] {"%", "%4", "%zz", "%80", "%E4%B8", "%E4%B8x12", "%E4%41%41", "%FF"}) {
			try {
				TextKit.decode(bad, false);
				fail(bad);
			} catch (Exception e) {
				assertEquals("msg.bad.uri", e.getMessage());
			}
		}
	}
}
