package com.dalmelia.apdemo.control;

import com.dalmelia.apdemo.util.LogMgr;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Background worker of the TCP command link. Opening the command channel waits for the connect, so
 * TCPAsyncTask runs it here rather than on the caller's thread (main looper, netty event loop, UDP
 * or timer thread). Jobs run one at a time, in the order given.
 */
public class SendMessageAsyncTask {

	private static ThreadPoolExecutor worker;

	/**
	 * Queues a job; the worker thread is created on first use and after close().
	 */
	public static synchronized void execute(Runnable job) {
		if (worker == null) {
			worker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
					new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
						@Override
						public Thread newThread(Runnable r) {
							Thread thread = new Thread(r, "SendMessageAsyncTask");
							thread.setDaemon(true);
							return thread;
						}
					});
		}
		worker.execute(job);
	}

	/**
	 * Drops the jobs not yet started (an earlier connect request), so a new keep-alive starts from
	 * an empty queue. A job already running finishes; its thread then ends.
	 */
	public static synchronized void close() {
		if (worker != null) {
			int dropped = worker.getQueue().size();
			worker.getQueue().clear();
			worker.shutdown();
			worker = null;
			LogMgr.d(">>>> SendMessageAsyncTask close, dropped jobs = " + dropped);
		}
	}
}
