package zenvizo.connector;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.resource.cci.IndexedRecord;

/**
 * A record of values by position, sent to the ACP server as they are, each
 * with its element type. A record named <code>confirm-reply-ok</code> (or
 * another control) is sent as the frame flag of that name.
 */
public class AcpIndexedRecord extends ArrayList implements IndexedRecord
{
  /** frame code the record is sent as (DBC_ARGS)*/
  protected int type = 1;
  /** true: readContent keeps the values as bytes, else as Strings*/
  boolean binary;
  /** number of elements readContent reads*/
  int units;
  /** element types by position (Integer), null where none was read*/
  ArrayList types = new ArrayList();
  AcpMetaData metaData = new AcpMetaData();
  String recordName;
  String description;

  /**
   * Create an empty record.
   * @param binary true to keep the values read as bytes
   */
  public AcpIndexedRecord(boolean binary)
  {
    this.binary = binary;
  }

  /**
   * The input description the record answers.
   */
  public AcpMetaData getMetaData()
  {
    return metaData;
  }

  public void setMetaData(AcpMetaData md)
  {
    metaData = md;
  }

  /**
   * Set the number of elements readContent reads.
   */
  public void setUnits(int units)
  {
    this.units = units;
  }

  /**
   * Read the elements (short length, short type, value, padding) into the
   * positions from offset on, keeping each element's type code.
   */
  public void readContent(DataInputStream in, int offset) throws IOException
  {
    AcpFrame read = new AcpFrame(0, 0, 0);
    for(int i=0; i<units; i++)
      read.readElement(in);
    for(int i=0; i<units; i++)
    {
      while(size() <= offset+i)
        add(null);
      while(types.size() <= offset+i)
        types.add(null);
      byte[] val = read.getBytes(i);
      set(offset+i, val==null || binary ? (Object)val : new String(val));
      types.set(offset+i, new Integer(read.getType(i)));
    }
  }

  /**
   * Element type read at a position, 0 when none was read.
   */
  int getType(int i)
  {
    Integer t = i<types.size() ? (Integer)types.get(i) : null;
    return t==null ? 0 : t.intValue();
  }

  public String getRecordName()
  {
    return recordName;
  }

  public void setRecordName(String name)
  {
    recordName = name;
  }

  public String getRecordShortDescription()
  {
    return description;
  }

  public void setRecordShortDescription(String desc)
  {
    description = desc;
  }
}
