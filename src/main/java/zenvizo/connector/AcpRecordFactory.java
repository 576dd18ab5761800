package zenvizo.connector;

import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.RecordFactory;

/**
 * Makes the records of a connection: mapped records to receive
 * (<code>read-data</code>) or to send named arguments (<code>data</code>),
 * indexed records to send positional arguments (<code>data</code>, described
 * by the connection's current input description) or a control
 * (<code>confirm-reply-ok</code>).
 */
public class AcpRecordFactory implements RecordFactory
{
  AcpConnection connection;

  AcpRecordFactory(AcpConnection con)
  {
    connection = con;
  }

  public MappedRecord createMappedRecord(String name)
  {
    return new AcpMappedRecord(name);
  }

  public IndexedRecord createIndexedRecord(String name)
  {
    AcpIndexedRecord rec = new AcpIndexedRecord(false);
    rec.setRecordName(name);
    rec.setMetaData(connection.inputNames);
    return rec;
  }
}
