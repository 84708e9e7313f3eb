/*
 * Holds the app's fixed settings and builds its storage paths. Every folder path ends in "/" and
 * is built on the internal home path, or on a home folder on external storage when Sys reports an
 * SD card. sdHomePath gives an empty string when there is no card, and each folder method runs the
 * same check first. The other getters return the constants unchanged.
 */
package com.tellelix.ipin.config;

import android.os.Environment;

import com.tellelix.ipin.R;
import com.tellelix.ipin.util.Sys;

public class SysConfig {
	/**
	 * 1000 ms times 60 times 3 is 180000 ms, three minutes.
	 */
	public final static int HttpConnectionTimeOut = 1000 * 60 * 3; 
	public final static boolean IS_HTTP_DEBUG = true;
	public final static String XXXApiUrl = "https://api.xxxx.example/XXXXX";
	final static String ApiServer = "https://api.xxxx.example/";

	final static int port = 8775;
	final static String PackageName = "com.tellelix.ipin";
	final static String HomeName = "com.tellelix.ipin";
	final static String MainDBName = "com.tellelix.ipin.db";
	/**
	 * A raw resource id, not a file name; mainDBRaw returns it for the database named by
	 * MainDBName.
	 */
	final static int MainDBRawName = R.raw.ipin;
	final static String PreferencesName = "com.tellelix.ipin.pref";

	
	public static String mainDBFile(){
		return MainDBName;
	}
	public static int mainDBRaw(){
		return MainDBRawName;
	}
	public static String preferencesName(){
		return PreferencesName;
	}
	/**
	 * This builds a path such as "/data/data/com.tellelix.ipin/", with a trailing slash that the
	 * sub-paths rely on.
	 */
	public static String homePath(){
		return Environment.getDataDirectory().toString() + "/data/"  + HomeName + "/";
	}
	public static String dbPath(){
		return homePath() + "databases/";
	}
	public static String mainDbFilePath(){
		return dbPath() + mainDBFile();
	}
	/**
	 * Gives the empty string without a card, so it only yields a folder path after a successful
	 * isSdCardExist check.
	 */
	public static String sdHomePath(){
		Sys s = new Sys();
		if(s.isSdCardExist()){
			return Environment.getExternalStorageDirectory().toString() + "/"  + HomeName + "/";
		}
		return "";
	}
	/**
	 * With a card this is the external storage directory plus "/com.tellelix.ipin/pic/", otherwise
	 * "/data/data/com.tellelix.ipin/pic/". The audio, temp and cache paths follow the same
	 * pattern.
	 */
	public static String picPath(){
		Sys s = new Sys();
		if(s.isSdCardExist()){
			return sdHomePath() + "pic/";
		}
		return homePath() + "pic/";
	}
	public static String audioPath(){
		Sys s = new Sys();
		if(s.isSdCardExist()){
			return sdHomePath() + "audio/";
		}
		return homePath() + "audio/";
	}
	public static String tempPath(){
		Sys s = new Sys();
		if(s.isSdCardExist()){
			return sdHomePath() + "temp/";
		}
		return homePath() + "temp/";
	}
	public static String cachePath(){
		Sys s = new Sys();
		if(s.isSdCardExist()){
			return sdHomePath() + "cache/";
		}
		return homePath() + "cache/";
	}
	
	public static String packageName(){
		return PackageName;
	}
	
	public static int port(){
		return port;
	}


}
