/*
 * A named management record holding Property objects keyed by name, an object that ties it to
 * something for bulk removal, and a command map created on demand.
 */
package com.cyvalio.mgmt;

import java.util.HashMap;

public class Entity
{
  String name = null;
  Object dynamicObject = null;
  HashMap properties = new HashMap();
  HashMap commands = null;

  public void setName(String name)
  {
    this.name = name;
  }

  public void setDynamicObject(Object dynamicObject)
  {
    this.dynamicObject = dynamicObject;
  }

  public Property getProperty(String name)
  {
    return (Property) properties.get(name);
  }

  public void createCommands()
  {
    commands = new HashMap();
  }
}
