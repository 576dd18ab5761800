package zenvizo.connector;

import java.util.HashMap;

import javax.resource.cci.MappedRecord;

/**
 * A record of named values: the arguments sent to the ACP server, in the
 * order of its description, or what a frame from the server gave, with the
 * record type (<code>data</code>, <code>info</code>, <code>end</code>,
 * <code>control</code>) and control of that frame.
 */
public class AcpMappedRecord extends HashMap implements MappedRecord
{
  String recordName;
  String description;
  AcpMetaData metaData = new AcpMetaData();
  String recordType = "data";
  String recordControl = "none";

  /**
   * Create an empty record.
   * @param name record name ("data", "read-data")
   */
  public AcpMappedRecord(String name)
  {
    recordName = name;
  }

  /**
   * Set a value; a new name is added at the end of the description.
   */
  public Object put(Object name, Object value)
  {
    if(!metaData.contains(name))
      metaData.add(name);
    return super.put(name, value);
  }

  /**
   * The names of the values, in order.
   */
  public AcpMetaData getMetaData()
  {
    return metaData;
  }

  void setMetaData(AcpMetaData md)
  {
    metaData = md;
  }

  /**
   * @return data, info, end or control
   */
  public String getRecordType()
  {
    return recordType;
  }

  /**
   * @return none, confirm-request, confirm-reply-ok, confirm-reply-error or send-error
   */
  public String getRecordControl()
  {
    return recordControl;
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
