/*
 * Base activity that tracks whether a device is attached to the headset jack. onCreate registers a
 * broadcast receiver for headset plug events before handing off to the subclass's _OnCreate, and
 * onDestroy unregisters it before calling _onDestroy. The receiver updates the pluggedIn flag that
 * getPluggedInState reads, and it calls onNoDevicePluggedIn whenever a device is reported as
 * removed.
 */
package com.melritra.audioic;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

/**
 * AudioActivity是便于建立基于Audio SDK开发过程的抽象类。
 */
public abstract class AudioActivity extends Activity
{
	private HeadsetPlugReceiver headsetReceiver;
	/**
	 * Stays false until the first headset plug broadcast arrives.
	 */
	private boolean pluggedIn = false;
	
	/**
	 * 所有继承AudioActivity的子类需要重写_OnCreate代替onCreate
	 */
	protected abstract void _OnCreate(Bundle savedInstanceState);
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        
        headsetReceiver = new HeadsetPlugReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, filter);
        
        _OnCreate(savedInstanceState);
	}
	
	/**
	 * 所有继承AudioActivity的子类需要重写_onDestroy代替onDestroy
	 */
	protected abstract void _onDestroy();

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		unregisterReceiver(headsetReceiver);
		
		_onDestroy();
	}
	
	/**
	 * 检测到耳机插孔中没有设备时调用。
	 */
	public abstract void onNoDevicePluggedIn();
	
	public boolean getPluggedInState()
	{
		return pluggedIn;
	}
	
	public class HeadsetPlugReceiver extends BroadcastReceiver
	{
		public HeadsetPlugReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without a state extra leaves the flag untouched. A state of 1 means
			// plugged in, and any other value counts as unplugged.
			if (intent.hasExtra("state")) {
				if (intent.getIntExtra("state", 0) == 1) {
					pluggedIn = true;
					 
					 Log.d("AudioActivity", "state = " + intent.getIntExtra("state", 0)); 
				} else {
					pluggedIn = false;
					onNoDevicePluggedIn();
					
					Log.d("AudioActivity", "state = " + intent.getIntExtra("state", 0)); 
				}
			}
		}
	}
}
