/*
 * Replaces the process-wide uncaught exception handler. On a crash it logs the error, shows a
 * toast from a helper thread, waits two seconds, relaunches the app's launch activity and kills
 * the process.
 */
package com.renreren.talker.util;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

public class CrashHandler implements Thread.UncaughtExceptionHandler
{
	private static CrashHandler instance;
	private Thread.UncaughtExceptionHandler defaultHandler;
	private Context context;

	private CrashHandler()
	{
	}

	public static CrashHandler getInstance()
	{
		if (instance == null)
		{
			instance = new CrashHandler();
		}

		return instance;
	}

	public void init(Context context)
	{
		this.context = context;
		// The previous handler is kept but called only when the throwable is null.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

		Thread.setDefaultUncaughtExceptionHandler(this);

	}

	private boolean handleException(final Throwable throwable)
	{
		if (throwable == null) return false;

		throwable.printStackTrace();

		new Thread()
		{
			public void run()
			{

				FileLogger.getInstance().writeLog("发生未知错误："
						+ (throwable == null ? "" : (throwable.getMessage() == null ? throwable.toString() : throwable.getMessage())));
				// The worker thread needs its own Looper for Toast to show, and loop keeps that
				// thread alive while the toast is displayed.
				Looper.prepare();
				Toast.makeText(context, "未知错误，请重新登录或卸载安装...",Toast.LENGTH_LONG).show();
				Looper.loop();
			};
		}.start();

		return true;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		if (!handleException(ex) && defaultHandler != null)
		{
			defaultHandler.uncaughtException(thread, ex);
		}else{
			try
			{
				// Gives the logging thread and the toast about 2 seconds before the restart.
				Thread.sleep(2000);
			} catch (Exception e)
			{

			}

			Intent intent = context.getApplicationContext()
					.getPackageManager()
					.getLaunchIntentForPackage("com.renreren.talker");

			context.getApplicationContext().startActivity(intent);

			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);

		}
	}

}
