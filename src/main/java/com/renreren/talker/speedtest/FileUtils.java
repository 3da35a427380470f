/*
 * Deletes one regular file by path and logs the outcome. Returns true only when the path existed,
 * was a file rather than a directory, and File.delete succeeded.
 */
package com.renreren.talker.speedtest;

import android.util.Log;

import java.io.File;

public class FileUtils
{

	public static boolean deleteFile(String filePath) 
	{
		boolean result = false;
		File file = new File(filePath);
		if (file.exists() && file.isFile())
		{
			if (file.delete())
			{
				result = true;
				Log.d("标记", "delete file: " + filePath + " sucess!");
			}
			else
			{
				Log.d("标记", "delete file: " + filePath + " failed!");
			}
		} 
		else 
		{
			Log.d("标记", "delete file: " + filePath + " is not exist!");
		}
		return result;
	}

}
