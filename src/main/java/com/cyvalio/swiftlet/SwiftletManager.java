/*
 * A process-wide singleton registry of kernel services keyed by name. startKernel reads routername
 * and registers the log, trace and threadpool services under sys$log, sys$trace and
 * sys$threadpool. Until startKernel runs, getSwiftlet returns null for every name and
 * getRouterName returns null.
 */
package com.cyvalio.swiftlet;

import com.cyvalio.swiftlet.log.LogSwiftlet;
import com.cyvalio.swiftlet.threadpool.ThreadpoolSwiftlet;
import com.cyvalio.swiftlet.trace.TraceSwiftlet;

import java.util.HashMap;
import java.util.Properties;

public class SwiftletManager
{
  static SwiftletManager instance = null;
  HashMap swiftlets = new HashMap();
  String routerName = null;

  public static synchronized SwiftletManager getInstance()
  {
    if (instance == null)
      instance = new SwiftletManager();
    return instance;
  }

  public void startKernel(Properties config)
  {
    routerName = config.getProperty("routername");
    swiftlets.put("sys$log", new LogSwiftlet());
    swiftlets.put("sys$trace", new TraceSwiftlet(config));
    swiftlets.put("sys$threadpool", new ThreadpoolSwiftlet());
  }

  public String getRouterName()
  {
    return routerName;
  }

  public Object getSwiftlet(String name)
  {
    return swiftlets.get(name);
  }
}
