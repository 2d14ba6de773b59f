/*
 * Runs work off the calling thread on AsyncTask's shared pool, by wrapping a Runnable in an
 * anonymous AsyncTask, submitting a Callable for a Future, or starting a given Task.
 */
package com.tordevia.vlc.util;

import android.os.AsyncTask;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/** <br> 文件描述：异步线程
 */
public class TaskUtils
{
	public static void execute(Runnable r)
	{
		execute(AsyncTask.THREAD_POOL_EXECUTOR, r);
	}
	
	@SuppressWarnings("unchecked")
	public static <V> Future<V> submit(Callable<V> c)
	{
		// THREAD_POOL_EXECUTOR is typed as Executor, so the cast is needed to reach submit and get
		// a Future.
		return ((ExecutorService)AsyncTask.THREAD_POOL_EXECUTOR).submit(c);
	}
	
	public static void execute(Executor exec, final Runnable r)
	{
		new AsyncTask<Void, Void, Void>()
		{
			
			@Override
			protected Void doInBackground(Void... params)
			{
				r.run();
				return null;
			}
			
		}.executeOnExecutor(exec);
	}
	
	public static void execute(Task task)
	{
		execute(AsyncTask.THREAD_POOL_EXECUTOR, task);
	}
	
	@SuppressWarnings("unchecked")
	public static void execute(Executor exec, final Task task)
	{
		task.executeOnExecutor(exec);
	}
}
