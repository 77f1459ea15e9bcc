/*
 * A single value that can be locked: once readOnly is set, setValue throws and the stored value
 * stays unchanged.
 */
package com.cyvalio.mgmt;

public class Property
{
  boolean readOnly = false;
  Object value = null;

  public void setReadOnly(boolean readOnly)
  {
    this.readOnly = readOnly;
  }

  public void setValue(Object value) throws Exception
  {
    if (readOnly)
      throw new Exception("Property is read-only");
    this.value = value;
  }

  public Object getValue()
  {
    return value;
  }
}
