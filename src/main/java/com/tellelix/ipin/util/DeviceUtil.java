/*
 * Reports storage sizes in whole megabytes for the system root directory and for external storage.
 * Each size is a StatFs block count times the block size, divided by 1024*1024.
 */
package com.tellelix.ipin.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class DeviceUtil
{
	public static long getInternalStorageSpace()
	{
		File path = Environment.getRootDirectory();
		StatFs stat = new StatFs(path.getPath());
		// Casting to long before multiplying keeps block count times block size from overflowing
		// int on large volumes.
		long total = ((long)stat.getBlockCount() * (long)stat.getBlockSize()) / (1024*1024);
		return total;
	}

	public static long getInternalFreeSpace()
	{
		File path = Environment.getRootDirectory();
		StatFs stat = new StatFs(path.getPath());
		// Available blocks are those free and usable by applications, which can be fewer than all
		// free blocks.
		long availableBytes = (long) stat.getAvailableBlocks()*(long) stat.getBlockSize();
		long free = availableBytes / (1024*1024);
		return free;
	}

	public static long getInternalUsedSpace()
	{
		File path = Environment.getRootDirectory();
		StatFs stat = new StatFs(path.getPath());
		long total = ((long)stat.getBlockCount() * (long)stat.getBlockSize()) / (1024*1024);
		long availableBytes = (long) stat.getAvailableBlocks()*(long) stat.getBlockSize();
		long free = availableBytes / (1024*1024);
		// Total and free are each rounded down before subtracting. For example, 3,145,727 bytes
		// total gives 2 MB and 1,048,577 bytes free gives 1 MB, so used is 1 MB.
		long used = total - free;
		return used;
	}

	public static long getExternalStorageSpace()
	{
		long total = 0;
		// When external storage is not mounted, the method returns 0 without querying StatFs.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
				File path = Environment.getExternalStorageDirectory();
				StatFs stat = new StatFs(path.getPath());
				total = ((long) stat.getBlockCount() * (long)stat.getBlockSize()) / (1024*1024);
		}
		return total;
	}

	public static long getExternalFreeSpace()
	{
		long free = 0;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			File path1 = Environment.getExternalStorageDirectory();
			StatFs stat1 = new StatFs(path1.getPath());
			long availableBytes = (long) stat1.getAvailableBlocks()*(long) stat1.getBlockSize();
			free = availableBytes / (1024*1024);
		}
		return free;
	}

	public static long getExternalUsedSpace()
	{
		long used = 0;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			File path1 = Environment.getExternalStorageDirectory();
			StatFs stat1 = new StatFs(path1.getPath());
			long total = ((long)stat1.getBlockCount() * (long)stat1.getBlockSize()) / (1024*1024);
			long availableBytes = (long) stat1.getAvailableBlocks()*(long) stat1.getBlockSize();
			long free = availableBytes / (1024*1024);
			used = total - free;
		}
		return used;
	}

	
	
}
