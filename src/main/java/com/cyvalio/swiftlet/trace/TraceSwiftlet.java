/*
 * Builds a new TraceSpace on each call, enabled only when property trace.<name> equals "true"
 * ignoring case; an absent property leaves it disabled.
 */
package com.cyvalio.swiftlet.trace;

import java.util.Properties;

public class TraceSwiftlet
{
  Properties config = null;

  public TraceSwiftlet(Properties config)
  {
    this.config = config;
  }

  public TraceSpace getTraceSpace(String name)
  {
    TraceSpace space = new TraceSpace(name);
    space.enabled = Boolean.parseBoolean(config.getProperty("trace." + name));
    return space;
  }
}
