/*
 * Tests JNIOSKit's static file calls inside a JUnit temporary folder. The copy, move, delete and
 * directory calls return 0 on success and -1 when the source or directory is missing, and findFile
 * returns the matching Files or null. The helpers build fixture files and turn results into sorted
 * name arrays, so checks do not depend on listing order.
 */
package com.norterel.android.jgxcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** JNIOSKit's file calls. */
public class UtilsOSKitTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Creates the parent directories first, so nested names such as "save/save1.dat" work.
	 */
	private File file(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/**
	 * Sorted because File listings come in no set order.
	 */
	private static String[] names(File[] files) {
		String[] n = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			n[i] = files[i].getName();
		}
		Arrays.sort(n);
		return n;
	}

	@Test
	public void copyMoveDeleteAndDirs() throws Exception {
		String root = tmp.getRoot().getPath();
		File a = file("a.dat", "hello");
		assertEquals(0, JNIOSKit.copyFile(a.getPath(), root + "/b.dat"));
		assertEquals("hello", read(new File(root, "b.dat")));
		assertEquals(-1, JNIOSKit.copyFile(root + "/none.dat", root + "/c.dat"));
		// A move leaves nothing at the source path.
		assertEquals(0, JNIOSKit.moveFile(root + "/b.dat", root + "/c.dat"));
		assertFalse(new File(root, "b.dat").exists());
		assertEquals("hello", read(new File(root, "c.dat")));
		assertEquals(-1, JNIOSKit.moveFile(root + "/none.dat", root + "/d.dat"));
		assertEquals(0, JNIOSKit.deleteFile(root + "/c.dat"));
		assertFalse(new File(root, "c.dat").exists());

		assertEquals(0, JNIOSKit.mkDir(root + "/x/y/z"));
		assertTrue(new File(root, "x/y/z").isDirectory());
		file("x/y/f.dat", "f");
		// rmDir removes a tree that still holds files and subdirectories; a second call on the
		// same path fails with -1.
		assertEquals(0, JNIOSKit.rmDir(root + "/x"));
		assertFalse(new File(root, "x").exists());
		assertEquals(-1, JNIOSKit.rmDir(root + "/x"));
	}

	@Test
	public void findFileWithAndWithoutStar() throws Exception {
		String dir = tmp.getRoot().getPath() + "/save";
		file("save/save1.dat", "1");
		file("save/save22.dat", "2");
		file("save/save1.txt", "3");
		file("save/xsave1.dat", "4");
		file("save/README", "5");
		// "save*.dat" matches save1.dat and save22.dat but not save1.txt or xsave1.dat, so the
		// star pattern is tied to the start of the name. "*.*" also matches README, which has no
		// dot.
		assertArrayEquals(new String[] {"save1.dat", "save22.dat"}, names(JNIOSKit.findFile(dir + "/save*.dat")));
		assertArrayEquals(new String[] {"README", "save1.dat", "save1.txt", "save22.dat", "xsave1.dat"},
				names(JNIOSKit.findFile(dir + "/*.*")));
		// A name without a star returns just that file. A missing file, a bare directory path and
		// a missing directory all return null.
		assertArrayEquals(new String[] {"save1.txt"}, names(JNIOSKit.findFile(dir + "/save1.txt")));
		assertNull(JNIOSKit.findFile(dir + "/save9.txt"));
		assertNull(JNIOSKit.findFile(dir));
		assertNull(JNIOSKit.findFile(dir + "/none/*.dat"));
	}

	@Test
	public void copyDirCopiesTheTree() throws Exception {
		String root = tmp.getRoot().getPath();
		file("src/a.dat", "a");
		file("src/sub/b.dat", "b");
		// Subdirectories are copied too, as dst/sub/b.dat shows; a missing source directory gives
		// -1.
		assertEquals(0, JNIOSKit.copyDir(root + "/src", root + "/dst"));
		assertEquals("a", read(new File(root, "dst/a.dat")));
		assertEquals("b", read(new File(root, "dst/sub/b.dat")));
		assertEquals(-1, JNIOSKit.copyDir(root + "/none", root + "/dst2"));
	}
}
