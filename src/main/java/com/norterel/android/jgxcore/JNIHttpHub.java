/*
 * Queues HTTP requests for worker threads and delivers their results back on the thread that polls
 * Update. request puts a stub on either the async list, served by the threads from initThread, or
 * the sync list, served by one extra thread. Every worker posts its stubs to the shared
 * iNotifyList and blocks until Update passes each one to its listener and marks it notified, so
 * requests only move forward while Update is polled. initThread must run before Reset, which
 * dereferences the sync thread. Native callers use the int-handle request overload, whose events
 * reach native code through JNICommHttpListener.
 */
package com.norterel.android.jgxcore;

import java.util.Hashtable;
import java.util.Vector;

public class JNIHttpHub {
	private JNIApp mMainApp = null;
	private Vector <JNIHttpStub> iSyncRequestList;
	private Vector <JNIHttpStub> iAsyncRequestList;
	private Vector <JNIHttpStub> iNotifyList;
	private Vector <JNIHttpThread> iAsyncThreads;
	private JNIHttpThread iSyncThread;
	private JNICommHttpListener iCommListener;
	private String sProxy;
	
	public Hashtable<String,String> htHostTable;
	public int wmlCount; 
	public String sPathProxy;

	public native void nativeHttpStubOpen(int jnipvt);
	public native void nativeHttpStubDone(int jnipvt);
	public native void nativeHttpStubError(int jnipvt);
	public native void nativeHttpStubCancel(int jnipvt);
	
	/**
	 * Forwards each event to native code, keyed by the stub's handle. A handle of 0, which
	 * JNIHttpStub.cancel sets, suppresses the native call.
	 */
	private class JNICommHttpListener implements JNIHttpListener {
		@Override
		public int OnHttpCancel(JNIHttpStub httpStub) {
			if (httpStub.iJNIPrivate != 0) {
				nativeHttpStubCancel(httpStub.iJNIPrivate);
			}
			return 0;
		}

		@Override
		public int OnHttpDone(JNIHttpStub httpStub) {
			if (httpStub.iJNIPrivate != 0) {
				nativeHttpStubDone(httpStub.iJNIPrivate);
			}
			return 0;
		}

		@Override
		public int OnHttpError(JNIHttpStub httpStub) {
			if (httpStub.iJNIPrivate != 0) {
				nativeHttpStubError(httpStub.iJNIPrivate);
			}
			return 0;
		}

		@Override
		public int OnHttpOpen(JNIHttpStub httpStub) {
			if (httpStub.iJNIPrivate != 0) {
				nativeHttpStubOpen(httpStub.iJNIPrivate);
			}
			return 0;
		}
	}
			
	public JNIHttpHub(JNIApp app) {
		iSyncRequestList = new Vector <JNIHttpStub>();
		iAsyncRequestList = new Vector <JNIHttpStub>();
		iNotifyList = new Vector <JNIHttpStub>();
		iAsyncThreads = new Vector <JNIHttpThread>();
		iSyncThread = null;
		iCommListener = new JNICommHttpListener();
		sProxy = null;
		mMainApp = app;
		htHostTable = new Hashtable<String,String>();
		wmlCount = 0;
		sPathProxy = null;
	}

	/**
	 * Starts the given number of async workers sharing iAsyncRequestList, plus one worker for
	 * iSyncRequestList. All of them report through iNotifyList.
	 */
	public void initThread(int threads) {
		for(int i=0;i<threads;i++) {
			JNIHttpThread oAsyncThread = new JNIHttpThread(JNIHttpHub.this, iAsyncRequestList, iNotifyList);
			oAsyncThread.Start();
			iAsyncThreads.addElement(oAsyncThread);
		}

		iSyncThread = new JNIHttpThread(JNIHttpHub.this, iSyncRequestList, iNotifyList);
		iSyncThread.Start();
	}

	/**
	 * Stops the workers first, then empties the lists. Queued stubs are dropped without a cancel
	 * callback, unlike in Reset.
	 */
	public void freeThreads() {
		int n = iAsyncThreads.size();
		for(int i=0;i<n;i++)
		{
			JNIHttpThread oAsyncThread = iAsyncThreads.elementAt(i);
			oAsyncThread.Stop();
		}
		if(iSyncThread != null)
			iSyncThread.Stop();
		iSyncThread = null;
		iSyncRequestList.removeAllElements();
		iAsyncRequestList.removeAllElements();
		iNotifyList.removeAllElements();
		iAsyncThreads.removeAllElements();
	}

	public JNIHttpStub request(String url, JNIHttpListener lstn, long mdate, boolean bAsync, int priority) {
		JNIHttpStub oStub = new JNIHttpStub();
		oStub.setURL(url);
		oStub.setDate(mdate);
		oStub.getListener(lstn);
		oStub.setPriority(priority);
		if (bAsync) {
			synchronized (iAsyncRequestList) {
				iAsyncRequestList.addElement(oStub);
			}
		} else {
			synchronized (iSyncRequestList) {
				iSyncRequestList.addElement(oStub);
			}
		}
		return oStub;
	}

	/**
	 * priv is the native handle passed back to the native callbacks, and an async flag of 0
	 * selects the sync queue.
	 */
	public Object request(String url, int priv, int bAsync, int priority, int bSkt) {
		JNIHttpStub oStub = new JNIHttpStub();
		oStub.setURL(url);
		oStub.setDate(0);
		oStub.getListener(iCommListener);
		oStub.iJNIPrivate = priv;
		oStub.setPriority(priority);
		if (bAsync != 0) {
			synchronized (iAsyncRequestList) {
				iAsyncRequestList.addElement(oStub);
			}
		} else {
			synchronized (iSyncRequestList) {
				iSyncRequestList.addElement(oStub);
			}
		}
		return oStub;
	}
	
	/**
	 * Queued stubs get OnHttpCancel and are removed. Then each worker cancels the stub it is
	 * currently running.
	 */
	public void Reset() {
		int i;
		
		synchronized (iSyncRequestList) {
			for(i=0;i<iSyncRequestList.size();i++) {
				JNIHttpStub oStub = iSyncRequestList.elementAt(i);
				if(oStub.getListener()!=null) {
					oStub.getListener().OnHttpCancel(oStub);
				}
			}
			iSyncRequestList.removeAllElements();
		}
		synchronized (iAsyncRequestList) {
			for(i=0;i<iAsyncRequestList.size();i++) {
				JNIHttpStub oStub = iAsyncRequestList.elementAt(i);
				if(oStub.getListener()!=null) {
					oStub.getListener().OnHttpCancel(oStub);
				}
			}
			iAsyncRequestList.removeAllElements();
		}

		for(i=0;i<iAsyncThreads.size();i++) {
			JNIHttpThread oAThread = iAsyncThreads.elementAt(i);
			oAThread.cancel();
		}
		iSyncThread.cancel();
	}
	
	public void Update() {
		// The lock is held for the whole dispatch, so workers can't add stubs until it ends, and n
		// stays valid.
		synchronized (iNotifyList) {
			int n = iNotifyList.size();
			int i = 0;
			JNIHttpStub oStub;
			try {
				for(;i<n;i++) {
					oStub = iNotifyList.elementAt(i);
					if(oStub!=null) {
						// setStatus() with no argument returns the current status.
						switch(oStub.setStatus()) {
						case JNIHttpStub.JNIHTTP_READY:
							if(oStub.getListener()!=null)
								oStub.getListener().OnHttpOpen(oStub);
							break;
						case JNIHttpStub.JGMSHTTP_DONE:
							if(oStub.getListener()!=null)
								oStub.getListener().OnHttpDone(oStub);
							break;
						case JNIHttpStub.JGMSHTTP_ERROR:
							if(oStub.getListener()!=null)
								oStub.getListener().OnHttpError(oStub);
							break;
						case JNIHttpStub.JGMSHTTP_USERCANCELED:
							if(oStub.getListener()!=null)
								oStub.getListener().OnHttpCancel(oStub);
							break;
						}
						// Releases the worker that is waiting in AddNotifyList for this stub.
						oStub.setNotified(1);
					}
				}
				if(n>0)
					iNotifyList.removeAllElements();
			} catch(Exception ex) {
				// drop the stubs that were already dispatched
				if(i<n) {
					n = i;
					for(i=0;i<n;i++) {
						iNotifyList.removeElementAt(0);
					}
				}
			}
		}
	}	
}
