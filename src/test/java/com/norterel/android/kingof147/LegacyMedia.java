/*
 * Acts as a content provider whose insert reads the "_data" path from the values, names the new
 * row by appending the file's name to the given URI, and registers that row with the shadow
 * content resolver so that opening the row's input or output stream opens that file. Query,
 * getType, delete and update do nothing.
 */
package com.norterel.android.kingof147;

import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import java.io.*;
import java.util.concurrent.Callable;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** MediaStore for targetSdk 23: takes "_data"; a row's streams are that file. */
class LegacyMedia extends ContentProvider {
	public boolean onCreate() { return true; }
	public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
	public String getType(Uri u) { return null; }
	public Uri insert(Uri u, ContentValues v) {
		File f = new File(v.getAsString("_data"));
		Uri row = Uri.withAppendedPath(u, f.getName());
		var r = Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
		r.registerInputStreamSupplier(row, () -> io(() -> new FileInputStream(f)));
		r.registerOutputStreamSupplier(row, () -> io(() -> new FileOutputStream(f)));
		return row;
	}
	/**
	 * Turns checked exceptions from opening a stream into an Error, so the opening fits the stream
	 * supplier lambdas.
	 */
	static <T> T io(Callable<T> c) { try { return c.call(); } catch (Exception e) { throw new Error(e); } }
	public int delete(Uri u, String s, String[] a) { return 0; }
	public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
