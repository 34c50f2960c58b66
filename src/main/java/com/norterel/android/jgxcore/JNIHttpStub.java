/*
 * Holds one HTTP request and its result as it passes from the hub to a worker and back. The worker
 * attaches its connection only while the request runs, so addRequestHeader and getRespondHeader
 * act only then. One example is OnHttpOpen, which fires before the method is applied and the
 * connection opened. Status moves from READY to DONE or ERROR. Once cancel sets USERCANCELED,
 * setStatus(int) ignores every later change.
 */
package com.norterel.android.jgxcore;

import java.net.HttpURLConnection;

public class JNIHttpStub {
	/////////////////////////
	public static final String JNIHTTP_GET		= "GET";
	public static final String JNIHTTP_POST		= "POST";
	public static final int JNIHTTP_READY			= 0;
	public static final int JGMSHTTP_DONE			= 1;
	public static final int JGMSHTTP_ERROR		= 2;
	public static final int JGMSHTTP_USERCANCELED	= 3;
	/////////////////////////

	// GET/POST
	private String sURL;            //URL
	private String iMethod;         //GET / POST
	private long   iDate;           //If-Modified-Since time
	/**
	 * Written by the hub thread in Update and polled by the worker, hence volatile.
	 */
	private volatile int iNotified;
	
	// Connection Object;
	private HttpURLConnection oHttpConnection;
	private JNIHttpListener oListener;
	
	private byte[] aSendData;       //SEND
	private byte[] aRecvData;       //RESPOND
	private int iStatusCode;        //RESPOND STATUS CODE
	private String sStatusMsg;      //RESPOND STATUS MSG
	public	int iPriority;
	private	boolean sktPost;
	private int iStatus;
	public int iJNIPrivate;	

	public JNIHttpStub() {
		iMethod = JNIHTTP_GET;
		iDate = 0; 
		iNotified = 0;
		sURL = null;
		oHttpConnection = null;
		oListener = null;
		iPriority = 0;
		iStatus = JNIHTTP_READY;
		iJNIPrivate = 0;
	}
	
	public int getPriority() {
		return iPriority;
	}

	public void setPriority(int iPriority) {
		this.iPriority = iPriority;
	}
	
	public boolean isSocketPost() {
		return sktPost;
	}

	public void setSocketPost(boolean sktPost) {
		this.sktPost = sktPost;
	}

	/**
	 * Zeroing the native handle stops JNICommHttpListener from making native callbacks for this
	 * stub afterwards.
	 */
	public synchronized void cancel() {
		iStatus = JGMSHTTP_USERCANCELED;
		iJNIPrivate = 0;
	}

	public boolean IsCancelled() {
		return(iStatus == JGMSHTTP_USERCANCELED);
	}

	public String getURL() {
		return(sURL);
	}

	public void setURL(String url) {
		sURL = url;
	}
	
	public String getMethod() {
		return(iMethod);
	}
	
	public void setMethod(String method) {
		// Stored upper-case so the worker's POST comparison also matches "post".
		iMethod = method.toUpperCase();
	}
	
	public long getDate() {
		return(iDate);
	}
	
	public void setDate(long date) {
		iDate = date;
	}
	
	public void addRequestHeader(String field, String value) {
		if(oHttpConnection!=null) {
			try {
				oHttpConnection.setRequestProperty(field, value);
			}catch(Exception ex){}
		}
	}
	
	public String getRespondHeader(String key) {
		if(oHttpConnection != null) {
			try {
				return oHttpConnection.getHeaderField(key);
			}
			catch (Exception ex) {
				return null;
			}
		}
		return null;
	}
	
	public byte[] getRequestContent() {
		return(aSendData);
	}
	
	public void setRequestContent(byte[] data) {
		aSendData = data;
	}

	public int getStatusCode() {
		return(iStatusCode);
	}
	
	public void setStatusCode(int status) {
		iStatusCode = status;
	}

	public String getStatusMsg() {
		return(sStatusMsg);
	}
	
	public void setStatusMsg(String status) {
		sStatusMsg = status;
	}
	
	public byte[] getRespondContent() {
	    return(aRecvData);
	}
	
	public void setRespondContent(byte[] data) {
		aRecvData = data;
	}
	
	public JNIHttpListener getListener() {
		return(oListener);
	}
	
	/**
	 * Sets the listener, despite its name.
	 */
	public void getListener(JNIHttpListener listener) {
		oListener = listener;
	}

	public int getNotified() {
		return iNotified;
	}

	public void setNotified(int iNotified) {
		this.iNotified = iNotified;
	}

	public HttpURLConnection getConnection() {
		return oHttpConnection;
	}

	public void setConnection(HttpURLConnection con) {
		this.oHttpConnection = con;
	}

	/**
	 * Returns the status, despite its name; the overload with an argument sets it.
	 */
	public int setStatus() {
		return iStatus;
	}

	public synchronized void setStatus(int iStatus) {
		if(this.iStatus != JGMSHTTP_USERCANCELED)
			this.iStatus = iStatus;
	}
}
