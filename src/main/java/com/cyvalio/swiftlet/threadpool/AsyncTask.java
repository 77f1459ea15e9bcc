/*
 * A Runnable for the thread pool; dispatchTask runs it only while isValid returns true.
 */
package com.cyvalio.swiftlet.threadpool;

public interface AsyncTask extends Runnable
{
  public boolean isValid();
  public boolean isLongRunner();
  public String getDispatchToken();
  public String getDescription();
  public void stop();
}
