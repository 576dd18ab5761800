package acpserver;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import zenvizo.cadapter.acp.StandaloneAcpExchange;
import zenvizo.server.AcpClientMetaData;
import zenvizo.server.AcpClientRecord;
import zenvizo.server.ClientApplicationException;

/**
 * Stand-in for the ACP server (APL): sends the APL20 banner and runs each CALL
 * of a connection through the project's StandaloneAcpExchange, until the
 * client's END. Services: upper (input TEXT; row TEXT in upper case, LENGTH)
 * and table (input FROM, TO; a row N, SQUARE per number, the last one asking
 * for confirmation, a status, END with the row count). The port is the first
 * argument, else the property acp.port, else 7500.
 */
public class AcpServer extends Thread
{
  /** the client*/
  Socket socket;

  AcpServer(Socket socket)
  {
    this.socket = socket;
    setDaemon(true);
  }

  public static void main(String[] args) throws IOException
  {
    int port = Integer.getInteger("acp.port", 7500).intValue();
    if(args.length>0)
      port = Integer.parseInt(args[0]);
    ServerSocket server = new ServerSocket(port);
    System.err.println("ACP server stand-in on port "+port);
    while(true)
      new AcpServer(server.accept()).start();
  }

  /**
   * Serve the services the client calls, one after another.
   */
  public void run()
  {
    try
    {
      OutputStream o = socket.getOutputStream();
      o.write("APL20\u007f".getBytes());
      o.flush();
      StandaloneAcpExchange ex = new StandaloneAcpExchange();
      ex.setInput(socket.getInputStream());
      ex.setOutput(o);
      while(true)
      {
        ex.initiateService();
        ex.setStarted(true);
        String service = ex.getContext().getService();
        try
        {
          if("upper".equals(service))
            upper(ex);
          else if("table".equals(service))
            table(ex);
          else
            fail(ex, -51, "Unknown service: "+service);
        }
        catch(ClientApplicationException x)
        {
          fail(ex, -55, x.getMessage());
        }
      }
    }
    catch(EOFException x)
    {
      // the client's END
    }
    catch(Exception x)
    {
      x.printStackTrace();
    }
    try
    {
      socket.close();
    }
    catch(IOException x)
    {
    }
  }

  // input TEXT; one row: TEXT in upper case and its LENGTH
  static void upper(StandaloneAcpExchange ex) throws Exception
  {
    List in = read(ex, new String[] {"TEXT"});
    if(in==null)
      return;
    String text = (String)in.get(0);
    AcpClientRecord row = ex.createRecord("output");
    row.setClientMetaData(describe(new String[] {"TEXT", "LENGTH"}, new Object[] {"", new Integer(0)}));
    row.add(text.toUpperCase());
    row.add(new Integer(text.length()));
    ex.write(row);
    ex.close(0);
  }

  // input FROM, TO; a row per number with its square, the last asking for confirmation
  static void table(StandaloneAcpExchange ex) throws Exception
  {
    List in = read(ex, new String[] {"FROM", "TO"});
    if(in==null)
      return;
    int from, to;
    try
    {
      from = Integer.parseInt(((String)in.get(0)).trim());
      to = Integer.parseInt(((String)in.get(1)).trim());
    }
    catch(NumberFormatException x)
    {
      fail(ex, -55, "Not a number: "+x.getMessage());
      return;
    }
    Integer zero = new Integer(0);
    AcpClientMetaData md = describe(new String[] {"N", "SQUARE"}, new Object[] {zero, zero});
    for(int n=from; n<=to; n++)
    {
      AcpClientRecord row = ex.createRecord("output");
      row.setClientMetaData(md);
      row.add(new Integer(n));
      row.add(new Integer(n*n));
      if(n==to)
        row.requestConfirmation();
      ex.write(row);
    }
    int rows = Math.max(0, to-from+1);
    ex.write(ex.createInfoRecord(0, rows+" rows"));
    ex.close(rows);
  }

  // the named input; a missing value ends the service with ERROR and gives null
  static List read(StandaloneAcpExchange ex, String[] names) throws Exception
  {
    AcpClientRecord rec = ex.createRecord("input");
    rec.setClientMetaData(describe(names, new Object[names.length]));
    List in = ex.read(rec);
    if(in==null)
    {
      fail(ex, -55, ex.getWarnings().getMessage());
      return null;
    }
    for(int i=0; i<names.length; i++)
    {
      if(i>=in.size() || in.get(i)==null)
      {
        fail(ex, -55, "Missing input: "+names[i]);
        return null;
      }
    }
    return in;
  }

  // a description of the names, typed as the values
  static AcpClientMetaData describe(String[] names, Object[] values)
  {
    AcpClientMetaData md = new AcpClientMetaData();
    for(int i=0; i<names.length; i++)
      md.setAcpDataDescription(i, names[i], values[i]);
    return md;
  }

  // ERROR with the code and message: the service is over
  static void fail(StandaloneAcpExchange ex, int code, String msg) throws Exception
  {
    AcpClientRecord rec = ex.createFatalErrorRecord();
    rec.add(new Integer(code));
    rec.add(msg);
    ex.write(rec);
  }
}
