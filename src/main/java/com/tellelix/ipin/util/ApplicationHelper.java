/*
 * Acts as the app-wide Application. On start it opens private preferences and creates an in-memory
 * key/value map, then has Sys create the working directories and copy in and open the SQLite
 * database; it closes the database on termination. Other components reach this shared state
 * through this instance and its helper methods.
 */
package com.tellelix.ipin.util;

import android.app.Application;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.tellelix.ipin.BluetoothLeService;
import com.tellelix.ipin.config.SysConfig;

import java.util.HashMap;

//--------------------------------------
public class ApplicationHelper extends Application
{
//==============================================================================
//  variable
//==============================================================================

	public SharedPreferences sharedPreferences;
	public HashMap<String,Object> applicationHashMap;

	public BluetoothLeService mBluetoothLeService;
	public BluetoothGattService switchService;


//==============================================================================
//  onCreate  onTerminate
//==============================================================================

	@Override
	public void onCreate()
	{
		// Preferences and the map must exist before any helper method runs, because every helper
		// method dereferences them without a null check.
		sharedPreferences = getSharedPreferences( SysConfig.preferencesName() , Context.MODE_PRIVATE);
		applicationHashMap = new HashMap<String,Object>();
		Sys sys = new Sys();
		sys.initFile();
		sys.initDB(this);
	}


	@Override
	public void onTerminate()
	{
         // 程序终止的时候执行
		DatabaseHelper.close();
         
    }


//==============================================================================
//  define
//==============================================================================


	public Object getApplicationVariable(String key)
	{
		if(applicationHashMap.containsKey(key))
			return applicationHashMap.get(key);
		else
			return null;
	}
	
	public void setApplicationVariable(String key,Object value)
	{
		// An empty-string value is dropped, so setting "" neither stores nor clears a key; call
		// removeApplicationVariable to clear one.
		if( ! value.equals("") )
			applicationHashMap.put(key,value);
	}
	
	public void removeApplicationVariable(String key)
	{
		if(applicationHashMap.containsKey(key))
			applicationHashMap.remove(key);
	}
	
	public void setPreferencesVariable(String key,String value)
	{
		SharedPreferences.Editor ed = sharedPreferences.edit();
		ed.putString(key,value);
		// commit writes synchronously, so the value is saved when this returns.
		ed.commit();
	}
	
	public String getPreferencesVariable(String key)
	{
	    Log.d("debug", "app getPreferencesVariable");
		// Returns null for a key that was never stored.
		return sharedPreferences.getString(key, null);
	}
	
	
}
