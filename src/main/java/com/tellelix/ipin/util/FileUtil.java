package com.tellelix.ipin.util;

import android.app.Activity;
import android.app.Application;
import android.content.res.AssetManager;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//--------------------------------------

public class FileUtil
{

//==============================================================================
//  variable
//==============================================================================

	private Activity activity;
	/**
	 * Only one of activity and application is set, by whichever constructor ran; each method uses
	 * the activity when present, else the application.
	 */
	private Application application;

	
//==============================================================================
//  construct
//==============================================================================
	public FileUtil(Activity activity)
	{
		this.activity = activity;
	}
	
	public FileUtil(Application application)
	{
		this.application = application;
	}

	public byte[] readAssetsFile(String f)
	{
		byte[] buffer = null;
		try {
		InputStream is = activity!=null ? activity.getAssets().open(f) : application.getAssets().open(f) ;
		// The buffer is sized from available() and filled by one read, so the result is complete
		// only when the stream reports and delivers its full length at once; any IOException
		// returns null.
		int length = is.available();
		buffer = new byte[length];
		is.read(buffer);
		is.close();
		} catch (IOException e) {
		e.printStackTrace();
		buffer = null;
		}
		return buffer;
	}

	// 以下是一系列的资源拷贝方法
	public void copyAssetsFile(String Filename, String toFilename)
	{
		AssetManager assets = activity!=null ? activity.getAssets() : application.getAssets() ;
		// FileOutputStream truncates an existing target; errors are printed and swallowed, so
		// the caller cannot tell whether the copy finished. Both streams are closed either way.
		try (InputStream istream = assets.open(Filename); OutputStream ostream = new FileOutputStream(toFilename))
		{
			byte[] buffer = new byte[1024];
			int length;
			while ((length = istream.read(buffer)) != -1)
			{
				ostream.write(buffer, 0, length);
			}
			ostream.flush();
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	public void copyRawFile(int rawResourceID,String toFilename)
	{
		// The resource is opened outside the try, so an unknown ID throws to the caller instead of
		// being caught below. Both streams are closed however the copy ends.
		InputStream istream = activity!=null ? activity.getBaseContext().getResources().openRawResource(rawResourceID) : application.getBaseContext().getResources().openRawResource(rawResourceID) ;
		try (istream; OutputStream ostream = new FileOutputStream(toFilename))
		{
			byte buffer[] = new byte[8 * 1024];
			for (;;) 
			{
				int count = istream.read(buffer);
				// read returns -1 at end of stream; a count of 0 also ends the loop.
				if (count <= 0)
				{
					break;
				}
				ostream.write(buffer, 0, count);
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
}
