package zenvizo.cadapter.acp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.StringTokenizer;

import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;
import javax.servlet.ServletContext;

public class AcpSessionEjb extends AcpSession
{

  /** jndi*/
  String jndi;
  /** url*/
  String url;
  /** exchange - APL engine in ejb-apl*/
  StandaloneAcpExchange exchange;
  /** remote interface of acpejb*/
  AcpEjb  ejb;
  /** thread executing ejb calls*/
  EjbThread ejbThread;

  // pipes for input/output to the engine
  PipedInputStream fromSrvIn;
  PipedOutputStream fromSrvOut;
  PipedInputStream toSrvIn;
  PipedOutputStream toSrvOut;

 /**
   * AcpSession init:
   *
   * @param url              for remote access: hostname and port
   * @param opt              connection time options: "name1:value1/name2:value2/...."
   * @param remoteAddress    owner address
   * @param server           reference to the servlet context
   * @param level            logLevel
   * @param jndi             jndi address of the ejb home
   * @throws IOException if could not create session
   */
  public void create(String url, String opt, String remoteAddress
    , ServletContext server, int level, String jndi) throws IOException
  {
    logLevel = level;
    ctx = server;
    address = remoteAddress;
    this.url = url;
    this.jndi = jndi;

    if(logLevel>5)
      StandaloneAcpExchange.traced = true;
    // the engine
    this.exchange = new StandaloneAcpExchange();

    // get the remote interface
    try 
    {
      InitialContext ic = new InitialContext();
      AcpEjbHome home =
          (AcpEjbHome) PortableRemoteObject.narrow(ic.lookup(jndi), AcpEjbHome.class);
      ejb = home.create();
    }
    catch (Exception x)
    {
      x.printStackTrace();
      throw new IOException(x.toString());
    }

    if(opt!=null)
    { // connection options
      StringTokenizer st = new StringTokenizer(opt, "/");
      while(st.hasMoreTokens())
        options=st.nextToken();
    }
    options=opt;

    cliReader = new AcpReader();
    cliWriter = new AcpWriter();
    // for srv reading - from engine
    fromSrvIn = new PipedInputStream();
    fromSrvOut = new PipedOutputStream(fromSrvIn);
    // reader for frames from remote server
    srvReader = new EjbReader(new DataInputStream(fromSrvIn));
    // for srv writing - to engine
    toSrvIn = new PipedInputStream();
    toSrvOut = new PipedOutputStream(toSrvIn);
    // writer
    DataOutputStream toSrvOutData =new DataOutputStream(toSrvOut);
    srvWriter = new EjbWriter(toSrvOutData);

    // wires between remote interface and engine
    // plugs the engine I/O
    exchange.setInput(toSrvIn);
    exchange.setOutput(fromSrvOut);
    // starts the engine thread
    try
    {
      Thread thisOne = Thread.currentThread();
      ejbThread = new EjbThread(exchange, ejb
        ,thisOne.getThreadGroup()
        ,thisOne.getName());
      ejbThread.setContextClassLoader(thisOne.getContextClassLoader());
      ejbThread.start();  
      // tie reader and writer to the ejb thread
      ((EjbReader)srvReader).setEjbThread(ejbThread);
      ((EjbWriter)srvWriter).setEjbThread(ejbThread);
    }
    catch (Exception x)
    {
      x.printStackTrace();
      throw new IOException(x.toString());
    }
  }

  /** Ends the session, stops the engine thread and closes the pipes*/
  public void endSession()
  {
    super.endSession();
    ejbThread.abort();
    try{
      // internal engine streams shutdown
      fromSrvIn.close();
      toSrvIn.close();
      fromSrvOut.close();
      toSrvOut.close();
    }
    catch(Exception x)
    {
      x.printStackTrace();
    }
  }
 
}
