package com.seldelor.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on a bounded set of daemon threads.
 */
public class ThreadPool
{
	private ThreadPoolExecutor executor;

	/**
	* @param min threads kept alive
	* @param max threads at most
	*/
	public ThreadPool(int min, int max)
	{
		executor = new ThreadPoolExecutor(min, max, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()
		{
			@Override
			public boolean offer(Runnable r)
			{
				// queue only once the pool has grown to max threads
				return executor.getPoolSize() >= executor.getMaximumPoolSize() && super.offer(r);
			}
		}, r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}, (r, e) -> e.getQueue().add(r));
	}

	/**
	* Run a task later on one of the pool's threads.
	*/
	public void invokeLater(Runnable task)
	{
		executor.execute(task);
	}
} // class ThreadPool
