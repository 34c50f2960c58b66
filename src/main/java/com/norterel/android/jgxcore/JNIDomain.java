/*
 * Keeps name/value cookies in memory and mirrors them to one file. The constructor loads the file
 * and drops entries whose expiry has passed; an expiry of 0 means the entry never expires.
 * setCookie updates or adds an entry and rewrites the whole file, while clearCookies only empties
 * memory. getCookieURI joins the non-empty, unexpired, non-local values into one key=value string,
 * and encode and its helpers percent-encode each value as UTF-8.
 */
package com.norterel.android.jgxcore;

import android.text.TextUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class JNIDomain
{
	private File mFile = null;
	private Hashtable<String,Cookie> htCookies = new Hashtable<String,Cookie>();
	
	public JNIDomain(File file)
	{
		mFile = file;
		
		DataInputStream data = null;
		FileInputStream fis = null;
		
		try
		{
			if (mFile.canRead())
			{
				fis = new FileInputStream(mFile);
				data = new DataInputStream(fis);
			}

			if (data != null)
			{
				long curtime = System.currentTimeMillis();
				// File layout is an int count, then that many records written by Cookie.write;
				// expiry is compared with System.currentTimeMillis, so it is an absolute time in
				// milliseconds.
				int n = data.readInt();
				for (int i = 0; i < n; i++)
				{
					Cookie cookie = new Cookie();
					cookie.read(data);
					if (cookie.iExpire > curtime || cookie.iExpire == 0)
						htCookies.put(cookie.sKey, cookie);
				}
			}
		}
		catch (Exception e)
		{
		}
		finally
		{			
			if (data != null)
			{
				try{ data.close(); }
				catch (Exception e) { e.printStackTrace(); }
			}
			
			if (fis != null)
			{
				try{ fis.close();	}
				catch (Exception e) { e.printStackTrace(); }
			}
		}
	}

	public void saveCookie()
	{
		FileOutputStream fos = null;
		DataOutputStream data = null;
		try
		{
			// The file is truncated and rebuilt from the table on every save; write errors are
			// swallowed.
			fos = new FileOutputStream(mFile);
			data = new DataOutputStream(fos);

			// The count includes entries with a null key or value, which write only an empty-key
			// marker, so the reader still reads the same number of records.
			data.writeInt(htCookies.size());
			Enumeration<String> emu = htCookies.keys();
			while (emu.hasMoreElements())
			{
				String key = emu.nextElement();
				Cookie ck = htCookies.get(key);
				ck.write(data);
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}								
			}
			if (data != null)
			{
				try
				{
					data.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	public String getCookie(String key)
	{
		Cookie ck = htCookies.get(key);
		if (ck == null)
			return null;
		// Expired entries stay in the table until the next load, so expiry is checked again on
		// every read.
		if (ck.iExpire > System.currentTimeMillis() || ck.iExpire == 0)
			return ck.sVal;
		else
			return null;
	}

	public void setCookie(String key, String val, long expire, boolean local)
	{
		Cookie ck = htCookies.get(key);
		if (ck != null)
		{
			ck.sVal = val;
			ck.iExpire = expire;
			ck.iLocal = local;
			saveCookie();
		}
		else
		{
			ck = new Cookie();

			ck.sKey = key;
			ck.sVal = val;
			ck.iExpire = expire;
			ck.iLocal = local;
			htCookies.put(key, ck);
			saveCookie();
		}
	}

	public void clearCookies()
	{
		htCookies.clear();
	}

	public String getCookieURI(String mk)
	{
		long cur = System.currentTimeMillis();
		Enumeration<Cookie> e = htCookies.elements();
		StringBuffer tmp = new StringBuffer();
		while (e.hasMoreElements())
		{
			Cookie ck = e.nextElement();
			if (ck.sVal != null && ck.sVal.length() > 0 && (ck.iExpire > cur || ck.iExpire == 0) && !ck.iLocal)
			{
				tmp.append(ck.sKey);
				tmp.append("=");
				tmp.append(encode(ck.sVal, false));
				tmp.append(mk);
			}
		}
		// Only one character is removed, which trims a one-character separator in full; e.g. a=1
		// and b=2 joined with ";" give "a=1;b=2", in Hashtable order.
		if (tmp.length() > 1)
			tmp.deleteCharAt(tmp.length() - 1);
		return tmp.toString();
	}
	
	private String encode(String str, boolean fullUri)
	{
		byte[] utf8buf = null;
		StringBuffer sb = null;
		int length = str.length();
		for (int k = 0; k != length; ++k)
		{
			char c = str.charAt(k);
			if (encodeUnescaped(c, fullUri))
			{
				if (sb != null) sb.append(c);
			}
			else
			{
				// The buffer is only built at the first character that needs escaping: the whole
				// string is appended and cut back to the k characters before it, and a string that
				// needs no escaping is returned as is.
				if (sb == null)
				{
					sb = new StringBuffer(length + 3);
					sb.append(str);
					sb.setLength(k);
					utf8buf = new byte[6];
				}
				int ucs4;
				if ('\uD800' <= c && c <= '\uDBFF')
				{
					if (k + 1 == length) {
						// A high surrogate at the end has no pair: it is sent as U+FFFD.
						ucs4 = 0xFFFD;
					} else {
						char c2 = str.charAt(++k);
						// Subtracting 0xD7C0 instead of 0xD800 adds 0x10000; e.g. D83D DE00 gives
						// 0x7D << 10 | 0x200 = 0x1F600.
						ucs4 = (c - '\uD7C0') << 10 | (c2 - '\uDC00');
					}
				}
				else
					ucs4 = c;
				// Each UTF-8 byte becomes %xx in lowercase hex; e.g. a space gives %20, and é
				// (0xE9) gives %c3%a9.
				int len = oneUcs4ToUtf8Char(utf8buf, ucs4);
				for (int j = 0; j < len; ++j)
				{
					int d = 0xff & utf8buf[j];
					sb.append('%');
					sb.append(toHexChar(d >>> 4));
					sb.append(toHexChar(d & 0xf));
				}
			}
		}

		return (sb != null) ? sb.toString() : str;
	}

	private boolean encodeUnescaped(char c, boolean fullUri)
	{
		if (('a' <= c && c <= 'z'))
			return true;
		if (('A' <= c && c <= 'Z'))
			return true;
		if (('0' <= c && c <= '9'))
			return true;

		if ("-_.!~*'()".indexOf(c) >= 0)
			return true;

		if (fullUri)
		{
			return URI_DECODE_RESERVED.indexOf(c) >= 0;
		}
		return false;
	}

	private final String URI_DECODE_RESERVED = ";/?:@&=+$,#";
	
	private int oneUcs4ToUtf8Char(byte[] utf8Buffer, int ucs4Char)
	{
		int utf8Length = 1;
		
		if ((ucs4Char & ~0x7f) == 0)
		{
			utf8Buffer[0] = (byte) ucs4Char;
		}
		else
		{
			int ucs4CharBits = ucs4Char >>> 11;
			// Each further 5 bits above bit 11 adds one byte: below 0x800 gives 2 bytes, and
			// 0x20AC gives 3.
			for (utf8Length = 2; ucs4CharBits != 0;
					utf8Length += 1)
			{
				ucs4CharBits = ucs4CharBits >>> 5;
			}
			for (int i = utf8Length - 1; i > 0; i--)
			{
				utf8Buffer[i] = (byte) ((ucs4Char & 0x3f) | 0x80);
				ucs4Char = ucs4Char >>> 6;
			}
			// Puts the lead-byte marker on the bits left after the 6-bit continuation groups; e.g.
			// for 0xE9, 3 is left and -(1 << 6) + 3 is 0xC3.
			utf8Buffer[0] = (byte) (-(1 << (8 - utf8Length)) + ucs4Char);
		}

		return utf8Length;
	}
	
	private char toHexChar(int i)
	{
		return (char) ((i < 10) ? (i + '0') : (i - 10 + 'a'));
	}
	
	public class Cookie
	{
		public String sKey;
		public String sVal;
		public long iExpire;
		public boolean iLocal;
		
		public Cookie()
		{
			iExpire = 0;
			iLocal = false;
		}
		
		public void read(DataInputStream buf)
		{
			try
			{
				sKey = readUTF(buf);
				// An empty key is the marker that write emits for a null key or value; it is read
				// back as a value-less local entry with no expiry.
				if(sKey.length() <= 0)
				{
					sVal = null;
					iExpire = 0;
					iLocal = true;
				}
				else
				{
					sVal = readUTF(buf);
					iExpire = buf.readLong();
					iLocal = buf.readBoolean();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				iExpire = 0;
			}
		}

		public void write(DataOutputStream buf)
		{
			try
			{
				if(sVal != null && sKey != null)
				{
					writeUTF(buf,sKey);
					writeUTF(buf,sVal);
					buf.writeLong(iExpire);
					buf.writeBoolean(iLocal);
				}
				else
					writeUTF(buf,"");
			}
			catch (IOException e)
			{
				e.printStackTrace();
				iExpire = 0;
			}
		}
		
		private String readUTF(DataInputStream buf)
		{
			String value="";
			try
			{
				// A string is an int byte count followed by UTF-8 bytes; a count of 0 or less
				// yields "".
				int len = buf.readInt();
				if(len > 0)
				{
					byte[] buffer = new byte[len];
					buf.read(buffer);
					value = new String(buffer,"UTF-8");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();					
			}
			return value;			
		}
		
		private void writeUTF(DataOutputStream buf,String value)
		{
			try
			{
				if(TextUtils.isEmpty(value))
				{
					buf.writeInt(0);
				}
				else
				{
					byte[] buffer = value.getBytes("UTF-8");
					if(buffer != null)
					{
						buf.writeInt(buffer.length);
						buf.write(buffer);						
					}
					else
					{
						buf.writeInt(0);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
