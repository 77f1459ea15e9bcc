/*
 * A named trace channel; trace prints every message unconditionally and never consults the public
 * enabled flag.
 */
package com.cyvalio.swiftlet.trace;

import java.util.Date;

public class TraceSpace
{
  public boolean enabled = false;
  String name = null;

  TraceSpace(String name)
  {
    this.name = name;
  }

  public void trace(String source, String message)
  {
    System.out.println(new Date() + " TRACE " + name + " " + source + ": " + message);
  }
}
