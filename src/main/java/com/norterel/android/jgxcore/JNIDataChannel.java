/*
 * Runs one TCP connection for a native peer, whose handle is passed back on every callback.
 * connect starts a send thread that parses the address, opens the socket and reports state 1. It
 * then starts the receive thread and drains the queue that send fills. The receive thread hands
 * each chunk it reads to nativeOnRecvData, and either thread reports -1 when it fails. close sets
 * bClosed before closing the socket, so the errors that closing causes are not reported.
 */
package com.norterel.android.jgxcore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

public class JNIDataChannel
{
	private final int KBufferSize = 65536;
	
	/**
	 * Checked by both worker threads on every pass and before every callback; volatile so that a
	 * close() from another thread is seen without locking.
	 */
	private volatile boolean bClosed = false;
	private String	sURL = "";
	private Socket	oSocket = null;	
	private InetAddress oAddr = null;
	int 	iPort = 80;

	private Thread oSendThread = null;	
	private Thread oRecvThread = null;
	
	private Vector<byte[]> vSendList = new Vector<byte[]>();
		
	/**
	 * Native handle handed back with every callback; the constructor receives it as an int.
	 */
	private long iCObject = 0; 
	
	private native void nativeOnStateChange(long cobj,int state);
	private native void nativeOnRecvData(long cobj,byte[] data,int size);
	
	//===============================================================
	public JNIDataChannel(int cobj)
	{
		iCObject = cobj;
	}
	
	public void connect(String url)
	{
		sURL = url;
		try
		{
			// The receive thread is only created here; the send thread starts it after connecting,
			// so oSocket is already set when it runs.
			oSendThread = new Thread(oSendFunc);
			oRecvThread = new Thread(oRecvFunc);
			
			oSendThread.start();
		}
		catch (Exception err)
		{
			if(!bClosed)
				nativeOnStateChange(iCObject,-1);
		}
	}
	
	public void close()
	{
		bClosed = true;
		oSendThread = null;
		oRecvThread = null;
		
		try{ oSocket.close(); }
		catch (Exception err){}
		
		oSocket = null;		
	}
		
	public void send(byte[] data)
	{
		synchronized(vSendList)
		{
			vSendList.addElement(data);
		}
	}
	
	private Runnable oSendFunc = new Runnable()
	{
		@Override
		public void run()
		{				
			byte[] buf = new byte[KBufferSize];
			
			try
			{
				int index = sURL.indexOf(':');
				if(-1 != index)
				{
					oAddr = InetAddress.getByName(sURL.substring(0,index));
					iPort = Integer.parseInt(sURL.substring(index+1));
				}
				else
				{
					oAddr = InetAddress.getByName(sURL);
					iPort = 80;
				}
				
				oSocket = new Socket();
				// A read blocks at most 120 s, and the receive loop treats that timeout as idle
				// time and reads again; the connect below passes 0, so it waits with no limit.
				oSocket.setSoTimeout(120 * 1000);
				oSocket.setTcpNoDelay(true);
				oSocket.setKeepAlive(true);
				oSocket.setSendBufferSize(KBufferSize);
				oSocket.setReceiveBufferSize(KBufferSize);
				oSocket.connect(new InetSocketAddress(oAddr,iPort),0);

				if(!bClosed)
					nativeOnStateChange(iCObject,1);

				oRecvThread.start();

				OutputStream os = oSocket.getOutputStream();
				
				while(!bClosed)
				{
					if(oSocket.isConnected() && !oSocket.isOutputShutdown())					
					{
						int size = 0;
						
						synchronized(vSendList)
						{
							// Queued packets are packed whole and in order into one write of up to
							// 65536 bytes, or one larger packet alone. For example, 40000 then 30000
							// bytes go out in two separate writes.
							while(vSendList.size() > 0)
							{
								byte[] data = vSendList.firstElement();
								if(size == 0 || (size + data.length) <= KBufferSize)
								{
									vSendList.remove(0);
									// A packet larger than the buffer goes out alone, from a buffer of its size.
									if(data.length > buf.length) buf = new byte[data.length];
									System.arraycopy(data,0, buf, size, data.length);
									size += data.length;
								}
								else
									break;
							}
						}
						
						if(size > 0)
						{
							os.write(buf,0,size);
							os.flush();
						}
					}
					// The queue is polled every 10 ms, so a packet given to send can wait about
					// that long before it is written.
					try{ Thread.sleep(10); }catch (Exception err) {}
				}				
			}
			catch(Exception err)
			{
				if(!bClosed)
					nativeOnStateChange(iCObject,-1);
			}	
		}
	};
	
	private Runnable oRecvFunc = new Runnable()
	{
		@Override
		public void run() 
		{						
			try
			{
				// One buffer is reused for every read, so only its first len bytes are valid in
				// each callback.
				byte[] data = new byte[KBufferSize];
				InputStream is = null;
				
				try
				{
					is = oSocket.getInputStream();			
				}
				catch(IOException err)
				{
				}

				while(!bClosed)
				{
					if(oSocket.isConnected() && !oSocket.isInputShutdown())
					{
						try
						{										
							// End of stream (the peer closed) is reported as a failure, like a
							// broken connection, and ends the loop.
							int len = is.read(data);
							if(len < 0) throw new IOException("closed by peer");
							if(len > 0 && !bClosed)
								nativeOnRecvData(iCObject,data,len);
						}
						catch(SocketTimeoutException e)
						{
						}
						catch(IOException err)
						{			
							if(!bClosed)
								nativeOnStateChange(iCObject,-1);
							break;
						}						
					}
 					
					try{ Thread.sleep(10); }catch (Exception err) {}
				}
			}
			catch(Exception err)
			{
				if(!bClosed)
					nativeOnStateChange(iCObject,-1);
			}
		}
	};	
}
