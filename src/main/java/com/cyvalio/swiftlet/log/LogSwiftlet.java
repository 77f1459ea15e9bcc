/*
 * Writes each message as one line on standard output with timestamp, level, source and message,
 * for example "… INFORMATION sys$routing: connection added: x". The public methods differ only in
 * level.
 */
package com.cyvalio.swiftlet.log;

import java.util.Date;

public class LogSwiftlet
{
  public void logInformation(String source, String message)
  {
    log("INFORMATION", source, message);
  }

  public void logWarning(String source, String message)
  {
    log("WARNING", source, message);
  }

  public void logError(String source, String message)
  {
    log("ERROR", source, message);
  }

  void log(String level, String source, String message)
  {
    System.out.println(new Date() + " " + level + " " + source + ": " + message);
  }
}
