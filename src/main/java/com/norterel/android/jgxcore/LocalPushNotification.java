package com.norterel.android.jgxcore;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Java代理类
 */

public class LocalPushNotification {

	/** 序列化文件名 */
    private final String kFileName = "localpushnotification.dat";
	/** 通知任务管理器 */
	private AlarmManager mAlarmManager = null;
	/** Activity的参考 */
	private Activity mActivity = null;
	/** 通知内容列表 */
	Hashtable<String, Notification> mNotifications = new Hashtable<String, Notification>();

    /**
     * 构造函数
     * @param activity Activity的参考
     */
	public LocalPushNotification(Activity activity) {
		mActivity = activity;
		mAlarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// Restores the saved keys so they can be cancelled; intervals are not stored, so restored
		// entries keep mInterval 0.
		load();
	}

    /**
     * 释放
     */
	public void free() {
		save();
	}

    /**
     * 临时通知
     * @param year 年
     * @param month 月
     * @param day 日
     * @param hour 时
     * @param minute 分
     * @param second 秒
     * @param todokey 任务
     * @param message 消息
     * @param desc 描述
     * @param userdata 用户数据
     */
	public void scheduleLocal(int year, int month, int day, int hour, int minute, int second, String todokey, String message, String desc, String userdata) {
    	// Starts from the current time and overrides only the fields not given as -1; year counts
    	// from 1900 and month uses Calendar's zero-based months.
    	Calendar c = Calendar.getInstance();
    	if (-1 != year) {c.set(Calendar.YEAR, year + 1900);}
    	if (-1 != month) {c.set(Calendar.MONTH, month);}
    	if (-1 != day) {c.set(Calendar.DAY_OF_MONTH, day);}
    	if (-1 != hour) {c.set(Calendar.HOUR_OF_DAY, hour);}
    	if (-1 != minute) {c.set(Calendar.MINUTE, minute);}
    	if (-1 != second) {c.set(Calendar.SECOND, second);}
		// The delay is the gap to now in whole seconds. At 10:00:17, with hour 10, minute 5 and
		// second -1, the target is 10:05:17 and the delay is 300. A past time gives a negative
		// delay, which the other overload clamps to 0.
		scheduleLocal((int) ((c.getTimeInMillis() - System.currentTimeMillis()) / 1000), todokey, message, desc, userdata);
	}
	
	/**
	 * 临时通知
	 * @param interval 间隔 
	 * @param todokey 任务
	 * @param message 消息
	 * @param desc 描述
	 * @param userdata 用户数据
	 */
	public void scheduleLocal(int interval, String todokey, String message, String desc, String userdata) {
		interval = Math.max(0, interval);
		Notification notification = new Notification();
		notification.mInterval = interval;
		notification.mTodoKey = todokey;
		notification.mMessage = message;
		notification.mDesc = desc;
		notification.mUserData = userdata;
		try {
			Bundle bundle = new Bundle();
			bundle.putString("todokey", notification.mTodoKey);
			bundle.putString("message", notification.mMessage);
			bundle.putString("desc", notification.mDesc);
			bundle.putString("userdata", notification.mUserData);
			bundle.putString("entry", mActivity.getClass().getName());
			bundle.putString("package", mActivity.getPackageName());
			Intent intent = new Intent(mActivity.getApplicationContext(), AlarmReceiver.class);
			intent.putExtras(bundle);
			intent.addCategory(notification.mTodoKey);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		    // The interval is in seconds; the long multiplier keeps large intervals from
		    // overflowing int.
		    long triggerAtTime = System.currentTimeMillis() + notification.mInterval * 1000L;
			// Uses the most exact alarm call the running system offers: an alarm clock from
			// Lollipop, setExact from KitKat, and plain set before that.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				mAlarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAtTime, pendingIntent), pendingIntent);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		        mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingIntent);
            }  else {
                mAlarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingIntent);
            }
			// An entry with the same key is replaced, and the file is rewritten after each
			// schedule.
			mNotifications.put(notification.mTodoKey, notification);
			save();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 取消临时通知
	 * @param todokey 任务
	 */
	public void cancelLocal(String todokey) {
		Notification notification = mNotifications.get(todokey);
		if (notification != null) {
			cancelNotification(todokey);
			mNotifications.remove(todokey);
			save();
		}
	}

	/**
	 * 取消所有临时通知
	 */
	public void cancelAllLocal() {
		Enumeration<Notification> enumeration = mNotifications.elements();
		if (enumeration != null) {
			while (enumeration.hasMoreElements() == true) {
				Notification notification = enumeration.nextElement();
				cancelNotification(notification.mTodoKey);
			}
		}
		mNotifications.clear();
	}

    /**
     * 取消通知
     * @param todokey 任务
     */
	private void cancelNotification(String todokey) {
		try {
			Intent intent = new Intent(mActivity.getApplicationContext(), AlarmReceiver.class);
			// Must match the scheduled intent's component, category and request code 0, or the
			// cancel finds nothing.
			intent.addCategory(todokey);
			PendingIntent pendIntent = PendingIntent.getBroadcast(mActivity.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			mAlarmManager.cancel(pendIntent);
		} catch (Exception e) {
		}
	}

    /**
     * 从文件中加载内容
     */
    private void load() {
        DataInputStream dis = null;
        try {
        	dis = new DataInputStream(new FileInputStream(new File(mActivity.getFilesDir(), kFileName)));
            int n = dis.readInt();
            for (int i = 0; i < n; i ++) {
            	Notification notification = new Notification();
				notification.mTodoKey = dis.readUTF();
				notification.mMessage = dis.readUTF();
				notification.mDesc = dis.readUTF();
				notification.mUserData = dis.readUTF();
            	mNotifications.put(notification.mTodoKey, notification);
            }
            dis.close();
        } catch (Exception e) {
            try { if (dis != null) dis.close(); } catch (Exception e2) {}
        }
    }

    /**
     * 保存内容到文件中
     */
    private void save() {
        DataOutputStream dos = null;
        try {
        	dos = new DataOutputStream(new FileOutputStream(new File(mActivity.getFilesDir(), kFileName)));
            dos.writeInt(mNotifications.size());
            Enumeration<Notification> enumeration = mNotifications.elements();
            if (enumeration != null) {
            	while (enumeration.hasMoreElements()) {
                	Notification notification = enumeration.nextElement();
                    dos.writeUTF(notification.mTodoKey);
                    dos.writeUTF(notification.mMessage);
                    dos.writeUTF(notification.mDesc);
                    dos.writeUTF(notification.mUserData);
            	}
            }
            dos.flush();
            dos.close();
        } catch (Exception e) {
            try { if (dos != null) dos.close(); } catch (Exception e2) {}
        }
    }

	/**
	 * Notification对象
	 */
	class Notification {
		/**
		 * Seconds until delivery; set only when scheduling and never written to the file.
		 */
		public int mInterval = 0;
		public String mTodoKey = "";
		public String mMessage = "";
		public String mDesc = "";
		public String mUserData = "";
	}

}
