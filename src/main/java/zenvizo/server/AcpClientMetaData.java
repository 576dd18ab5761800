package zenvizo.server;

import java.util.ArrayList;

/**
 * The description of a record: the name of each value and a value of its
 * type.
 */
public class AcpClientMetaData
{
  /** value names*/
  ArrayList names = new ArrayList();
  /** a value of each one's type*/
  ArrayList values = new ArrayList();

  /**
   * Describe the value at an index, growing the description up to it.
   * @param i index of the value
   * @param name its name
   * @param val a value of its type
   */
  public void setAcpDataDescription(int i, String name, Object val)
  {
    while(names.size()<=i)
    {
      names.add(null);
      values.add(null);
    }
    names.set(i, name);
    values.set(i, val);
  }
}
