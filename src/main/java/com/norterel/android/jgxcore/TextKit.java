package com.norterel.android.jgxcore;

public class TextKit {
	
	private static final String URI_DECODE_RESERVED = ";/?:@&=+$,#";	

	public static class URLCompoents{
		public String url;
		
		public String protocol = null;
		public String domain = null;
		public String path = null;
		public String host = null;
		URLCompoents(String url){
			this.url = url;
			
			int pos = this.url.indexOf("://");
			if( pos < 0 ) {
				domain = this.url;
				path = this.url;
				host = this.url;
				protocol = this.url;
			}else {
				protocol = this.url.substring(0, pos);
				int pos2 = this.url.indexOf("/", pos + 3);
				if( pos2 >= 0 ) {
					host = this.url.substring(pos + 3, pos2);
					domain = this.url.substring(0, pos2);
					pos = this.url.lastIndexOf('/');
					path = this.url.substring(0, pos + 1);
				}else {
					host = this.url.substring(pos + 3);
					domain = this.url;
					path = domain + "/";
				}
			}
			
		}
		
	}
	
	public static URLCompoents parseURL(String url) {
		return new URLCompoents(url);
	}
	
	public static String genURL(String baseurl, String url) {
		URLCompoents cmps = new URLCompoents(baseurl);
		if( url.indexOf("://") < 0 ) {
			if( url.startsWith("/") ) {
				url = cmps.domain + url;
			}else {
				url = cmps.path + url;
			}
		}
		return url;
	}

	
	public static boolean isLetter(char ch) {
		if( (ch >= 'a' && ch <= 'z') ||
		    (ch >= 'A' && ch <= 'Z')){
			return true;
		}else {
			return false;
		}
	}
	public static boolean isLetterOrDigit(char ch) {
		if( (ch >= 'a' && ch <= 'z') ||
		    (ch >= 'A' && ch <= 'Z') ||
		    Character.isDigit(ch)){
			return true;
		}else {
			return false;
		}
	}
	public static boolean isISOControl(char ch) {
		if( (ch >= '\u0000' && ch <= '\u001F') ||
		    (ch >= '\u007F' && ch <= '\u009F')){
			return true;
		}else {
			return false;
		}
	}
	public static boolean isSpaceChar(char ch) {
		if( ch == ' ' ){
			return true;
		}else {
			return false;
		}
	}
	
	public static boolean isWhiteSpace(int ch) {
		if( ch == ' ' || 
			ch == '\t' ||
			ch == '\r' ||
			ch == '\n' ||
			ch == '\u000B' || 
			ch == '\u000C' || 
			ch == '\u001C' || 
			ch == '\u001D' || 
			ch == '\u001E' || 
			ch == '\u001F' ){
			return true;
		}else {
			return false;
		}
	}

	public static boolean isJavaIdentifierStart(int ch) {
		if( (ch >= 'A' && ch <= 'Z') ||
			(ch >= 'a' && ch <= 'z') ||
			(ch == '_') ||
			(ch == '$') ){
			return true;
		}else {
			return false;
		}
	}
	
	public static boolean isJavaIdentifierPart(int ch) {
		if( (ch >= 'A' && ch <= 'Z') ||
			(ch >= 'a' && ch <= 'z') ||
			(ch >= '0' && ch <= '9') ||
			(ch == '_') ||
			(ch == '$') ){
			return true;
		}else {
			return false;
		}
	}
	

	public static boolean isBreakableChar(String intext,int index) {
		
		boolean r = false;
		if( index  >= 1 ) {
			int ch = intext.charAt(index);
			int l_ch = intext.charAt(index - 1);
					
			if( l_ch == ' ' || l_ch == '\t' || ch > 256 ){ 
				r = true;
			}else if( ( ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') ) {
				if( ( l_ch >= 'A' && l_ch <= 'Z') || (l_ch >= 'a' && l_ch <= 'z') ){
					// no break inside a run of letters
				}else {
					if( l_ch >= '0' && l_ch <= '9' ) r = true;
					else {
						if( l_ch < '0' && l_ch >= ' ' ) r = true;
						else if( l_ch > '9' && l_ch < 'A' ) r = true;
						else if( l_ch > 'Z' && l_ch < 'a' ) r = true;						
						else if( l_ch > 'z' ) r = true;						
					}
				}
			}else if( ch >= '0' && ch <= '9' ) {
				if( ( l_ch >= 'A' && l_ch <= 'Z') || (l_ch >= 'a' && l_ch <= 'z') ){
					// no break between a letter and a following digit
				}else {
					if( l_ch >= '0' && l_ch <= '9' ) r = true;
					else {
						if( l_ch < '0' && l_ch >= ' ' ) r = true;
						else if( l_ch > '9' && l_ch < 'A' ) r = true;
						else if( l_ch > 'Z' && l_ch < 'a' ) r = true;						
						else if( l_ch > 'z' ) r = true;						
					}
				}
			}else {
				r = true;
			}
		}
		
		return r;
	}

	public static int breakalbeString(String intext,int start,int to) {
		int i = start;
		for( i = start ; i < to ; i ++) {
			if( isBreakableChar(intext,i) ) break;
		}
		return i;
	}
	
	public static String replace(String text,String fmtxt,String totxt) {
		int len = fmtxt.length();
		int toLen = totxt.length();
		
		int pos = text.indexOf(fmtxt);
		int start = 0;
		
		while( pos>= 0 ) {
			text = text.substring(0, pos) + totxt + text.substring(pos+len);
			start = pos+toLen; pos =  text.indexOf(fmtxt, start);
		}
		return text;
	}
	
	public static String getFileNameWithoutPath(String url) {
		String ext = "";
		int pos = url.indexOf(";");
		int pos2 = url.indexOf("?");
		if( pos2 >= 0 && (pos < 0 || pos2 < pos) ) pos = pos2;
		pos2 = url.indexOf("#");
		if( pos2 >= 0 && (pos < 0 || pos2 < pos) ) pos = pos2;
		
		if( pos < 0 ) pos = url.length();
		pos2 = url.lastIndexOf('/');
		if( pos2>=0 && pos2 < pos ) {
			ext = url.substring(pos2 + 1, pos);
		}
		return ext;
	}
	
	public static String getFileExt(String url) {
		String ext = "";
		int pos = url.indexOf(";");
		int pos2 = url.indexOf("?");
		if( pos2 >= 0 && (pos < 0 || pos2 < pos) ) pos = pos2;
		pos2 = url.indexOf("#");
		if( pos2 >= 0 && (pos < 0 || pos2 < pos) ) pos = pos2;
		
		if( pos < 0 ) pos = url.length();
		pos2 = url.lastIndexOf('.');
		// Only a dot in the last path segment starts an extension, not one in the host.
		if( pos2>=0 && pos2 < pos && pos2 > url.lastIndexOf('/', pos) ) {
			ext = url.substring(pos2 + 1, pos);
		}
		return ext;
	}
	
	// Maps the URL, without fragment and parameters, to one of 32 cache slots.
	public static int getCacheSlotNum(String url) {
		
		String ret = url;
		
		int pos = ret.indexOf("#") ;
		if( pos>0 ) {
			ret = ret.substring(0, pos);
		}
		
		pos = ret.indexOf(";") ;
		int pos1 = -1;
		if( pos>0 ) {
			pos1 = ret.indexOf("?",pos);
			if( pos1>0 ) {
				ret = ret.substring(0, pos) + ret.substring(pos1+1);
			}else {
				ret = ret.substring(0, pos);
			}
		}

		pos = ret.indexOf(".jml") ;
		if( pos>0 ) {
			pos1 = ret.indexOf("?",pos);
			if( pos1>0 ) ret = ret.substring(0, pos1);
		}
		
		return ret.hashCode() & 0x01f;
	}
	
	public static String getURLCacheName(String url,String app) {

		String ret = url;
		
		ret = ret.replace("/", "_");
		ret = ret.replace(":", "_");
		ret = ret.replace("\\", "_");
		int pos = ret.indexOf("#") ;
		if( pos>0 ) {
			ret = ret.substring(0, pos);
		}

		pos = ret.indexOf(";") ;
		int pos1 = -1;
		if( pos>0 ) {
			pos1 = ret.indexOf("?",pos);
			if( pos1>=0 ) {
				ret = ret.substring(0, pos) + ret.substring(pos1+1);
			}else {
				ret = ret.substring(0, pos);
			}
		}

		pos = ret.indexOf(".jml") ;
		if( pos>=0 ) {
			pos1 = ret.indexOf("?",pos);
			if( pos1>=0 ) ret = ret.substring(0, pos1);
		}
		
		ret = ret.replace(".", "_");
		ret = ret.replace("?", "_");
		if( app != null && app.length() > 0 )
			ret = app + "_" + ret;
		
		return ret;
	}
	
	private static char toHexChar(int i) {
		return (char)(i < 10 ? i + '0' : i - 10 + 'a');
	}
	
	public static String encode(String input, boolean fullUri) throws Exception {
		
		byte[] utf8buf = null;
		StringBuffer sb = null;
		int length = input.length();
		
		char ch;
		int ucs4 = 0, utf8Size;
		for (int k = 0; k != length; ++k) {
			ch = input.charAt(k);
			if (encodeUnescaped(ch, fullUri)) {
				if (sb != null) {
					sb.append(ch);
				}
			}else {
				if (sb == null) {
					sb = new StringBuffer(length + 3);
					sb.append(input);
					sb.setLength(k);
					utf8buf = new byte[6];
				}
				if ('\udc00' <= ch && ch <= '\udfff') {
					throw new Exception("msg.bad.uri");
					
				} else if (ch < '\ud800' || '\udbff' < ch) {
					ucs4 = ch;
				}else {
					// Separate surrogate pair.
					++k;
					if (k == length) {
						
						throw new Exception("msg.bad.uri");
						
					}
					char high = ch;
					char low = input.charAt(k);
					if ('\udc00' <= low && low <= '\udfff') {
						ucs4 = (high - '\ud800') * 0x400 + (low - '\udc00') + 0x10000;
					}else {
						
						throw new Exception("msg.bad.uri");
						
					}
				}
				
				utf8Size = oneUcs4ToUtf8Char(utf8buf, ucs4);
				for (int j = 0; j < utf8Size; j++) {
					int d = 0xff & utf8buf[j];
					sb.append('%');
					sb.append(toHexChar(d >>> 4));
					sb.append(toHexChar(d & 0xf));
				}
			}
		}
		return (sb==null) ? input : sb.toString();
		
	}
	
	private static int unHex(char c1, char c2) {
		int i1 = unHex(c1);
		int i2 = unHex(c2);
		
		if (i1 >= 0 && i2 >= 0) {
			return (i1 << 4) | i2;
		}
		return -1;
	}

	private static int unHex(char c) {
		int num;
		if ('A' <= c && c <= 'F') {
			num = c - 'A' + 10;
		}else if ('a' <= c && c <= 'f') {
			num = c - 'a' + 10;
		}else if ('0' <= c && c <= '9') {
			num = c - '0';
		}else {
			num = -1;
		}
		return num;
	}
	
	
	public static String decode(String source, boolean fullUri) throws Exception {
		
		char[] temp = null;
		int templen = 0;
		
		int length = source.length();
		for (int k = 0; k != length;) {
			char c = source.charAt(k);
			if (c != '%') {
				if (temp != null) {
					temp[templen++] = c;
				}
				++k;
				continue;
			}
			if (temp == null) {
				temp = new char[length];
				source.getChars(0, k, temp, 0);
				templen = k;
			}
			
			int start = k;
			if (k + 3 > length) {
				throw new Exception("msg.bad.uri");
			}
			int unhex1 = unHex(source.charAt(k + 1), source.charAt(k + 2));
			if (unhex1 < 0) {
				throw new Exception("msg.bad.uri");
			}
			k += 3;
			if ((unhex1 & 0x80) == 0) {
				c = (char) unhex1;
			}else {
				// Decode UTF-8 sequence into ucs4Char
				int minUcs4Char;
				int utf8Tail, ucs4Char;
				if ((unhex1 & 0xC0) == 0x80) {
					// First  byte in UTF-8 %. It can not be a tail sequence
					throw new Exception("msg.bad.uri");
				}else if ((unhex1 & 0x20) == 0) {
					// 110x xxxx
					utf8Tail = 1;
					ucs4Char = unhex1 & 0x1F;
					minUcs4Char = 0x80;
				}else if ((unhex1 & 0x10) == 0) {
					// 1110 xxxx
					utf8Tail = 2;
					ucs4Char = unhex1 & 0x0F;
					minUcs4Char = 0x800;
				}else if ((unhex1 & 0x08) == 0) {
					// 1111 0xxx
					utf8Tail = 3;
					ucs4Char = unhex1 & 0x07;
					minUcs4Char = 0x10000;
				}else if ((unhex1 & 0x04) == 0) {
					// 1111 10xx
					utf8Tail = 4;
					ucs4Char = unhex1 & 0x03;
					minUcs4Char = 0x200000;
				}else if ((unhex1 & 0x02) == 0) {
					// 1111 110x
					utf8Tail = 5;
					ucs4Char = unhex1 & 0x01;
					minUcs4Char = 0x4000000;
				}else {
					// First byte with more then 6 1's
					throw new Exception("msg.bad.uri");
				}
				if (k + 3 * utf8Tail > length) {
					throw new Exception("msg.bad.uri");
				}
				
				for (int j = 0; j != utf8Tail; j++) {
					if (source.charAt(k) != '%') {
						throw new Exception("msg.bad.uri");
					}
					
					unhex1 = unHex(source.charAt(k + 1), source.charAt(k + 2));
					if (unhex1 < 0 || (unhex1 & 0xC0) != 0x80) {
						throw new Exception("msg.bad.uri");
					}
					ucs4Char = (ucs4Char << 6) | (unhex1 & 0x3F);
					k += 3;
				}
				
				// Check for overlongs and other should-not-present codes
				if (ucs4Char < minUcs4Char || ucs4Char == 0xfffe
						|| ucs4Char == 0xffff) {
					ucs4Char = 0xfffd;
				}
				if (ucs4Char >= 0x10000) {
					ucs4Char -= 0x10000;
					if (ucs4Char > 0xfffff) {
						throw new Exception("msg.bad.uri");
					}
					char high = (char) ((ucs4Char >>> 10) + 0xd800);
					c = (char) ((ucs4Char & 0x3ff) + 0xdc00);
					temp[templen++] = high;
				}else {
					c = (char) ucs4Char;
				}
			}
			
			// Reserved characters stay escaped when decoding a full URI
			if (fullUri && URI_DECODE_RESERVED.indexOf(c) >= 0) {
				for (int x = start; x != k; ++x) {
					temp[templen++] = source.charAt(x);
				}
			}else {
				temp[templen++] = c;
			}
		}
		
		return (temp==null ? source : new String(temp, 0, templen));
		
	}
	
	private static boolean encodeUnescaped(char c, boolean fullUri) {
		if (('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z') || ('0' <= c && c <= '9')) {
			return true;
		}
		
		if ("-_.!~*'()".indexOf(c) >= 0) {
			return true;
		}
		
		if (fullUri) {
			return URI_DECODE_RESERVED.indexOf(c) >= 0;
		}
		
		return false;
	}
	
	private static int oneUcs4ToUtf8Char(byte[] utf8Buffer, int ucs4Char) {
		int utf8Length = 1;
		
		if ((ucs4Char & ~0x7F) == 0) {
			utf8Buffer[0] = (byte) ucs4Char;
		}else {
			int i;
			int a = ucs4Char >>> 11;
			utf8Length = 2;
			while (a != 0) {
				a >>>= 5;
				utf8Length++;
			}
			i = utf8Length;
			while (--i > 0) {
				utf8Buffer[i] = (byte) ((ucs4Char & 0x3F) | 0x80);
				ucs4Char >>>= 6;
			}
			utf8Buffer[0 ] = (byte)(0x100 - (1 << (8 - utf8Length)) + ucs4Char);
		}
		return utf8Length;
	}

}
