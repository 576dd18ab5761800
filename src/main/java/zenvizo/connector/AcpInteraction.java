package zenvizo.connector;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceWarning;

import zenvizo.connector.cci.AcpInteractionSpec;

/**
 * Runs the steps of an ACP conversation on a connection: describe the
 * input, call a service, send arguments, read the next record.
 */
class AcpInteraction implements Interaction
{
  AcpConnection connection;

  AcpInteraction(AcpConnection con)
  {
    connection = con;
  }

  /**
   * Function <code>describe-record</code> fills output with the input
   * description (null values). Verb SYNC_SEND_RECEIVE sends the input as
   * arguments; SYNC_RECEIVE calls the function (or the URL's service) when no
   * service runs. Then the next record is read into output.
   */
  public boolean execute(InteractionSpec ispec, Record input, Record output) throws ResourceException
  {
    AcpInteractionSpec spec = (AcpInteractionSpec)ispec;
    AcpMappedRecord out = (AcpMappedRecord)output;
    if("describe-record".equals(spec.getFunctionName()))
    {
      out.clear();
      out.setMetaData(new AcpMetaData());
      for(int i=0; i<connection.inputNames.size(); i++)
        out.put(connection.inputNames.get(i), null);
      return true;
    }
    if(spec.getInteractionVerb()==InteractionSpec.SYNC_SEND_RECEIVE)
      connection.send(input);
    else if(connection.getState()==0)
      connection.call(spec.getFunctionName());
    connection.read(out);
    return true;
  }

  public Record execute(InteractionSpec spec, Record input) throws ResourceException
  {
    AcpMappedRecord out = new AcpMappedRecord("read-data");
    execute(spec, input, out);
    return out;
  }

  public Connection getConnection()
  {
    return connection;
  }

  public void close()
  {
  }

  public ResourceWarning getWarnings()
  {
    return null;
  }

  public void clearWarnings()
  {
  }
}
