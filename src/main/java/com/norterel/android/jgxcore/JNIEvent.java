/*
 * Turns Android key, touch and accelerometer input into engine events for mMainApp. Keys map to
 * negative engine codes and touches keep their pointer ids. Both are wrapped as Runnables and
 * passed to mGLView.queueEvent, so the mMainApp handlers run from that queue rather than inside
 * the input callback. Keys and touches are dropped while mGLView is null or mDialog.mShowDialog is
 * set. Accelerometer readings are only stored by onSensorChanged, and they are delivered when the
 * owner calls DispatchEvent.
 */
package com.norterel.android.jgxcore;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class JNIEvent implements SensorEventListener
{
	private JNIApp mMainApp = null;
	private SensorManager mSensorMgr = null;
	private Sensor mSensor = null;

	private float mAccX = 0.0f;
	private float mAccY = 0.0f;
	private float mAccZ = 0.0f;
	private boolean mRecvAccEvent = false;

	// indexed by (engine key code + 8)
	private boolean[] mKeyStatus = new boolean[8];
	
	/**
	 * Event types passed to onKeyEvent; the pen types below go to onPenEvent.
	 */
	public final int KEYDOWN = 0;
	public final int KEYUP = 1;
	public final int KEYREPEAT = 2;

	public final int PENDOWN = 16;
	public final int PENUP = 17;
	public final int PENMOVE = 18;

	//================================================================
	public JNIEvent(JNIApp app)
	{
		mMainApp = app;		
		mSensorMgr = (SensorManager) mMainApp.mMainActivity.getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		for(int i = 0;i < mKeyStatus.length;i++)
		{
			mKeyStatus[i] = false;
		}
	}	
	
	public void startAcc()
	{
		// Readings arrive only between startAcc and stopAcc, at the rate SENSOR_DELAY_GAME
		// selects.
		mSensorMgr.registerListener(this, mSensor,SensorManager.SENSOR_DELAY_GAME);	
	}
	
	public void stopAcc()
	{
		mSensorMgr.unregisterListener(this);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(mMainApp.mGLView != null && !mMainApp.mDialog.mShowDialog)
		{
			int i;
			// Mapping: up -1, down -2, left -3, right -4, center or space -5, back -7, menu -8.
			// Other keys return false and are left to the system; onKeyUp and onKeyLongPress use
			// the same table.
			switch(keyCode)
			{
			case KeyEvent.KEYCODE_DPAD_LEFT:
				i = -3;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				i = -4;
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				i = -1;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				i = -2;
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_SPACE:
				i = -5;
				break;
			case KeyEvent.KEYCODE_BACK:
				i = -7;
				break;
			case KeyEvent.KEYCODE_MENU:
				i = -8;
				break;
			default:
				return false;
			}

			// Adding 8 maps the codes -8..-1 to slots 0..7.
			mKeyStatus[i + 8] = true;			
			AddKeyEvent(KEYDOWN,i);
			return true;
		}
		
		return false;
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		if(mMainApp.mGLView != null && !mMainApp.mDialog.mShowDialog)
		{
			int i;
			switch(keyCode)
			{
			case KeyEvent.KEYCODE_DPAD_LEFT:
				i = -3;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				i = -4;
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				i = -1;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				i = -2;
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_SPACE:
				i = -5;
				break;					
			case KeyEvent.KEYCODE_BACK:
				i = -7;
				break;
			case KeyEvent.KEYCODE_MENU:
				i = -8;
				break;
			default:
				return false;
			}
			
			// An up is sent only after a recorded down, so a key that went down while input was
			// blocked never sends a lone KEYUP; the key is still reported as handled.
			if(mKeyStatus[i + 8])
			{
				mKeyStatus[i + 8] = false;
				AddKeyEvent(KEYUP,i);
			}			
			return true;
		}
		return false;
	}
	
	public boolean onKeyLongPress(int keyCode, KeyEvent event) 
	{
		int i;
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_DPAD_LEFT:
			i = -3;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			i = -4;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			i = -1;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			i = -2;
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_SPACE:
			i = -5;
			break;			
		case KeyEvent.KEYCODE_BACK:
			i = -7;
			break;
		case KeyEvent.KEYCODE_MENU:
			i = -8;
			break;
		default:
			return false;
		}
		
		// Long press is not gated here, but AddKeyEvent still drops it when there is no view or a
		// dialog is showing, and true is returned either way.
		AddKeyEvent(KEYREPEAT,i);
		return true;
	}

	public boolean onTouchEvent(MotionEvent event)
	{																			
		// A move can shift every active pointer, so all of them are reported; down and up events
		// name a single pointer through the action index.
		if(MotionEvent.ACTION_MOVE == event.getAction())
		{
			int count = event.getPointerCount();
			for(int i = 0;i < count;i++)
			{
				AddPenEvent(event.getPointerId(i),PENMOVE,(int)event.getX(i),(int)event.getY(i),(int)event.getSize(i));						
			}
		}
		else
		{
			int index = event.getActionIndex();
			switch(event.getActionMasked())
			{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				AddPenEvent(event.getPointerId(index),PENDOWN,(int)event.getX(index),(int)event.getY(index),(int)event.getSize(index));						
				break;				
			case MotionEvent.ACTION_UP:				
			case MotionEvent.ACTION_POINTER_UP:
				AddPenEvent(event.getPointerId(index),PENUP,(int)event.getX(index),(int)event.getY(index),(int)event.getSize(index));																						
				break;
			}			
		}
		// Touches are reported as handled even when AddPenEvent drops them.
		return true;
	}

	private void AddKeyEvent(int event,int key)
	{
		if(mMainApp.mGLView != null && !mMainApp.mDialog.mShowDialog)
			mMainApp.mGLView.queueEvent(new _KeyEvent(event,key));
	}
	
	private void AddPenEvent(int id,int event,int x,int y,int size)
	{
		if(mMainApp.mGLView != null && !mMainApp.mDialog.mShowDialog)
			mMainApp.mGLView.queueEvent(new _TouchEvent(id, event, x, y, size));		
	}
	
	public void DispatchEvent()
	{
		// Only the latest reading since the previous call is delivered; earlier ones have been
		// overwritten.
		if(mRecvAccEvent)
		{
			mRecvAccEvent = false;						
			// Values are scaled by 1/10 and Z is negated; e.g. a device lying flat reads about (0,
			// 0, 9.81) and is sent as (0, 0, -0.981).
			mMainApp.onAccEvent(mAccX / 10.0,mAccY / 10.0,-mAccZ / 10.0);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		mAccX = event.values[0];
		mAccY = event.values[1];
		mAccZ = event.values[2];
		
		mRecvAccEvent = true;
	}
	
	private class _TouchEvent implements Runnable
	{
		private int mId = 0;
		private int mEvent = 0;
		private int mX = 0;
		private int mY = 0;
		private int mSize = 0;
		
		public _TouchEvent(int id,int event,int x,int y,int size)
		{
			mId = id;
			mEvent = event;
			mX = x;
			mY = y;
			mSize = size;
		}
		
		@Override
		public void run()
		{
			mMainApp.onPenEvent(mId,mEvent,mX,mY,mSize);
		}
	}
	
	private class _KeyEvent implements Runnable
	{
		private int mEvent = 0;
		private int mKey = 0;
		
		public _KeyEvent(int event,int key)
		{
			mEvent = event;
			mKey = key;
		}
		
		@Override
		public void run()
		{
			mMainApp.onKeyEvent(mEvent,mKey);			
		}		
	}
}
