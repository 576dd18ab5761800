package ejbserver;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the EJB server that the PeopleSoft gateway (ZenvizoIntegration) delivers to: an
 * RMI registry on port 1099 (system property ejbserver.port) binding PSService, an EJB 2 home
 * whose session bean keeps each transaction it receives with its request.<br>
 * The bean's return code comes from the leaf elements of the transaction: 8 when none holds a
 * value (nothing to apply), 6 when some are empty (applied with a warning), else 0.
 */
public class EjbServer
{
  /** the transactions received, each a String[] {transaction, request} */
  public static List received = new ArrayList();
  /** the number of beans removed */
  public static int removed;

  /**
   * Remote interface of PSService.
   */
  public interface Service extends EJBObject
  {
    int execute(String transaction, String request) throws RemoteException;
  }

  /**
   * Home interface of PSService.
   */
  public interface Home extends EJBHome
  {
    Service create() throws CreateException, RemoteException;
  }

  /**
   * Starts the registry on the port given and binds PSService in it.
   */
  public static Registry start(int port) throws RemoteException
  {
    if (System.getProperty("java.rmi.server.hostname") == null)
      System.setProperty("java.rmi.server.hostname", "localhost");
    Registry registry = LocateRegistry.createRegistry(port);
    registry.rebind("PSService", new HomeImpl());
    return registry;
  }

  public static void main(String[] args) throws Exception
  {
    int port = Integer.getInteger("ejbserver.port", 1099).intValue();
    start(port);
    System.out.println("PSService bound at rmi://localhost:" + port + "/PSService");
    Thread.sleep(Long.MAX_VALUE);
  }

  /**
   * Return code of a transaction, by the rule above.
   */
  static int check(String transaction) throws Exception
  {
    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new ByteArrayInputStream(transaction.getBytes("UTF-8"))).getDocumentElement();
    NodeList all = root.getElementsByTagName("*");
    int values = 0;
    int empty = 0;
    for (int i = 0; i < all.getLength(); i++)
    {
      Element e = (Element) all.item(i);
      if (e.getElementsByTagName("*").getLength() > 0)
        continue;
      if (e.getTextContent().trim().length() > 0)
        values++;
      else
        empty++;
    }
    return values == 0 ? 8 : empty > 0 ? 6 : 0;
  }

  static class HomeImpl extends UnicastRemoteObject implements Home
  {
    HomeImpl() throws RemoteException
    {
    }

    public Service create() throws RemoteException
    {
      return new Bean(this);
    }

    public EJBMetaData getEJBMetaData()
    {
      return new MetaData(this);
    }

    public HomeHandle getHomeHandle() throws RemoteException
    {
      throw new RemoteException("no home handle");
    }

    public void remove(Handle handle) throws RemoveException
    {
      throw new RemoveException("session bean");
    }

    public void remove(Object primaryKey) throws RemoveException
    {
      throw new RemoveException("session bean");
    }
  }

  static class Bean extends UnicastRemoteObject implements Service
  {
    EJBHome home;

    Bean(EJBHome h) throws RemoteException
    {
      home = h;
    }

    public int execute(String transaction, String request) throws RemoteException
    {
      int code;
      try
      {
        code = check(transaction);
      }
      catch (Exception x)
      {
        throw new RemoteException("bad transaction", x);
      }
      synchronized (received)
      {
        received.add(new String[] {transaction, request});
      }
      System.out.println("PSService " + code + ": " + transaction);
      return code;
    }

    public void remove() throws RemoteException
    {
      unexportObject(this, true);
      synchronized (received)
      {
        removed++;
      }
    }

    public EJBHome getEJBHome()
    {
      return home;
    }

    public Object getPrimaryKey() throws RemoteException
    {
      throw new RemoteException("session bean");
    }

    public Handle getHandle() throws RemoteException
    {
      throw new RemoteException("no handle");
    }

    public boolean isIdentical(EJBObject other)
    {
      return equals(other);
    }
  }

  /**
   * Describes PSService; the gateway finds the execute method through its remote interface.
   */
  static class MetaData implements EJBMetaData, Serializable
  {
    EJBHome home;

    MetaData(EJBHome h)
    {
      home = h;
    }

    public EJBHome getEJBHome()
    {
      return home;
    }

    public Class getHomeInterfaceClass()
    {
      return Home.class;
    }

    public Class getRemoteInterfaceClass()
    {
      return Service.class;
    }

    public Class getPrimaryKeyClass()
    {
      return null;
    }

    public boolean isSession()
    {
      return true;
    }

    public boolean isStatelessSession()
    {
      return false;
    }
  }
}
