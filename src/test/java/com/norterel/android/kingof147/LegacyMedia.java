package com.norterel.android.kingof147;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.*;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The media provider as an app targeting SDK 23 sees it: it takes any column (Robolectric's refuses
 * "_data" as on API 29+), and a row's stream reads and writes its "_data" file, as the real one does.
 */
class LegacyMedia extends ContentProvider {
	int rows;

	public boolean onCreate() { return true; }
	public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
	public String getType(Uri u) { return null; }
	public Uri insert(Uri u, ContentValues v) {
		Uri row = Uri.withAppendedPath(u, "" + ++rows);
		File f = new File(v.getAsString("_data"));
		ShadowContentResolver r = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
		r.registerInputStreamSupplier(row, () -> {
			try { return new FileInputStream(f); } catch (IOException e) { throw new UncheckedIOException(e); }
		});
		r.registerOutputStreamSupplier(row, () -> {
			try { return new FileOutputStream(f); } catch (IOException e) { throw new UncheckedIOException(e); }
		});
		return row;
	}
	public int delete(Uri u, String s, String[] a) { return 0; }
	public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
