package zenvizo.connector;

import javax.naming.Reference;
import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;

/**
 * Hands out the ACP connections of an AcpManagedConnectionFactory, and a
 * record factory bound to the connection last handed out.
 */
class AcpConnectionFactory implements ConnectionFactory
{
  AcpManagedConnectionFactory factory;
  AcpConnection connection;
  Reference reference;

  AcpConnectionFactory(AcpManagedConnectionFactory f)
  {
    factory = f;
  }

  public Connection getConnection() throws ResourceException
  {
    connection = new AcpConnection(factory);
    return connection;
  }

  public Connection getConnection(ConnectionSpec spec) throws ResourceException
  {
    return getConnection();
  }

  public RecordFactory getRecordFactory()
  {
    return new AcpRecordFactory(connection);
  }

  public ResourceAdapterMetaData getMetaData() throws ResourceException
  {
    throw new NotSupportedException("getMetaData");
  }

  public void setReference(Reference ref)
  {
    reference = ref;
  }

  public Reference getReference()
  {
    return reference;
  }
}
