/*
 * Prepares and queries the device environment: it creates the working directories, replaces the
 * bundled SQLite database when needed and opens it, and reports network state, a timestamp string
 * and the local IPv4 address. The file and database steps take their paths from SysConfig, and
 * initDB ends by passing the database file to DatabaseHelper.
 */
package com.tellelix.ipin.util;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tellelix.ipin.config.SysConfig;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

public class Sys
{

	public boolean isSdCardExist()
	{
		// Presence is judged by external size, so an unmounted card, or one under 1 MB, counts as
		// absent.
		if(DeviceUtil.getExternalStorageSpace() > 0)
			return true;
		else 
			return false;
	}

	public boolean isNetworkConnected(Context context)
	{

		ConnectivityManager connectivityManager = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
		boolean net_flag = false;
		// The result is true only when an active network exists and is both connected and
		// available; no active network gives false.
		if (ni != null && ni.isConnected())
		{
			if(ni.isAvailable())
			{
				net_flag = true;
			}
			else 
			{
				net_flag = false;
			}
		}
		return net_flag;
	}

//-----
	public void initFile()
	{

		File dir = new File(SysConfig.homePath());

		File sd_dir;
		// The SD home directory is created only when external storage is present; mkdir makes one
		// level, so each parent must already exist.
		if(new Sys().isSdCardExist())
		{
			sd_dir = new File(SysConfig.sdHomePath());
			if(!sd_dir.exists())
			sd_dir.mkdir();
		}
		
		dir = new File(SysConfig.picPath());
		if(!dir.exists())
		dir.mkdir();

		dir = new File(SysConfig.audioPath());
		if(!dir.exists())
		dir.mkdir();
		
		
		dir = new File(SysConfig.tempPath());
		if(!dir.exists())
		dir.mkdir();

		dir = new File(SysConfig.cachePath());
		if(!dir.exists())
		dir.mkdir();
	}
	
//-----
	public void initDB(Application app)
	{
		long package_date = 0;
		PackageManager package_manage = app.getPackageManager(); 
		try {
			ApplicationInfo app_info = package_manage.getApplicationInfo(SysConfig.packageName(), 0);
			String app_source_dir = app_info.sourceDir;
			File file = new File(app_source_dir);
			// package_date is the installed APK file's modification time; if the package lookup
			// fails it stays 0, so only a missing database file triggers a copy.
			package_date = file.lastModified();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		File db_file = new File(SysConfig.mainDbFilePath());
		boolean copy_file_flag = false;
		if(!db_file.exists())
			copy_file_flag = true;
		else
		{
			// A database file older than the APK is overwritten by the bundled raw copy, which
			// discards any data written to it since.
			if(db_file.exists() && db_file.lastModified() < package_date)
				copy_file_flag = true;
		}
		
		if(copy_file_flag)
		{
			File dir = new File(SysConfig.dbPath());
			if(!dir.exists())
			dir.mkdir();
			FileUtil fileUtil = new FileUtil(app);
			fileUtil.copyRawFile(SysConfig.mainDBRaw(), SysConfig.mainDbFilePath());
		}
		
		// The database is opened only after any copy, so DatabaseHelper sees the new file.
		DatabaseHelper.init(SysConfig.mainDbFilePath());
		
	}
	
	public String getDateTimeMark() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String dateString = formatter.format(new Date());
		return dateString;
	}
	
	public String getLocalIP()
    {
		String IP = "127.0.0.1";
        try {
            for (Enumeration<NetworkInterface> en = 
                 NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {

                NetworkInterface intf = en.nextElement();
                if (!intf.isLoopback() && intf.isUp()) {
                    for (Enumeration<InetAddress> enumIpAddr = 
                         intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {

                        InetAddress inetAddress = enumIpAddr.nextElement();
                        // Only an IPv4 address can be the sender of a discovery reply.
                        if (inetAddress instanceof Inet4Address)
                            IP = inetAddress.getHostAddress();
                        System.out.println(intf.getDisplayName()+" "+IP);
                    }
                }
            }
        } catch (SocketException ex) {
            throw new RuntimeException(ex);
        }

		return IP;
    }
	
	
	
	
}
