/*
 * Runs each valid task on a cached pool that grows as needed, so every long-running task keeps its
 * own thread; invalid tasks are dropped without notice.
 */
package com.cyvalio.swiftlet.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadpoolSwiftlet
{
  ExecutorService pool = Executors.newCachedThreadPool();

  public void dispatchTask(AsyncTask task)
  {
    if (task.isValid())
      pool.execute(task);
  }
}
