/*
 * Runs one background worker that takes HTTP requests from a shared queue and performs them with
 * HttpURLConnection. Each pass of the loop removes the highest-priority stub under the queue's
 * lock, runs DoRequest and then sleeps 200 ms. DoRequest posts the stub to the result list twice:
 * once before connecting and once with its final status. Each time it blocks until the hub's
 * Update marks the stub notified, so listener callbacks run in order on the hub's polling thread.
 * Stop ends both the loop and any wait through iDone, while cancel aborts the current stub.
 */
package com.norterel.android.jgxcore;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

public class JNIHttpThread implements Runnable {

public static boolean DEBUG = false;
	
	private String TAG = "JNIHttpThread";
	private JNIHttpHub	mHttpHub;
	private Vector <JNIHttpStub> vRequestList;
	private Vector <JNIHttpStub> vResultList;
	
	/**
	 * Volatile because Start replaces it from another thread to retire the old loop.
	 */
	private volatile Thread oThread;
	private HttpURLConnection oConnection;
	private JNIHttpStub oCurStub; //online stub
	/**
	 * Set to 1 by Stop, and read by the run loop and by the wait in AddNotifyList.
	 */
	private volatile int iDone;
	
	public JNIHttpThread(JNIHttpHub httphub, Vector <JNIHttpStub> req, Vector <JNIHttpStub> ret) {
		super();
		mHttpHub = httphub;
		vRequestList = req;
		vResultList = ret;
		
		oThread = new Thread(this);
		oConnection = null;
		oCurStub = null;
		iDone = 0;
	}
	
	public void Start() {
		if (! oThread.isAlive()) {
			oThread.start();
		}
		else { //restart
			// The old loop sees oThread replaced and exits after its current pass. Its running
			// stub is canceled first.
			cancel();
			oThread = new Thread(this);
			oThread.start();
		}
	}
	
	public void Stop() {
		iDone = 1;
		try {
		// Disconnecting releases a request that is blocked in network I/O.
		if(oConnection!=null) oConnection.disconnect();
		} catch(Exception ex) {}
	}
	
	public void cancel() {
		// Copied to a local because the worker thread can reset oCurStub at the same time.
		JNIHttpStub stub = oCurStub;
		if(stub != null) {
			if(stub.getListener()!=null)
				stub.getListener().OnHttpCancel(stub);
			stub.cancel();
		}
	}

	@Override
	public void run() {
		int i,n,curp,curid,cnt;
		JNIHttpStub stub;
		int ret;
		
		try {
			// A restart replaces oThread, so the old loop ends at its next check.
			while(1 != iDone && Thread.currentThread() == oThread) {
				synchronized (vRequestList) {
					curp = -1;
					curid = -1;
					oCurStub = null;
					n = vRequestList.size();
		            for(i = 0;i<n;i++) {
		                stub = vRequestList.elementAt(i);
		                // The comparison is strict, so among equal priorities the earliest queued
		                // stub wins. Because curp starts at -1, a stub with a priority below 0 is
		                // never picked.
		                if(stub.iPriority>curp) {
		                	curp = stub.iPriority;
		                	oCurStub = stub;
		                	curid = i;
		                }
		            }
		            if(oCurStub!=null) {
		    			vRequestList.removeElementAt(curid);
		    		}
		        } //synchronized
				try {
					if(oCurStub!=null) {
						cnt = 0;
						// Repeats DoRequest while it returns 1, up to 3 tries, pausing 200 ms
						// after each.
						do {
							ret = DoRequest(oCurStub);
							cnt++;
							Thread.sleep(200);
						} while(ret==1 && cnt<3);
					}
					Thread.sleep(200);
				} catch (InterruptedException ex) {
				}
			}
		} catch (Exception ex) {
		}
	}
	
    private  int DoRequest(JNIHttpStub stub) {
        OutputStream os = null;
        InputStream is = null;
        ByteArrayOutputStream recvBuffer = null;
        try {
        	String url = stub.getURL();
        	if(stub.IsCancelled()) throw new Exception("User cancel!");
		
        	if(DEBUG) Log.i(TAG, String.format("request url : %s", url));
			oConnection = (HttpURLConnection)((new URL(url)).openConnection());
    		stub.setConnection(oConnection);
    		oConnection.setDoInput(true);
    		oConnection.setUseCaches(false);
    		oConnection.setRequestProperty("Content-type", 		"application/octet-stream");
    		oConnection.setRequestProperty("Cache-Control", 	"no-cache");
    		oConnection.setRequestProperty("Pragma",        	"no-cache");
    		oConnection.setRequestProperty("Accept-Encoding", "gzip");

    		// First notification, with status READY. The hub calls OnHttpOpen while the connection
    		// exists but is not yet connected, so the listener can still add headers, change the
    		// method or set the request content.
    		AddNotifyList(stub);
            oConnection.setRequestMethod(stub.getMethod());
            if (stub.getMethod().equals(JNIHttpStub.JNIHTTP_POST)) {
    			oConnection.setDoOutput(true);
            }
            // The form of Date.toString without the zone (weekday, month, day, time, year), which
            // HTTP reads as GMT, so it is written in GMT.
            if (stub.getDate() > 0) {
            	SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US);
            	format.setTimeZone(TimeZone.getTimeZone("GMT"));
            	String dateStr = format.format(new Date(stub.getDate()));
    			oConnection.setRequestProperty("If-Modified-Since", dateStr);
            }

            // This second check catches a cancel made during OnHttpOpen.
            if(stub.IsCancelled()) throw new Exception("User cancel!");
            oConnection.connect();

            if(stub.getRequestContent()!=null && stub.getRequestContent().length>0) {
	            os = oConnection.getOutputStream();
	            os.write(stub.getRequestContent());
	            os.close();
	            os = null;
            }
            
    		int statuscode = oConnection.getResponseCode();
    		if (DEBUG) Log.i(TAG, String.format("status code : %d", statuscode));
    		stub.setStatusCode(statuscode);
    		stub.setStatusMsg(oConnection.getResponseMessage());
    		// Only bodies with codes below 300 are read. Any other code finishes with null content
    		// and the code available from getStatusCode.
    		if (statuscode < 300) {
    			is = oConnection.getInputStream();
	    		byte[] buffer = new byte[512];
	    		int actualSize;
	    		
	    		recvBuffer = new ByteArrayOutputStream();
            	while((actualSize = is.read(buffer)) != -1){
	            	recvBuffer.write(buffer,0,actualSize);
	    		}
	    		
	    		// GZIP decompression
	    		String contentencoding = oConnection.getContentEncoding();
	    		if (contentencoding != null && !contentencoding.equals("")) {
	    			InputStream zis = null;
	    			// Matches any Content-Encoding that contains gzip in any case. Other encodings
	    			// are stored as received.
	    			if ( (contentencoding.toLowerCase().indexOf("gzip") > -1) ) {
	    				zis = new GZIPInputStream(new ByteArrayInputStream(recvBuffer.toByteArray()));
	    			}
	    			if (zis != null) {
	    				ByteArrayOutputStream unzipBuffer = new ByteArrayOutputStream();
	    				while((actualSize = zis.read(buffer)) != -1){
	    					unzipBuffer.write(buffer,0,actualSize);
	    				}
	    				stub.setRespondContent(unzipBuffer.toByteArray());
    					zis.close();
	    			}
	    			else {
	    				stub.setRespondContent(recvBuffer.toByteArray());
	    			}
	    		}
	    		else {
	    			stub.setRespondContent(recvBuffer.toByteArray());
	    		}
    			recvBuffer.close();
    			recvBuffer = null;

            	// Replaces the request date with the server's Date header, which HttpURLConnection
            	// reports as 0 when it is absent.
            	stub.setDate(oConnection.getDate());
    		}
    		else {
    			stub.setRespondContent(null);
    		}
    		// A canceled stub stays USERCANCELED because setStatus(int) ignores the change, so the
    		// hub reports a cancel rather than DONE.
    		if (stub.setStatus() != JNIHttpStub.JGMSHTTP_ERROR) {
    			stub.setStatus(JNIHttpStub.JGMSHTTP_DONE);
    		}
    		AddNotifyList(stub);
    	} catch (Exception ex) {
    		try {
                ex.printStackTrace();
	    		// The same rule applies here: a "User cancel!" exception leaves the stub canceled,
	    		// not ERROR.
	    		stub.setStatus(JNIHttpStub.JGMSHTTP_ERROR);
	    		AddNotifyList(stub);
    		} catch (Exception e1) {
                e1.printStackTrace();
			}
    	} finally {
	        try {
    			// Detaching the connection turns the stub's header methods into no-ops once the
    			// request is over.
    			stub.setConnection(null);
		        if (os != null) os.close();
		   		if (is != null) is.close();
		   		if (recvBuffer != null) recvBuffer.close();
				if (oConnection != null) {
					oConnection.disconnect();
					oConnection = null;
				}
		    } catch (Exception e) {
                e.printStackTrace();
		    }
	 }
     return(0);
    }
    
    // queues the stub for the hub and waits until it has been dispatched
    private void AddNotifyList(JNIHttpStub stub) throws InterruptedException
    {
    	// After Stop nothing is queued, and the wait below also ends within one 100 ms sleep of
    	// iDone being set.
    	if(1 != iDone ) {
    		stub.setNotified(0);
			synchronized (vResultList) {
				vResultList.addElement(stub);
			}

			while( (stub.getNotified() == 0) && (iDone == 0) )
			{
				Thread.sleep(100);
			}
		}
    }

	public int isBusy() {
		return (oCurStub != null)? 1 : 0;
	}
	
	public String getInfo() {
		return (oCurStub != null)? oCurStub.getURL() : "Free";
	}
}
