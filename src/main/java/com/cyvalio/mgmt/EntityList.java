/*
 * A registry of Entity records keyed by name. Every entity made by createEntity gets one empty
 * Property for each of the fixed property names. Add, lookup and removal are synchronized on the
 * list.
 */
package com.cyvalio.mgmt;

import java.util.HashMap;
import java.util.Iterator;

public class EntityList
{
  String[] propertyNames = null;
  HashMap entities = new HashMap();

  public EntityList(String[] propertyNames)
  {
    this.propertyNames = propertyNames;
  }

  public Entity createEntity()
  {
    Entity entity = new Entity();
    for (int i = 0; i < propertyNames.length; i++)
      entity.properties.put(propertyNames[i], new Property());
    return entity;
  }

  public synchronized void addEntity(Entity entity)
  {
    // The key is entity.name at insert time, so an entity with an existing name replaces the
    // earlier one.
    entities.put(entity.name, entity);
  }

  public synchronized Entity getEntity(String name)
  {
    return (Entity) entities.get(name);
  }

  public synchronized void removeDynamicEntity(Object dynamicObject)
  {
    for (Iterator iter = entities.values().iterator(); iter.hasNext();)
    {
      // The comparison is by identity, so one pass removes every entity tied to that object.
      if (((Entity) iter.next()).dynamicObject == dynamicObject)
        iter.remove();
    }
  }
}
