/*
 * Collects bytes in memory for a binary record, writing integers and characters low byte first by
 * swapping their bytes before handing them to DataOutputStream, which writes high byte first.
 * Callers write fields in order, then read Size or ToByteArray, and Reset empties the buffer for
 * reuse.
 */
package com.norterel.android.jgxcore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class OutputBuf {
    private ByteArrayOutputStream	iOutByteBuf = new ByteArrayOutputStream();
    private DataOutputStream		iOutBuf		= new DataOutputStream(iOutByteBuf);

    public OutputBuf() {
    }

    public int Size() {
        return(iOutByteBuf.size());
    }

    public byte[] ToByteArray() {
    	return(iOutByteBuf.toByteArray());
    }

    public void Reset() {
   		iOutByteBuf.reset();
    }

    public void Write(byte[] aBytes) throws IOException {
    	iOutBuf.write(aBytes);
    }

    public void Write(byte[] aBytes, int aOffset, int aLen) throws IOException {
    	iOutBuf.write(aBytes, aOffset, aLen);
    }
    
    public void WriteLong(long aValue64) throws IOException {
    	// Written high byte first, as DataOutputStream does; unlike the other number writers here
    	// there is no byte swap.
    	iOutBuf.writeLong(aValue64);
    }

    public void WriteInt(int aValue32) throws IOException {
    	// Reverses the four bytes so the big-endian writeInt puts them out low byte first:
    	// 0x01020304 becomes 0x04030201 and is written as 04 03 02 01.
    	int tmp = aValue32 << 24 | (aValue32 << 8) & 0x00ff0000 | (aValue32 >> 8) & 0x0000ff00 | (aValue32 >> 24) & 0x000000ff;
    	iOutBuf.writeInt(tmp);
    }

    public void WriteUInt32(long aValue32) throws IOException {
    	// Only the low 32 bits of the long are kept, so values from 0 to 4294967295 come out in
    	// the same byte order as WriteInt.
    	int tmp = (int)((aValue32 << 24 & 0xff000000) | (aValue32 << 8 & 0x00ff0000) | (aValue32 >> 8 & 0x0000ff00) | (aValue32 >> 24 & 0x000000ff));
    	iOutBuf.writeInt(tmp);
    }

    public void WriteShort(int aValue16) throws IOException {
    	int tmp = (aValue16 << 8) & 0xff00 | (aValue16 >> 8) & 0xff;
    	iOutBuf.writeShort(tmp);
    }

    public void WriteChar(char aValue16) throws IOException {
    	int tmp = (aValue16 << 8) & 0xff00 | (aValue16 >> 8) & 0xff;
    	iOutBuf.writeShort(tmp);
    }

    public void WriteStr(String aValue) throws IOException {
    	//unicode 转换
    	int len = aValue.length();
    	WriteInt(len);
    	for (int i = 0; i < len; i++) {
    		WriteChar(aValue.charAt(i));
    	}
        // Pads odd lengths with one zero char so the character data ends on a four-byte boundary:
        // "abc" gives 4 length bytes, 6 char bytes and 2 padding bytes.
        if((len & 1) != 0) {
        	WriteChar('\0');
        }
    }

    public void WriteUTF8(String aValue) throws IOException {
    	//UTF8 转换
    	if(aValue != null && aValue.length() > 0) {
    		byte[] buf = aValue.getBytes();
        	// The prefix counts encoded bytes, not characters; an empty string writes only 0 and
        	// null writes only -1.
        	WriteInt(buf.length);
        	iOutBuf.write(buf);
    	}else if(aValue != null){
        	WriteInt(0);
    	}else {
    		WriteInt(-1);
    	}
    }

	public void close() {
		try {
			iOutByteBuf.close();
			iOutBuf.close();
		} catch (Exception e) {
		}
	}

}
