package zenvizo.cadapter;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import zenvizo.connector.AcpIndexedRecord;

/**
This class allows `flat' records to be created.
It is used by the command line interface to construct
records in the call to the ACPS.
*/
class FlatRecord extends AcpIndexedRecord
{
  /**
   * Only the metadata of r, the described "data" record, is taken; r itself is not kept.
   */
  FlatRecord(AcpIndexedRecord r)
  {
    super(true);
    setMetaData(r.getMetaData());

    type=1;
  }

  void read(InputStream in,int units) throws IOException
  {
    // The unit count is set before the content is read from offset 0.
    super.setUnits(units);
    super.readContent(new DataInputStream(in),0);
  }
}
