/*
 * Measures download speed by fetching a URL in an AsyncTask and saving the bytes to a scratch file
 * on external storage, stopping after about 20 seconds. It then divides the saved file's length by
 * the elapsed time. The background step writes the shared speed field, and onPostExecute passes it
 * to showSpeed on the UI thread. showSpeed swaps the progress bar for a four-level text rating.
 * The timing and size values are instance fields, so every run on one tester reuses them.
 */
package com.renreren.talker.speedtest;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class SpeedTester
{
	final String fileName = "testspeed.jpg";
	String testDirPath;
	File testDir, testFile;
	float speed = 0;                      //下载速度
	int contentLength = 0;                //资源大小，比如文件的大小(字节)
	long startTime = 0, startSeconds = 0;
	long endTime = 0, lastSeconds = 0;
	ProgressBar progressBar;
	TextView speedText;
	HttpURLConnection connection = null;
	InputStream inputStream = null;


	public SpeedTester(TextView text, ProgressBar progressBar){

		this.speedText = text;
		this.progressBar = progressBar;
	}

    public void startTest(final String testUrl)
    {
        new AsyncTask<String, String, Void>()
        {
            protected Void doInBackground(String... params)
            {
                // mkdir creates only the final level and its result is not checked. If the folder
                // is missing, opening the output stream below throws an IOException, which the
                // inner catch absorbs.
                testDirPath = Environment.getExternalStorageDirectory() + "/testspeed/";
                testDir = new File(testDirPath);
                if (!testDir.exists())
                {
                    testDir.mkdir(); // 创建文件夹
                }
                testFile = new File(testDirPath + fileName);
                FileOutputStream fileOutputStream = null;
                try
                {
                    URL url = new URL(params[0]);
                    try
                    {
                        connection = (HttpURLConnection) url.openConnection();
                        contentLength = connection.getContentLength();
                        // The clock starts before getInputStream, so the time spent connecting and
                        // receiving the response headers counts in the measurement.
                        startTime = SystemClock.uptimeMillis();
                        startSeconds = SystemClock.uptimeMillis() / 1000;   // 转为秒
                        // 连接网络，并获取输入流
                        inputStream = connection.getInputStream();
                        // 创建文件输出流fileoutputstream对象
                        fileOutputStream = new FileOutputStream(testFile);
                        // 创建字节数组，用来读取输入流（inputstream）中内容
                        byte[] buffer = new byte[256];
                        connection.connect();

                        if (connection.getResponseCode() < 400)
                        {
                            // 读取内容并写入文件，20秒钟后停止测试
                            while (inputStream != null)
                            {
                                // read returns -1 at end of stream, which takes the else branch
                                // and ends the loop. A zero-length read also stops it.
                                int readLen = inputStream.read(buffer);
                                if (readLen > 0)
                                {
                                    fileOutputStream.write(buffer, 0, readLen);
                                }
                                else
                                {
                                    break;
                                }
                                // Both values are truncated to whole seconds, so the cap fires
                                // after between about 19 and 20 seconds. It is only checked after
                                // a blocking read returns.
                                lastSeconds = (SystemClock.uptimeMillis() / 1000);   // 转为秒
                                if(lastSeconds - startSeconds >= 20) break;
                            }
                        }
                        // This line is reached only without an IOException. If one is thrown after
                        // startTime is set, endTime stays below startTime because uptime only
                        // grows, so speed becomes 0 below.
                        endTime = SystemClock.uptimeMillis();
                    }
                    catch (IOException e)
                    {
                        // 连接或读取失败，下面统一释放资源
                    }
                    finally
                    {
                        if (connection != null)
                        {
                            connection.disconnect();
                        }
                        try
                        {
                            if (fileOutputStream != null)
                            {
                                fileOutputStream.close();
                            }
                            if (inputStream != null)
                            {
                                inputStream.close();
                            }
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }

                }
                catch (MalformedURLException e)
                {
                    e.printStackTrace();
                }
                // The size used is the number of bytes actually written, not the header length
                // from getContentLength. If the file was never created, length() returns 0.
                File f = new File(testDirPath + fileName);
			    long contentLength = 0;
				contentLength = f.length();
				// The scratch file is removed before the speed is computed; its length has already
				// been read.
				FileUtils.deleteFile(testDirPath + fileName);
				if(endTime - startTime > 0)
				{
					// Long integer arithmetic truncates at each step. For example, 2,048,000 bytes
					// in 4,000 ms gives 2,048,000,000 / 1024 = 2,000,000, then / 4,000 = 500 KB/s.
					speed = contentLength*1000/1024/(endTime - startTime); //kb/s
				}
				else
				{
					speed = 0;
				}
				return null;
			}

			protected void onPostExecute(Void result)
			{
				super.onPostExecute(result);
				// This runs on the UI thread after doInBackground has set speed, so the views can
				// be touched here.
				showSpeed(speed);
			}
		}.execute(testUrl);
    }

	public void showSpeed(float speed)
	{
		String speedText = null;
		// Thresholds are in KB/s: above 3072, above 1024, above 100. Anything up to 100, including
		// the 0 from a failed run, gets the last label.
		if (speed > 3*1024){
			speedText = "很快";
		}else if (speed > 1*1024){
			speedText = "较快";
		}else if (speed > 100){
			speedText = "较慢";
		}else
			speedText = "很慢";
		progressBar.setVisibility(View.GONE);
		this.speedText.setVisibility(View.VISIBLE);
		this.speedText.setText(speedText);
	}
}
